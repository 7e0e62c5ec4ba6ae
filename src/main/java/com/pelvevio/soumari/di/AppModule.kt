/*
 * Hilt module that builds the app-wide objects: database, repository, settings, audio recorder and
 * player, IO dispatcher, recordings folder, model manager and disk space provider. Each provider
 * is installed in SingletonComponent and marked @Singleton, so Hilt creates each object once and
 * shares it. The repository gets both of its DAOs from the same database instance, and the player
 * gets the shared application context.
 */
package com.pelvevio.soumari.di

import android.content.Context

import com.pelvevio.soumari.data.RecordingRepository
import com.pelvevio.soumari.data.SettingsDataSource
import com.pelvevio.soumari.data.SettingsRepository
import com.pelvevio.soumari.data.SoumariDatabase
import com.pelvevio.soumari.recorder.AndroidDiskSpaceProvider
import com.pelvevio.soumari.recorder.AudioPlayer
import com.pelvevio.soumari.recorder.AudioRecorder
import com.pelvevio.soumari.recorder.DiskSpaceProvider
import com.pelvevio.soumari.recorder.PlaybackCacheManager
import com.pelvevio.soumari.recorder.SoumariAudioPlayer
import com.pelvevio.soumari.recorder.SoumariAudioRecorder
import com.pelvevio.soumari.transcribe.ModelManager
import com.pelvevio.soumari.transcribe.WhisperModelManager

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import java.io.File

import javax.inject.Singleton

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): SoumariDatabase {
        return SoumariDatabase.getDatabase(context)
    }

    @Provides
    @Singleton
    fun provideRecordingRepository(database: SoumariDatabase): RecordingRepository {
        // Both DAOs come from the single database instance, so the repository reads and writes
        // through one Room database.
        return RecordingRepository(database.recordingDao, database.transcriptionDao)
    }

    @Provides
    @Singleton
    fun provideSettingsDataSource(@ApplicationContext context: Context): SettingsDataSource {
        return SettingsRepository(context)
    }

    @Provides
    @Singleton
    fun provideAudioRecorder(): AudioRecorder {
        return SoumariAudioRecorder()
    }

    @Provides
    @Singleton
    fun provideAudioPlayer(@ApplicationContext context: Context, playbackCacheManager: PlaybackCacheManager): AudioPlayer {
        return SoumariAudioPlayer(context, playbackCacheManager)
    }

    @Provides
    @Singleton
    fun provideIoDispatcher(): CoroutineDispatcher = Dispatchers.IO

    @Provides
    @Singleton
    fun provideRecordingsDirectory(@ApplicationContext context: Context): File {
        return File(context.filesDir, "recordings").apply {
            // The directory is created the first time this is provided. The mkdirs result is
            // ignored, so the File is returned even if creation fails.
            if (!exists()) mkdirs()
        }
    }

    @Provides
    @Singleton
    fun provideModelManager(@ApplicationContext context: Context): ModelManager {
        return WhisperModelManager(context)
    }

    @Provides
    @Singleton
    fun provideDiskSpaceProvider(): DiskSpaceProvider {
        return AndroidDiskSpaceProvider()
    }
}
