/*
 * Backup summary; the defaults mean logged out, mode none, zero counts and no last backup time.
 */
package com.oblanor.launcher.data.model

data class BackupStatus(
    val loggedIn: Boolean = false,
    val mode: String = "none",
    val backupMods: Int = 0,
    val installedMods: Int = 0,
    val installedMaps: Int = 0,
    val lastBackupAt: String = "",
)
