/*
 * One ledger entry with date, type, period, description, debit, credit and balance.
 */
package com.allevio.clientportal

data class LedgerRow(
    val date: String,
    val type: String,
    val period: String,
    val description: String,
    val debit: Double,
    val credit: Double,
    val balance: Double
)
