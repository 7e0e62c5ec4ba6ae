/*
 * Deletes the rows of every table by delegating to the database's clearAllTables.
 */
package com.pelvevio.soumari.ui

import com.pelvevio.soumari.data.SoumariDatabase

fun clearAllDatabaseTables(database: SoumariDatabase) {
    database.clearAllTables()
}
