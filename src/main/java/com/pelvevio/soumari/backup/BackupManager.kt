/*
 * Exports the two Room tables, the recording files and the typed settings into one
 * password-protected archive, and restores them. createBackup writes the header in the clear and
 * then streams a ZIP of database.json, settings.json and one recordings/ entry per file through
 * the cipher. restoreBackup decrypts and parses every entry and checks the tag. Only then does it
 * replace the rows, swap the recordings folder and rewrite the settings. Both run on
 * Dispatchers.IO and turn any exception into a false result.
 */
package com.pelvevio.soumari.backup

import android.app.Application
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.pelvevio.soumari.data.SoumariDatabase
import com.pelvevio.soumari.data.settingsDataStore
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.SecureRandom
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Puts the app's data (the database rows, the recording files and the settings) into one file and
 * back. The file is a salt, an IV and then a ZIP encrypted with AES-GCM under a key derived from the
 * password with PBKDF2, so a wrong password or a damaged file fails the GCM tag check.
 */
class BackupManager(private val application: Application) {

    /**
     * If the folder is missing, the isFile filter in createBackup leaves no recording entries.
     */
    private val recordingsDir get() = File(application.filesDir, "recordings")

    suspend fun createBackup(password: String, file: File): Boolean = withContext(Dispatchers.IO) {
        try {
            val database = SoumariDatabase.getDatabase(application)
            // The rows are read in one transaction, so they are a consistent snapshot.
            val tables = JSONObject()
            database.runInTransaction {
                val db = database.openHelper.writableDatabase
                for (table in TABLES) {
                    val rows = JSONArray()
                    db.query("SELECT * FROM `$table`").use { cursor ->
                        while (cursor.moveToNext()) rows.put(rowToJson(cursor))
                    }
                    tables.put(table, rows)
                }
            }
            val settings = JSONObject()
            // first() takes one snapshot of the current settings rather than collecting the flow.
            for ((key, value) in application.settingsDataStore.data.first().asMap()) {
                // Preference types outside this list, such as string sets, hit continue and are
                // left out of the backup.
                val type = when (value) {
                    is Boolean -> "boolean"
                    is Int -> "int"
                    is Long -> "long"
                    is Float -> "float"
                    is Double -> "double"
                    is String -> "string"
                    else -> continue
                }
                // Each setting is stored as its type next to its value text, so an Int 42 under
                // "x" becomes "x": ["int","42"], and restore can rebuild the right key type.
                settings.put(key.name, JSONArray().put(type).put(value.toString()))
            }

            // A fresh salt and IV for each backup mean two backups with the same password never
            // share a key and IV.
            val salt = ByteArray(SALT_SIZE).also { SecureRandom().nextBytes(it) }
            val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
            FileOutputStream(file).use { out ->
                out.write(salt)
                // The salt and IV go before the cipher stream, unencrypted, because restore must
                // read them to derive the key.
                out.write(iv)
                val cipher = cipher(Cipher.ENCRYPT_MODE, password, salt, iv)
                // Closing the ZIP closes the CipherOutputStream, which appends the GCM tag, so the
                // file is complete only when this block ends.
                ZipOutputStream(CipherOutputStream(out, cipher)).use { zip ->
                    zip.putNextEntry(ZipEntry(DATABASE_ENTRY))
                    // toByteArray encodes as UTF-8, which matches decodeToString on restore.
                    zip.write(tables.toString().toByteArray())
                    zip.putNextEntry(ZipEntry(SETTINGS_ENTRY))
                    zip.write(settings.toString().toByteArray())
                    recordingsDir.walkTopDown().filter { it.isFile }.forEach { recording ->
                        zip.putNextEntry(ZipEntry(RECORDINGS_PREFIX + recording.relativeTo(recordingsDir).path))
                        recording.inputStream().use { it.copyTo(zip) }
                    }
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Everything is decrypted and checked first (the recordings into a staging folder), so a wrong
     * password or a damaged file returns false before anything of the app's data is changed.
     */
    suspend fun restoreBackup(password: String, file: File): Boolean = withContext(Dispatchers.IO) {
        // The staging folder is wiped first, so files left by an earlier failed restore do not mix
        // into this one.
        val staging = File(application.filesDir, "recordings_restore")
        staging.deleteRecursively()
        try {
            var tables: JSONObject? = null
            var settings: JSONObject? = null
            FileInputStream(file).use { input ->
                val salt = ByteArray(SALT_SIZE)
                val iv = ByteArray(IV_SIZE)
                // readFully needs exactly 16 and then 12 bytes; a shorter file throws and returns
                // false. The cipher stream then reads the same input right after this 28-byte
                // header.
                DataInputStream(input).apply { readFully(salt); readFully(iv) }
                val decrypted = CipherInputStream(input, cipher(Cipher.DECRYPT_MODE, password, salt, iv))
                val zip = ZipInputStream(decrypted)
                // Entries whose names match none of the three cases are skipped.
                var entry = zip.nextEntry
                while (entry != null) {
                    when {
                        entry.name == DATABASE_ENTRY -> tables = JSONObject(zip.readBytes().decodeToString())
                        entry.name == SETTINGS_ENTRY -> settings = JSONObject(zip.readBytes().decodeToString())
                        entry.name.startsWith(RECORDINGS_PREFIX) -> {
                            val target = File(staging, entry.name.removePrefix(RECORDINGS_PREFIX))
                            target.parentFile?.mkdirs()
                            target.outputStream().use { zip.copyTo(it) }
                        }
                    }
                    entry = zip.nextEntry
                }
                // Reading to the end makes the cipher check the GCM tag of the whole file.
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (decrypted.read(buffer) >= 0) { }
            }
            // If either JSON entry is missing, this throws into the catch, before the database is
            // touched.
            val restoredTables = checkNotNull(tables)
            val restoredSettings = checkNotNull(settings)

            val database = SoumariDatabase.getDatabase(application)
            database.runInTransaction {
                val db = database.openHelper.writableDatabase
                // Deleting in reverse order removes transcriptions before the recordings they
                // point to.
                for (table in TABLES.reversed()) db.delete(table, null, null)
                for (table in TABLES) {
                    // A missing table or a failing insert throws out of runInTransaction, which
                    // rolls back the deletes as well, so the old rows stay.
                    val rows = restoredTables.getJSONArray(table)
                    for (i in 0 until rows.length()) {
                        // Rows keep their saved ids because the id column is part of each restored
                        // row.
                        db.insert(table, SQLiteDatabase.CONFLICT_ABORT, jsonToRow(rows.getJSONObject(i)))
                    }
                }
            }
            // mkdirs gives the rename a folder even when the backup held no recordings, which
            // leaves an empty recordings folder.
            staging.mkdirs()
            val previous = File(application.filesDir, "recordings_previous")
            previous.deleteRecursively()
            // The current folder is moved aside before staging takes its name, and the old copy is
            // deleted only afterwards.
            recordingsDir.renameTo(previous)
            staging.renameTo(recordingsDir)
            previous.deleteRecursively()
            // Clearing first means settings that are absent from the backup do not survive the
            // restore.
            application.settingsDataStore.edit { preferences ->
                preferences.clear()
                for (name in restoredSettings.keys()) {
                    val typed = restoredSettings.getJSONArray(name)
                    val value = typed.getString(1)
                    // Type names other than these six are skipped.
                    when (typed.getString(0)) {
                        "boolean" -> preferences[booleanPreferencesKey(name)] = value.toBoolean()
                        "int" -> preferences[intPreferencesKey(name)] = value.toInt()
                        "long" -> preferences[longPreferencesKey(name)] = value.toLong()
                        "float" -> preferences[floatPreferencesKey(name)] = value.toFloat()
                        "double" -> preferences[doublePreferencesKey(name)] = value.toDouble()
                        "string" -> preferences[stringPreferencesKey(name)] = value
                    }
                }
            }
            true
        } catch (e: Exception) {
            staging.deleteRecursively()
            false
        }
    }

    private fun cipher(mode: Int, password: String, salt: ByteArray, iv: ByteArray): Cipher {
        // The same password and salt always give the same 256-bit key, so restore rebuilds the key
        // from the salt in the header.
        val spec = PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            // Decryption fails when the 128-bit tag does not match.
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
        }
    }

    private fun rowToJson(cursor: Cursor): JSONObject {
        val row = JSONObject()
        for (i in 0 until cursor.columnCount) {
            // INTEGER columns become Long, FLOAT columns become Double, NULL becomes
            // JSONObject.NULL, and any other type is read with getString.
            val value: Any = when (cursor.getType(i)) {
                Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
                Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i)
                Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(i)
                else -> cursor.getString(i)
            }
            row.put(cursor.getColumnName(i), value)
        }
        return row
    }

    private fun jsonToRow(row: JSONObject): ContentValues {
        val values = ContentValues()
        for (column in row.keys()) {
            // A parsed 42 may come back as an Integer; it goes to the Number branch and is stored
            // as 42L, while a value like 3.5 stays a Double.
            when (val value = row.get(column)) {
                JSONObject.NULL -> values.putNull(column)
                is String -> values.put(column, value)
                is Double -> values.put(column, value)
                is Number -> values.put(column, value.toLong())
            }
        }
        return values
    }

    private companion object {
        // Parents first: rows are inserted in this order and deleted in the reverse.
        val TABLES = listOf("recordings", "transcriptions")
        const val DATABASE_ENTRY = "database.json"
        const val SETTINGS_ENTRY = "settings.json"
        const val RECORDINGS_PREFIX = "recordings/"
        const val SALT_SIZE = 16
        /**
         * Twelve bytes is the usual GCM nonce length, so the header is 16 + 12 = 28 bytes.
         */
        const val IV_SIZE = 12
        const val ITERATIONS = 100_000
        const val KEY_BITS = 256
        const val TAG_BITS = 128
    }
}
