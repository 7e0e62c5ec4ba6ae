/*
 * Turns each of Recording's three list fields into JSON text for its column, and back, using the
 * default Json. For example, markers [1500, 3000] are stored as the text "[1500,3000]".
 */
package com.pelvevio.soumari.data

import androidx.room.TypeConverter
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Stores the list columns of Recording as JSON text.
 */
class RecordingConverters {
    @TypeConverter
    fun fromLongList(value: List<Long>): String = Json.encodeToString(value)

    @TypeConverter
    fun toLongList(value: String): List<Long> = Json.decodeFromString(value)

    @TypeConverter
    fun fromMarkerList(value: List<RecordingMarker>): String = Json.encodeToString(value)

    @TypeConverter
    fun toMarkerList(value: String): List<RecordingMarker> = Json.decodeFromString(value)

    @TypeConverter
    fun fromNoteList(value: List<RecordingNote>): String = Json.encodeToString(value)

    @TypeConverter
    fun toNoteList(value: String): List<RecordingNote> = Json.decodeFromString(value)
}
