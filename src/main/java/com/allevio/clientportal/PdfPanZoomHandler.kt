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
        val nextScale = (readScale(scaleState) * zoom).coerceIn(1f, 5f)
        setScale(scaleState, nextScale)
        // Near the base scale the page snaps back to its original position
        if (nextScale <= 1.01f) {
            setOffsetX(offsetXState, 0f)
            setOffsetY(offsetYState, 0f)
        } else {
            setOffsetX(offsetXState, readOffsetX(offsetXState) + pan.x)
            setOffsetY(offsetYState, readOffsetY(offsetYState) + pan.y)
        }
    }
}

fun readScale(state: MutableFloatState): Float = state.floatValue

fun setScale(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

fun readOffsetX(state: MutableFloatState): Float = state.floatValue

fun setOffsetX(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

fun readOffsetY(state: MutableFloatState): Float = state.floatValue

fun setOffsetY(state: MutableFloatState, value: Float) {
    state.floatValue = value
}
