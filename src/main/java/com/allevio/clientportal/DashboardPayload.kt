/*
 * Bundles a client profile, account totals and a list of recent ledger rows.
 */
package com.allevio.clientportal

data class DashboardPayload(
    val profile: ClientProfile,
    val summary: AccountSummary,
    val recent: List<LedgerRow>
)
