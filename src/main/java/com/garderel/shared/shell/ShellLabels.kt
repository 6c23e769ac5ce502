/*
 * Carries the shell's display strings: two connectivity notices, an offline section label and five
 * tab titles.
 */
package com.garderel.shared.shell

data class ShellLabels(
    val networkOffline: String,
    val networkFlaky: String,
    val offlineSection: String,
    val tabHome: String,
    val tabExhibitions: String,
    val tabContacts: String,
    val tabChats: String,
    val tabQr: String,
)
