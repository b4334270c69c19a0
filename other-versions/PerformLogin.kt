/*
 * Runs one login attempt with the current field values, then either calls onSuccess or records the
 * error message; the loading flag is cleared in both cases.
 */
package com.allevio.clientportal

import androidx.compose.runtime.MutableState

suspend fun performLogin(
    api: ApiClient,
    identityState: MutableState<String>,
    passwordState: MutableState<String>,
    onSuccess: () -> Unit,
    errorState: MutableState<String>,
    loadingState: MutableState<Boolean>
) {
    runCatching {
        api.login(readIdentity(identityState), readPassword(passwordState))
    }.onSuccess {
        onSuccess()
    }.onFailure {
        // A failure without a message falls back to the fixed text.
        setError(errorState, it.message ?: "Giriş yapılamadı.")
    }
    setLoading(loadingState, false)
}
