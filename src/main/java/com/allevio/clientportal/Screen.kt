package com.allevio.clientportal

/**
 * Lists the four screens: home, accounting, institutions and profile.
 */
enum class Screen { HOME, ACCOUNTING, INSTITUTIONS, PROFILE }
