/*
 * Holds debit, credit and balance totals, each defaulting to zero.
 */
package com.allevio.clientportal

data class AccountSummary(val debit: Double = 0.0, val credit: Double = 0.0, val balance: Double = 0.0)
