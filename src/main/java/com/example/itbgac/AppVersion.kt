/*
 * Holds the update details parsed from the server's version JSON.
 */
package com.example.itbgac

data class AppVersion(
    val versionCode: Int,
    val versionName: String,
    val updateUrl: String,
    val updateMessage: String
)
