/*
 * One institution entry with its due date, amount, and linked file name and period.
 */
package com.allevio.clientportal

data class InstitutionRow(
    val source: String,
    val type: String,
    val period: String,
    val dueDate: String,
    val amount: Double,
    val fileName: String,
    val filePeriod: String
)
