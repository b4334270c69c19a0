/*
 * Exception carrying a message and a numeric status, which defaults to zero.
 */
package com.allevio.clientportal

class ApiException(message: String, val status: Int = 0) : Exception(message)
