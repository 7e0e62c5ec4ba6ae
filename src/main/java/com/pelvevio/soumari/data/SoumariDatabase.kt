/*
 * Declares the Room database for recordings and transcriptions at schema version 11 and hands out
 * one shared instance through double-checked locking. Each of the two migrations adds one nullable
 * text column to transcriptions.
 */
package com.pelvevio.soumari.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [Recording::class, Transcription::class], version = 11)
abstract class SoumariDatabase : RoomDatabase() {
    abstract val recordingDao: RecordingDao
    abstract val transcriptionDao: TranscriptionDao

    companion object {
        @Volatile
        private var INSTANCE: SoumariDatabase? = null

        val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE transcriptions ADD COLUMN summary TEXT")
            }
        }

        val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE transcriptions ADD COLUMN speakerTranscript TEXT")
            }
        }

        fun getDatabase(context: Context): SoumariDatabase {
            return INSTANCE ?: synchronized(this) {
                // Another thread may have built it while this one waited for the lock.
                INSTANCE?.let { return it }
                // applicationContext is used so the singleton does not hold on to an Activity.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    SoumariDatabase::class.java,
                    "soumari_database"
                ).addMigrations(MIGRATION_9_10, MIGRATION_10_11)
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
