/*
 * Converts horizontal drags on the trim end handle into an end time in milliseconds.
 * endHandleDragHandler only forwards its arguments to the private handler. When a drag starts, the
 * supplied float state is reset to endX, and each drag step then moves it, clamps it and reports
 * it.
 */
package com.pelvevio.soumari.ui.editor

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Every field is fixed at construction except the value inside dragEndHandleX, so a changed startX
 * or width needs a new handler.
 */
private class TrimmerOverlayEndDragHandler(
  private val endX: Float,
  private val dragEndHandleX: MutableFloatState,
  private val startX: Float,
  private val minSelectionPx: Float,
  private val widthPx: Float,
  private val onEndChange: (Long) -> Unit,
  private val durationMs: Long,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // Consuming each change stops other gesture detectors from reacting to it. Example: with
    // startX 100, minSelectionPx 20, widthPx 400 and durationMs 8000, dragging to x 50 clamps to
    // 120 and reports 120 / 400 * 8000 = 2400 ms.
    detectDragGestures(
      onDragStart = { dragEndHandleX.floatValue = endX },
      onDrag = { change, dragAmount ->
        change.consume()
        val nextX =
          (dragEndHandleX.floatValue + dragAmount.x)
            .coerceIn(startX + minSelectionPx, widthPx)
        dragEndHandleX.floatValue = nextX
        onEndChange(((dragEndHandleX.floatValue / widthPx) * durationMs).toLong())
      },
    )
  }
}

/**
 * Builds the end handle's gesture handler for pointerInput.
 */
internal fun endHandleDragHandler(
  endX: Float,
  dragX: MutableFloatState,
  startX: Float,
  minWindowPx: Float,
  containerWidthPx: Float,
  onEndChange: (Long) -> Unit,
  totalDurationMs: Long,
): PointerInputEventHandler =
  TrimmerOverlayEndDragHandler(endX, dragX, startX, minWindowPx, containerWidthPx, onEndChange, totalDurationMs)
