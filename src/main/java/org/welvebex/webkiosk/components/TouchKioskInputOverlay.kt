/*
 * Provides a square box, 100 dp per side by default, that calls onTap for each tap detected inside
 * it; callers place it through modifier.
 */
package org.welvebex.webkiosk.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun TouchKioskInputOverlay(
    onTap: () -> Unit,
    modifier: Modifier = Modifier, touchAreaSize: Dp = 100.dp
) {
    // Keyed on onTap, so a new callback gives a new handler instead of keeping one that captured
    // the old callback.
    val touchHandler = remember(onTap) {
        PointerInputEventHandler { detectTapGestures { onTap() } }
    }
    Box(
        modifier = modifier
            .size(touchAreaSize)
            .pointerInput(Unit, touchHandler)
    )
}
