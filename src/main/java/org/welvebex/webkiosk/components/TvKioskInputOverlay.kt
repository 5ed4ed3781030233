/*
 * Covers the whole screen with a focusable box that turns a D-pad center press, or a click, into
 * onTap. Focus is requested once on entry, so key events reach the box without the user moving
 * focus to it first.
 */
package org.welvebex.webkiosk.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent

@Composable
fun TvKioskInputOverlay(onTap: () -> Unit) {
    val focusRequester = remember { FocusRequester() }

    // Center press triggers the tap; other D-pad and back keys are consumed
    val onKeyEvent = remember(onTap) { { keyEvent: KeyEvent ->
        when {
            // Only the key-down of a center press calls onTap, so one press fires once; its key-up
            // returns false.
            keyEvent.key == Key.DirectionCenter && keyEvent.nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN -> {
                onTap()
                true
            }

            // Arrow and back keys return true on both key-down and key-up without any action, so
            // they are consumed here and go no further.
            keyEvent.key == Key.DirectionDown
                    || keyEvent.key == Key.DirectionUp
                    || keyEvent.key == Key.DirectionLeft
                    || keyEvent.key == Key.DirectionRight
                    || keyEvent.key == Key.Back -> true

            else -> false
        }
    } }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusable()
            .focusRequester(focusRequester)
            .onKeyEvent(onKeyEvent)
            .clickable { onTap() }
    )
    // Keyed on Unit, so focus is requested only once when the overlay enters composition.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
}
