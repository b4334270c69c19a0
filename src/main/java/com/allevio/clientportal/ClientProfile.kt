/*
 * Holds a client's name and four other string fields, all with defaults.
 */
package com.allevio.clientportal

data class ClientProfile(
    val name: String = "Müşteri",
    val tc: String = "",
    val vno: String = "",
    val email: String = "",
    val phone: String = ""
)
