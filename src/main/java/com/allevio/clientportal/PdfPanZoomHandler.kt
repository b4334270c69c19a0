/*
 * Turns pinch and drag gestures into three caller-supplied float states: each zoom step multiplies
 * the scale, and pans add to the offsets only while zoomed in.
 */
package com.allevio.clientportal

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class PdfPanZoomHandler(
    private val scaleState: MutableFloatState,
    private val offsetXState: MutableFloatState,
    private val offsetYState: MutableFloatState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = detectTransformGestures { _, pan, zoom, _ ->
        val nextScale = (scaleState.floatValue * zoom).coerceIn(1f, 5f)
        scaleState.floatValue = nextScale
        // Near the base scale the page snaps back to its original position
        if (nextScale <= 1.01f) {
            offsetXState.floatValue = 0f
            offsetYState.floatValue = 0f
        } else {
            offsetXState.floatValue += pan.x
            offsetYState.floatValue += pan.y
        }
    }
}
