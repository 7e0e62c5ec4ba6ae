/*
 * Converts horizontal drags on the trim start handle into a start time in milliseconds.
 * startHandleDragHandler forwards to the private handler but reorders its arguments: the builder
 * takes width and duration before the callback, and the constructor takes them after it. When a
 * drag starts, the shared float state is reset to startX, and each step then moves it, clamps it
 * and reports it.
 */
package com.pelvevio.soumari.ui.editor

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Only the value inside dragStartHandleX changes, and the bounds stay fixed for the handler's
 * lifetime.
 */
private class TrimmerOverlayStartDragHandler(
  private val startX: Float,
  private val dragStartHandleX: MutableFloatState,
  private val endX: Float,
  private val minSelectionPx: Float,
  private val onStartChange: (Long) -> Unit,
  private val widthPx: Float,
  private val durationMs: Long,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // The handle stays between 0 and a point minSelectionPx left of the end handle. Example: with
    // endX 300, minSelectionPx 20, widthPx 400 and durationMs 8000, dragging to x 290 clamps to
    // 280 and reports 5600 ms, while dragging past the left edge reports 0 ms.
    detectDragGestures(
      onDragStart = { dragStartHandleX.floatValue = startX },
      onDrag = { change, dragAmount ->
        change.consume()
        val nextX =
          (dragStartHandleX.floatValue + dragAmount.x)
            .coerceIn(0f, endX - minSelectionPx)
        dragStartHandleX.floatValue = nextX
        onStartChange(((dragStartHandleX.floatValue / widthPx) * durationMs).toLong())
      },
    )
  }
}

/**
 * Builds the start handle's gesture handler for pointerInput.
 */
internal fun startHandleDragHandler(
  startX: Float,
  dragX: MutableFloatState,
  endX: Float,
  minWindowPx: Float,
  containerWidthPx: Float,
  totalDurationMs: Long,
  onStartChange: (Long) -> Unit,
): PointerInputEventHandler =
  TrimmerOverlayStartDragHandler(startX, dragX, endX, minWindowPx, onStartChange, containerWidthPx, totalDurationMs)
