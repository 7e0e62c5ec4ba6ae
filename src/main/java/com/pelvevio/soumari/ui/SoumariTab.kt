/*
 * Names the app's five top-level tabs, in declaration order.
 */
package com.pelvevio.soumari.ui

enum class SoumariTab { Recorder, Files, Bookmarks, Transcribe, Settings }
