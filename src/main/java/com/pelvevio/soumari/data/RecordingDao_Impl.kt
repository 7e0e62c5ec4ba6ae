package com.pelvevio.soumari.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.Int
import kotlin.Long
import kotlin.String
import kotlin.Suppress
import kotlin.Unit
import kotlin.collections.List
import kotlin.collections.MutableList
import kotlin.collections.mutableListOf
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class RecordingDao_Impl(
  __db: RoomDatabase,
) : RecordingDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfRecording: EntityInsertAdapter<Recording>

  private val __recordingConverters: RecordingConverters = RecordingConverters()

  private val __deleteAdapterOfRecording: EntityDeleteOrUpdateAdapter<Recording>

  private val __updateAdapterOfRecording: EntityDeleteOrUpdateAdapter<Recording>
  init {
    this.__db = __db
    this.__insertAdapterOfRecording = object : EntityInsertAdapter<Recording>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `recordings` (`id`,`title`,`filePath`,`timestamp`,`durationMs`,`category`,`sampleRate`,`bitDepth`,`channels`,`markers`,`typedMarkers`,`notes`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Recording) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.filePath)
        statement.bindLong(4, entity.timestamp)
        statement.bindLong(5, entity.durationMs)
        statement.bindText(6, entity.category)
        statement.bindLong(7, entity.sampleRate.toLong())
        statement.bindLong(8, entity.bitDepth.toLong())
        statement.bindLong(9, entity.channels.toLong())
        val _tmp: String = __recordingConverters.fromLongList(entity.markers)
        statement.bindText(10, _tmp)
        val _tmp_1: String = __recordingConverters.fromMarkerList(entity.typedMarkers)
        statement.bindText(11, _tmp_1)
        val _tmp_2: String = __recordingConverters.fromNoteList(entity.notes)
        statement.bindText(12, _tmp_2)
      }
    }
    this.__deleteAdapterOfRecording = object : EntityDeleteOrUpdateAdapter<Recording>() {
      protected override fun createQuery(): String = "DELETE FROM `recordings` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Recording) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfRecording = object : EntityDeleteOrUpdateAdapter<Recording>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `recordings` SET `id` = ?,`title` = ?,`filePath` = ?,`timestamp` = ?,`durationMs` = ?,`category` = ?,`sampleRate` = ?,`bitDepth` = ?,`channels` = ?,`markers` = ?,`typedMarkers` = ?,`notes` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Recording) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.filePath)
        statement.bindLong(4, entity.timestamp)
        statement.bindLong(5, entity.durationMs)
        statement.bindText(6, entity.category)
        statement.bindLong(7, entity.sampleRate.toLong())
        statement.bindLong(8, entity.bitDepth.toLong())
        statement.bindLong(9, entity.channels.toLong())
        val _tmp: String = __recordingConverters.fromLongList(entity.markers)
        statement.bindText(10, _tmp)
        val _tmp_1: String = __recordingConverters.fromMarkerList(entity.typedMarkers)
        statement.bindText(11, _tmp_1)
        val _tmp_2: String = __recordingConverters.fromNoteList(entity.notes)
        statement.bindText(12, _tmp_2)
        statement.bindLong(13, entity.id)
      }
    }
  }

  public override suspend fun insertRecording(recording: Recording): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfRecording.insertAndReturnId(_connection, recording)
    _result
  }

  public override suspend fun deleteRecording(recording: Recording): Unit = performSuspending(__db,
      false, true) { _connection ->
    __deleteAdapterOfRecording.handle(_connection, recording)
  }

  public override suspend fun updateRecording(recording: Recording): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfRecording.handle(_connection, recording)
  }

  public override fun getAllRecordings(): Flow<List<Recording>> {
    val _sql: String = "SELECT * FROM recordings ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("recordings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readRecordings(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun searchRecordings(query: String): Flow<List<Recording>> {
    val _sql: String =
        "SELECT * FROM recordings WHERE title LIKE '%' || ? || '%' ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("recordings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, query)
        readRecordings(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getRecordingById(id: Long): Recording? {
    val _sql: String = "SELECT * FROM recordings WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _result: Recording? = readRecordings(_stmt).firstOrNull()
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  private fun readRecordings(_stmt: SQLiteStatement): List<Recording> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
    val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
    val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
    val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
    val _columnIndexOfSampleRate: Int = getColumnIndexOrThrow(_stmt, "sampleRate")
    val _columnIndexOfBitDepth: Int = getColumnIndexOrThrow(_stmt, "bitDepth")
    val _columnIndexOfChannels: Int = getColumnIndexOrThrow(_stmt, "channels")
    val _columnIndexOfMarkers: Int = getColumnIndexOrThrow(_stmt, "markers")
    val _columnIndexOfTypedMarkers: Int = getColumnIndexOrThrow(_stmt, "typedMarkers")
    val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
    val _result: MutableList<Recording> = mutableListOf()
    while (_stmt.step()) {
      val _item: Recording
      val _tmpId: Long
      _tmpId = _stmt.getLong(_columnIndexOfId)
      val _tmpTitle: String
      _tmpTitle = _stmt.getText(_columnIndexOfTitle)
      val _tmpFilePath: String
      _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
      val _tmpTimestamp: Long
      _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
      val _tmpDurationMs: Long
      _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
      val _tmpCategory: String
      _tmpCategory = _stmt.getText(_columnIndexOfCategory)
      val _tmpSampleRate: Int
      _tmpSampleRate = _stmt.getLong(_columnIndexOfSampleRate).toInt()
      val _tmpBitDepth: Int
      _tmpBitDepth = _stmt.getLong(_columnIndexOfBitDepth).toInt()
      val _tmpChannels: Int
      _tmpChannels = _stmt.getLong(_columnIndexOfChannels).toInt()
      val _tmpMarkers: List<Long>
      val _tmp: String
      _tmp = _stmt.getText(_columnIndexOfMarkers)
      _tmpMarkers = __recordingConverters.toLongList(_tmp)
      val _tmpTypedMarkers: List<RecordingMarker>
      val _tmp_1: String
      _tmp_1 = _stmt.getText(_columnIndexOfTypedMarkers)
      _tmpTypedMarkers = __recordingConverters.toMarkerList(_tmp_1)
      val _tmpNotes: List<RecordingNote>
      val _tmp_2: String
      _tmp_2 = _stmt.getText(_columnIndexOfNotes)
      _tmpNotes = __recordingConverters.toNoteList(_tmp_2)
      _item =
          Recording(_tmpId,_tmpTitle,_tmpFilePath,_tmpTimestamp,_tmpDurationMs,_tmpCategory,_tmpSampleRate,_tmpBitDepth,_tmpChannels,_tmpMarkers,_tmpTypedMarkers,_tmpNotes)
      _result.add(_item)
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
