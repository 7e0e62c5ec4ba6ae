/*
 * Two modes that select whether a backup flow saves a backup or restores one.
 */
package com.pelvevio.soumari.ui

enum class BackupMode { BACKUP, RESTORE }
