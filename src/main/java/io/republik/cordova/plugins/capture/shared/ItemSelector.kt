/*
 * A generic segmented selector: one 120dp text button per target sits over a rounded track, and a
 * highlight pill springs under the selected item. The selection lives in remembered local state.
 * It starts from currentValue, or the first target if that is null, and resets whenever
 * currentValue changes. A click updates it before onSelect is called. Each button's text colour
 * depends on whether its target equals the selection.
 */
package io.republik.cordova.plugins.capture.shared

import android.util.Log
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun <T>ItemSelector(
    modifier: Modifier = Modifier,
    backgroundColor: Color,
    activeElementColor: Color,
    activeTextColor: Color? = Color.Black,
    inactiveTextColor: Color? = Color.Black,
    onSelect: (T) -> Unit,
    targets: List<T>,
    currentValue: T? = null
) {
    var indicatorOffset: Dp

    // remember keeps the selection across recompositions. If currentValue is null and targets is
    // empty, first() throws NoSuchElementException.
    var selectedTarget by remember { mutableStateOf(currentValue ?: targets.first()) }

    // Keyed on currentValue, so a new value from the caller overrides the remembered selection,
    // which remember alone would hold at its first value. Clicks change only local state and do
    // not rerun this effect.
    LaunchedEffect(currentValue) {
        selectedTarget = currentValue ?: targets.first()
        Log.d("UgcComposer", "selectedTarget = $selectedTarget")
    }

    // Each item is 120.dp wide; the indicator slides under the selected one.
    indicatorOffset = (targets.indexOf(selectedTarget) * 120 ).dp

    // Springs from the previous offset to the new one; for example, selecting index 2 animates
    // toward 240dp.
    val animatedOffset by animateDpAsState(
        targetValue = indicatorOffset,
        animationSpec = spring()
    )

    Box(
        modifier =  modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        // The track is 120dp per target plus 4dp. Three targets give 364dp, which leaves room for
        // the pill's 2dp padding on each side.
        Box(
            Modifier
                .width(((targets.size * 120 ) + 4).dp)
                .clip(RoundedCornerShape(18.dp))
                .background(backgroundColor),
            contentAlignment = Alignment.TopStart
        ) {
            // The offset is applied before the padding, so at every index the 120x32dp pill sits
            // 2dp in from the track's top and left edges.
            Box(
                Modifier
                    .offset(x = animatedOffset)
                    .padding(2.dp)
                    .size(120.dp, 32.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(activeElementColor)
            )
            // Centring the n times 120dp of buttons in the track leaves the same 2dp inset, so
            // each button lines up over the pill.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                targets.forEach { target ->
                    TextButton(
                        onClick = {
                            selectedTarget = target
                            onSelect(target)
                        },
                        modifier = Modifier
                            .width(120.dp)
                            .padding(0.dp)
                            .height(32.dp),

                    ) {
                        Text(
                            "$target",
                            modifier = Modifier
                                .padding(0.dp)
                                .defaultMinSize(minHeight = 12.dp),
                            color = (if(target == selectedTarget) activeTextColor else inactiveTextColor)!!,
                            fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
