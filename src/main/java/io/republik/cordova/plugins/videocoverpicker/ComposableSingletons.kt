/*
 * Keeps fixed composable lambdas in one object, so each is built once and the same instance is
 * reused wherever it is passed.
 */
package io.republik.cordova.plugins.videocoverpicker

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.SliderPositions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object ComposableSingletons {
    /**
     * Ignores the slider positions and fills the width with an empty spacer, so no visible track
     * is drawn.
     */
    internal val emptySliderTrack: @Composable ((SliderPositions) -> Unit) = { _: SliderPositions ->
        Spacer(modifier = Modifier.fillMaxWidth())
    }
    /**
     * contentDescription is null, so accessibility services get no label for this icon.
     */
    internal val closeIcon: @Composable (() -> Unit) = {
        Icon(imageVector = Icons.Filled.Close, contentDescription = null)
    }
    internal val selectLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Select")
    }
}
