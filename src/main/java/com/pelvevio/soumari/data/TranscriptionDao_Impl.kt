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
public class TranscriptionDao_Impl(
  __db: RoomDatabase,
) : TranscriptionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfTranscription: EntityInsertAdapter<Transcription>

  private val __deleteAdapterOfTranscription: EntityDeleteOrUpdateAdapter<Transcription>
  init {
    this.__db = __db
    this.__insertAdapterOfTranscription = object : EntityInsertAdapter<Transcription>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `transcriptions` (`id`,`recordingId`,`text`,`summary`,`speakerTranscript`,`timestamp`,`modelName`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Transcription) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.recordingId)
        statement.bindText(3, entity.text)
        val _tmpSummary: String? = entity.summary
        if (_tmpSummary == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpSummary)
        }
        val _tmpSpeakerTranscript: String? = entity.speakerTranscript
        if (_tmpSpeakerTranscript == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpSpeakerTranscript)
        }
        statement.bindLong(6, entity.timestamp)
        statement.bindText(7, entity.modelName)
      }
    }
    this.__deleteAdapterOfTranscription = object : EntityDeleteOrUpdateAdapter<Transcription>() {
      protected override fun createQuery(): String = "DELETE FROM `transcriptions` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Transcription) {
        statement.bindLong(1, entity.id)
      }
    }
  }

  public override suspend fun insertTranscription(transcription: Transcription): Long =
      performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfTranscription.insertAndReturnId(_connection, transcription)
    _result
  }

  public override suspend fun deleteTranscription(transcription: Transcription): Unit =
      performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfTranscription.handle(_connection, transcription)
  }

  public override fun getAllTranscriptions(): Flow<List<Transcription>> {
    val _sql: String = "SELECT * FROM transcriptions ORDER BY id"
    return createFlow(__db, false, arrayOf("transcriptions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readTranscriptions(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getTranscriptionByRecordingId(recordingId: Long): Transcription? {
    val _sql: String = "SELECT * FROM transcriptions WHERE recordingId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, recordingId)
        val _result: Transcription? = readTranscriptions(_stmt).firstOrNull()
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  private fun readTranscriptions(_stmt: SQLiteStatement): List<Transcription> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfRecordingId: Int = getColumnIndexOrThrow(_stmt, "recordingId")
    val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
    val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
    val _columnIndexOfSpeakerTranscript: Int = getColumnIndexOrThrow(_stmt, "speakerTranscript")
    val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
    val _columnIndexOfModelName: Int = getColumnIndexOrThrow(_stmt, "modelName")
    val _result: MutableList<Transcription> = mutableListOf()
    while (_stmt.step()) {
      val _item: Transcription
      val _tmpId: Long
      _tmpId = _stmt.getLong(_columnIndexOfId)
      val _tmpRecordingId: Long
      _tmpRecordingId = _stmt.getLong(_columnIndexOfRecordingId)
      val _tmpText: String
      _tmpText = _stmt.getText(_columnIndexOfText)
      val _tmpSummary: String?
      if (_stmt.isNull(_columnIndexOfSummary)) {
        _tmpSummary = null
      } else {
        _tmpSummary = _stmt.getText(_columnIndexOfSummary)
      }
      val _tmpSpeakerTranscript: String?
      if (_stmt.isNull(_columnIndexOfSpeakerTranscript)) {
        _tmpSpeakerTranscript = null
      } else {
        _tmpSpeakerTranscript = _stmt.getText(_columnIndexOfSpeakerTranscript)
      }
      val _tmpTimestamp: Long
      _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
      val _tmpModelName: String
      _tmpModelName = _stmt.getText(_columnIndexOfModelName)
      _item =
          Transcription(_tmpId,_tmpRecordingId,_tmpText,_tmpSummary,_tmpSpeakerTranscript,_tmpTimestamp,_tmpModelName)
      _result.add(_item)
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
