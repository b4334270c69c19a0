/*
 * Groups a period's sgk, tax and total amounts with their institution rows.
 */
package com.allevio.clientportal

data class InstitutionPayload(
    val period: String,
    val sgk: Double,
    val tax: Double,
    val total: Double,
    val rows: List<InstitutionRow>
)
