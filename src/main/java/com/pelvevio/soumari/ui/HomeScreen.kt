/*
 * Shows the bottom-tab screens in one scaffold, or the trimmer alone while the view model reports
 * a recording being trimmed. HomeScreen holds the state that must outlive a single tab, such as
 * the selected tab, the control lock, the next recording's title and category, extra categories
 * and the recording to open in Files, and hands it down as MutableState or callbacks. A category
 * is added in two steps: a child passes a callback to onAddCategory, HomeScreen shows the name
 * dialog, and the trimmed name is recorded and given to that callback. View model errors and save
 * results come back as snackbars and are cleared afterwards. RecorderTab maps the recorder's flows
 * onto RecorderScreen and handles permissions, the control lock, the More sheet and the marker and
 * note dialogs.
 */
package com.pelvevio.soumari.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.ui.editor.AudioTrimmerScreen
import com.pelvevio.soumari.ui.recorder.RecorderScreen
import kotlinx.coroutines.launch

/**
 * The five tabs of SoumariTab under one snackbar host. While a recording is being trimmed the
 * trimmer takes the place of the tabs.
 */
@Composable
fun HomeScreen(viewModel: RecordingViewModel) {
    val snackbarHostState = remember { SnackbarHostState() }
    // Plain remember: unlike title and category, the tab is not restored when the activity is
    // recreated.
    val selectedTab = remember { mutableStateOf(SoumariTab.Recorder) }
    // Passed down as MutableState, so RecorderTab can both read and flip the lock.
    val controlsLocked = remember { mutableStateOf(false) }
    // The next recording's title and category outlive the Recorder tab, which leaves composition
    // while another tab shows.
    val recordingTitle = rememberSaveable { mutableStateOf("New Recording") }
    val recordingCategory = rememberSaveable { mutableStateOf("Default") }
    val trimmingRecording by viewModel.trimmingRecording.collectAsState()
    val trimProgress by viewModel.trimProgress.collectAsState()
    val isTrimmerPlaying by viewModel.isTrimmerPlaying.collectAsState()
    val trimmerPlaybackMs by viewModel.trimmerPlaybackMs.collectAsState()
    val error by viewModel.playbackError.collectAsState()
    val savedRecordingInfo by viewModel.savedRecordingInfo.collectAsState()
    // Shown until the categories flow first emits.
    val storedCategories by viewModel.categories.collectAsState(initial = listOf("All", "Default"))
    // Categories exist through their recordings; one added here is offered until a recording
    // takes it, and from then on only while a recording holds it.
    val addedCategories = remember { mutableStateListOf<String>() }
    // Stored categories come first; distinct drops a name that appears in both lists.
    val categories = (storedCategories + addedCategories).distinct()
    // Runs again whenever the stored list changes.
    LaunchedEffect(storedCategories) { addedCategories.removeAll(storedCategories) }
    // While non-null, the add-category dialog shows, and its callback receives the confirmed name.
    var pendingCategoryAdd by remember { mutableStateOf<((String) -> Unit)?>(null) }
    var openedRecordingId by remember { mutableStateOf<Long?>(null) }
    // Requesting a category only stores the callback; the dialog below does the rest.
    val onAddCategory: ((String) -> Unit) -> Unit = { onAdded -> pendingCategoryAdd = onAdded }
    val scope = rememberCoroutineScope()

    // The error is cleared once its snackbar is on its way, so the same error again shows again.
    LaunchedEffect(error) {
        error?.let {
            // Launched on the outer scope because clearing the error changes this effect's key,
            // which would cancel a snackbar shown inside the effect.
            scope.launch { snackbarHostState.showSnackbar(it) }
            viewModel.clearPlaybackError()
        }
    }
    LaunchedEffect(savedRecordingInfo) {
        savedRecordingInfo?.let {
            // showSnackbar suspends until the snackbar is gone, so the info is cleared only
            // afterwards.
            snackbarHostState.showSnackbar("Saved \"${it.title}\" (${formatDuration(it.durationMs)}) in ${it.category}.")
            viewModel.clearSavedRecordingInfo()
        }
    }

    pendingCategoryAdd?.let { onAdded ->
        AddCategoryDialog(
            onDismiss = { pendingCategoryAdd = null },
            onConfirm = { name ->
                val trimmed = name.trim()
                if (trimmed.isNotEmpty()) {
                    // onAdded runs even for a name that already exists; a blank name just closes
                    // the dialog.
                    if (trimmed !in categories) addedCategories.add(trimmed)
                    onAdded(trimmed)
                }
                pendingCategoryAdd = null
            },
        )
    }

    // Copied to a local val, so the null check can smart-cast the delegated property.
    val trimming = trimmingRecording
    if (trimming != null) {
        Box(Modifier.fillMaxSize()) {
            AudioTrimmerScreen(
                recording = trimming,
                onBack = { viewModel.closeTrimmer() },
                onAutoTrim = { onResult -> viewModel.autoTrim(trimming, onResult) },
                onSave = { start, end -> viewModel.applyTrim(trimming, start, end) },
                trimProgress = trimProgress,
                isShowingPreview = isTrimmerPlaying,
                previewPlaybackMs = trimmerPlaybackMs,
                onTogglePreview = { start, end -> viewModel.toggleTrimmerPreview(trimming, start, end) },
            )
            // Without the Scaffold, the trimmer view needs its own host for snackbars.
            SnackbarHost(snackbarHostState, Modifier.padding(16.dp))
        }
        // Returns early, so the tabs are not composed while trimming.
        return
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        bottomBar = {
            NavigationBar {
                // One item for each tab, labelled with the tab's name.
                SoumariTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = selectedTab.value == tab,
                        onClick = { selectedTab.value = tab },
                        icon = { Icon(tabIcon(tab), contentDescription = null) },
                        label = { Text(tab.name) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // Only the selected tab is composed; the others leave composition.
            when (selectedTab.value) {
                SoumariTab.Recorder -> RecorderTab(
                    viewModel = viewModel,
                    snackbarHostState = snackbarHostState,
                    selectedTab = selectedTab,
                    controlsLocked = controlsLocked,
                    title = recordingTitle,
                    category = recordingCategory,
                    categories = categories,
                    onAddCategory = onAddCategory,
                    onOpenRecording = { recording ->
                        openedRecordingId = recording.id
                        selectedTab.value = SoumariTab.Files
                    },
                )
                // openedRecordingId stays set, so each time Files is shown again it opens with
                // that recording expanded.
                SoumariTab.Files -> FilesScreen(viewModel, categories, openedRecordingId, onAddCategory)
                SoumariTab.Bookmarks -> BookmarksScreen(viewModel)
                SoumariTab.Transcribe -> TranscribeScreen(viewModel)
                SoumariTab.Settings -> SettingsScreen(viewModel, snackbarHostState, selectedTab)
            }
        }
    }
}

private fun tabIcon(tab: SoumariTab): ImageVector = when (tab) {
    SoumariTab.Recorder -> Icons.Filled.Mic
    SoumariTab.Files -> Icons.Filled.Folder
    SoumariTab.Bookmarks -> Icons.Filled.Bookmark
    SoumariTab.Transcribe -> Icons.Filled.Subtitles
    SoumariTab.Settings -> Icons.Filled.Settings
}

/**
 * RecorderScreen wired to the view model, with the MORE sheet and the stop confirmation.
 */
@Composable
private fun RecorderTab(
    viewModel: RecordingViewModel,
    snackbarHostState: SnackbarHostState,
    selectedTab: MutableState<SoumariTab>,
    controlsLocked: MutableState<Boolean>,
    title: MutableState<String>,
    category: MutableState<String>,
    categories: List<String>,
    onAddCategory: ((String) -> Unit) -> Unit,
    onOpenRecording: (Recording) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val isRecording by viewModel.isRecording.collectAsState()
    val isPaused by viewModel.isPaused.collectAsState()
    val recordingDuration by viewModel.recordingDuration.collectAsState()
    val amplitude by viewModel.amplitude.collectAsState()
    val waveformSamples by viewModel.waveformSamples.collectAsState()
    val spectrogramFrames by viewModel.spectrogramFrames.collectAsState()
    val showWaveform by viewModel.showWaveform.collectAsState()
    val showSpectrogram by viewModel.showSpectrogram.collectAsState()
    val highDetailWaveform by viewModel.highDetailWaveform.collectAsState()
    val ultraHighDetailWaveform by viewModel.ultraHighDetailWaveform.collectAsState()
    val highDetailSpectrogram by viewModel.highDetailSpectrogram.collectAsState()
    val ultraHighDetailSpectrogram by viewModel.ultraHighDetailSpectrogram.collectAsState()
    val levelMeterHeight by viewModel.levelMeterHeight.collectAsState()
    val gainDb by viewModel.gainDb.collectAsState()
    val noiseReductionEnabled by viewModel.noiseReductionEnabled.collectAsState()
    val noiseReductionMode by viewModel.noiseReductionMode.collectAsState()
    val transcriptionMode by viewModel.transcriptionMode.collectAsState()
    val bitDepth by viewModel.bitDepth.collectAsState()
    val sampleRate by viewModel.sampleRate.collectAsState()
    val channels by viewModel.channels.collectAsState()
    val remainingTimeText by viewModel.remainingTimeText.collectAsState()
    val confirmStopRecording by viewModel.confirmStopRecording.collectAsState()
    val audioSource by viewModel.audioSource.collectAsState()
    val keepScreenAwake by viewModel.keepScreenAwake.collectAsState()
    // All recordings, whatever the Files tab's search and category filter.
    val recentRecordings by viewModel.repository.allRecordings.collectAsState(initial = emptyList())
    // The delegates read and write HomeScreen's states, so edits outlive this tab.
    var recordingTitle by title
    var recordingCategory by category
    var showStopConfirm by remember { mutableStateOf(false) }
    var showMore by remember { mutableStateOf(false) }
    var showTypedMarker by remember { mutableStateOf(false) }
    var showNote by remember { mutableStateOf(false) }

    // The lock belongs to one running recording, so it is lifted when the recording ends.
    LaunchedEffect(isRecording) {
        if (!isRecording) controlsLocked.value = false
    }

    // RECORD_AUDIO is needed to record; POST_NOTIFICATIONS lets the recording service show its
    // notification. Recording starts once the microphone is granted.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Only the microphone decides; a refused notification permission does not stop recording.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            viewModel.startRecording()
        }
    }

    fun startWithPermissions() {
        // Below Android 13 only RECORD_AUDIO is checked. If everything is granted, recording
        // starts without a prompt.
        val missing = listOfNotNull(
            Manifest.permission.RECORD_AUDIO,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS else null,
        ).filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) viewModel.startRecording() else permissionLauncher.launch(missing.toTypedArray())
    }

    fun requestStop() {
        // Asks for confirmation first only when confirmStopRecording is set.
        if (confirmStopRecording) showStopConfirm = true else viewModel.stopRecording(recordingTitle, recordingCategory)
    }

    // While locked, the action is dropped and a snackbar is shown instead.
    fun unlocked(action: () -> Unit) {
        if (controlsLocked.value) scope.launch { ControlsLockedSnackbar(snackbarHostState)() } else action()
    }

    // Only gain, noise reduction and input source go through unlocked; record, pause, stop and
    // mark work while the controls are locked.
    RecorderScreen(
        isRecording = isRecording,
        isPaused = isPaused,
        recordingDuration = recordingDuration,
        amplitude = amplitude,
        waveformSamples = waveformSamples,
        spectrogramFrames = spectrogramFrames,
        showWaveform = showWaveform,
        showSpectrogram = showSpectrogram,
        highDetailWaveform = highDetailWaveform,
        ultraHighDetailWaveform = ultraHighDetailWaveform,
        highDetailSpectrogram = highDetailSpectrogram,
        ultraHighDetailSpectrogram = ultraHighDetailSpectrogram,
        levelMeterHeight = levelMeterHeight,
        gainDb = gainDb,
        noiseReductionEnabled = noiseReductionEnabled,
        noiseReductionMode = noiseReductionMode,
        transcriptionMode = transcriptionMode,
        bitDepth = bitDepth,
        sampleRate = sampleRate,
        channels = channels,
        remainingTime = remainingTimeText,
        recentRecordings = recentRecordings,
        recordingTitle = recordingTitle,
        recordingCategory = recordingCategory,
        categories = categories,
        onTitleChange = { recordingTitle = it },
        onCategoryChange = { recordingCategory = it },
        onAddCategory = onAddCategory,
        onRecordClick = { if (isRecording) requestStop() else startWithPermissions() },
        onPauseClick = { if (isPaused) viewModel.resumeRecording() else viewModel.pauseRecording() },
        onStopClick = { requestStop() },
        onMarkClick = { viewModel.addMarker() },
        onViewAllClick = { selectedTab.value = SoumariTab.Files },
        onRecordingClick = onOpenRecording,
        onMoreClick = { showMore = true },
        controlsLocked = controlsLocked.value,
        onGainChange = { db -> unlocked { viewModel.updateGain(db) } },
        onNoiseReductionClick = { unlocked { viewModel.toggleNoiseReduction() } },
        onInputClick = {
            unlocked {
                val values = AudioSourceOptions.map { it.second }
                // Cycles through AudioSourceOptions. The last option wraps to index 0, and a value
                // missing from the list (indexOf -1) also gives 0.
                val next = values[(values.indexOf(audioSource) + 1) % values.size]
                // The result of updateAudioSource goes to the snackbar.
                scope.launch { showInputSourceSnackbar(snackbarHostState, viewModel.updateAudioSource(next)) }
            }
        },
        onTranscriptionClick = { selectedTab.value = SoumariTab.Transcribe },
        onSettingsClick = { selectedTab.value = SoumariTab.Settings },
    )

    // Stops with the title and category current at the time of the tap.
    if (showStopConfirm) {
        AlertDialog(
            onDismissRequest = { showStopConfirm = false },
            title = { Text("Stop recording?") },
            text = { Text("The recording is saved when it stops.") },
            confirmButton = {
                TextButton(onClick = {
                    showStopConfirm = false
                    viewModel.stopRecording(recordingTitle, recordingCategory)
                }) { Text("Stop and save") }
            },
            dismissButton = { TextButton(onClick = { showStopConfirm = false }) { Text("Keep recording") } },
        )
    }

    if (showMore) {
        ModalBottomSheet(onDismissRequest = { showMore = false }) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("More", style = MaterialTheme.typography.titleMedium)
                // The lock changes only while recording; otherwise a hint snackbar is shown and
                // the lock stays as it is.
                Button(onClick = {
                    showMore = false
                    if (!isRecording) {
                        scope.launch { StartRecordingHintSnackbar(snackbarHostState)() }
                    } else {
                        controlsLocked.value = !controlsLocked.value
                        scope.launch { RecordingLockStateSnackbar(snackbarHostState, controlsLocked)() }
                    }
                }) { Text(if (controlsLocked.value) "Unlock controls" else "Lock controls") }
                SettingSwitch("Keep screen awake", keepScreenAwake) {
                    showMore = false
                    viewModel.toggleKeepScreenAwake()
                    // Launched after the toggle, so the snackbar follows the change.
                    scope.launch { KeepAwakeSnackbar(snackbarHostState, viewModel)() }
                }
                // The result of checkpointRecording is passed to the snackbar.
                Button(onClick = {
                    showMore = false
                    scope.launch { showEmergencySaveSnackbar(snackbarHostState, viewModel.checkpointRecording()) }
                }) { Text("Emergency save") }
                Button(onClick = {
                    showMore = false
                    showTypedMarker = true
                }) { Text("Add typed marker") }
                Button(onClick = {
                    showMore = false
                    showNote = true
                }) { Text("Add note") }
            }
        }
    }

    if (showTypedMarker) {
        TextEntryDialog(title = "Typed marker", label = "Marker type", confirmText = "Add marker", onDismiss = { showTypedMarker = false }) { type ->
            showTypedMarker = false
            // The dialog closes first. recordingDuration is the value from the last composition,
            // passed on with the result of addTypedMarker.
            val added = viewModel.addTypedMarker(type)
            scope.launch { showTypedMarkerSnackbar(snackbarHostState, added, recordingDuration, type) }
        }
    }

    if (showNote) {
        TextEntryDialog(title = "Note", label = "Note text", confirmText = "Add note", onDismiss = { showNote = false }) { text ->
            showNote = false
            // The result of addNote is passed to the snackbar along with the duration from the
            // last composition.
            val added = viewModel.addNote(text)
            scope.launch { showRecordingNoteSnackbar(snackbarHostState, recordingDuration, added) }
        }
    }
}

/**
 * One text field with a confirm and a cancel button.
 */
@Composable
internal fun TextEntryDialog(
    title: String,
    label: String,
    confirmText: String,
    initialText: String = "",
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The text is kept only while the dialog stays composed. onConfirm gets it as typed, untrimmed
    // and possibly empty.
    var text by remember { mutableStateOf(initialText) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text(label) },
                modifier = Modifier.fillMaxWidth(),
            )
        },
        confirmButton = { TextButton(onClick = { onConfirm(text) }) { Text(confirmText) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
