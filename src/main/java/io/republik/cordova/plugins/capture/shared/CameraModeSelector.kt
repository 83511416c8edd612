/*
 * Shows a horizontal, snapping pill of camera modes and reports which mode the user lands on or
 * taps. The selection lives in remembered state. Changing it scrolls the row to that item, and
 * when a scroll ends the item under the viewport center becomes the selection and is passed to
 * onItemSelected. When a single mediaType is given, the row holds only that item and the callback
 * is never called.
 */
package io.republik.cordova.plugins.capture.shared

import android.content.res.Resources
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

/**
 * The scroll-end effect also runs on first composition, when no scroll is in progress, so a
 * two-item selector reports the centered mode once right after it appears.
 */
@Composable
fun CameraModeSelector(
    onItemSelected: (MediaType) -> Unit,
    mediaType: MediaType? = null
) {
    val onlyMediaType = mediaType != null
    val items = if (mediaType != null) listOf(mediaType) else listOf(
        MediaType.Video,
        MediaType.Photo
    )
    // Starts at Video in the two-item list, or at the given mediaType.
    val selectedItem = remember { mutableStateOf(items.first())}
    val centerIndex = remember { mutableStateOf(items.size / 2) }
    val lazyListState = rememberLazyListState()

    // Tapping a button changes this key, so the row animates the tapped item into the center slot.
    LaunchedEffect(selectedItem.value) {
        val index = items.indexOf(selectedItem.value)
        Log.d("CameraModeSelector", "selected item: ${selectedItem.value}, index: $index")
        lazyListState.animateScrollToItem(index)
    }

    LaunchedEffect(lazyListState.isScrollInProgress) {
        if (lazyListState.isScrollInProgress) return@LaunchedEffect
        val index = findCenterItemIndex(lazyListState)
        centerIndex.value = index
        // getOrNull keeps the current choice if the found index is outside the list.
        selectedItem.value = items.getOrNull(index) ?: selectedItem.value
        if (!onlyMediaType) onItemSelected(selectedItem.value)
    }

    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        Box (modifier = Modifier
            .size(300.dp, 32.dp)
            .clip(shape = RoundedCornerShape(18.dp))
            .background(Color.DarkGray))
        // With 100dp of padding on each side of a 300dp row, a 100dp slot is left in the middle,
        // matching the button width, so each snap rests one button there.
        LazyRow(
            modifier = Modifier.size(300.dp, 36.dp),
            state = lazyListState,
            contentPadding = PaddingValues(horizontal = 100.dp),
            flingBehavior = rememberSnapFlingBehavior(lazyListState),
        ) {
            items(items) { item ->
                Button(
                    modifier = Modifier.width(100.dp),
                    onClick = {
                        selectedItem.value = item
                        if (!onlyMediaType) onItemSelected(item)
                    },
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (item == selectedItem.value) Color.White else Color.Transparent
                    )
                ) {
                    Text(
                        text = item.name,
                        color = if (item == selectedItem.value) Color.Black else Color.White
                    )
                }
            }
        }
    }
}

// Index of the visible item that spans the horizontal center of the viewport, or 0 if none does.
private fun findCenterItemIndex(lazyListState: LazyListState): Int {
    val center = lazyListState.layoutInfo.viewportSize.width / 2
    val visibleItemsInfo = lazyListState.layoutInfo.visibleItemsInfo
    val horizontalPadding = 100 * Resources.getSystem().displayMetrics.density
    Log.d("CameraModeSelector", "center: $center, padding: $horizontalPadding")
    visibleItemsInfo.forEach {
        Log.d(
            "CameraModeSelector",
            "[${it.index}], offset: ${it.offset + horizontalPadding}, ${it.size}, ${it.offset + it.size + horizontalPadding}"
        )
    }
    // Offsets and the center are in pixels, so the 100dp padding is first scaled by the system
    // display density. Example: with density 2 the padding is 200, a 600-pixel viewport gives a
    // center of 300, and item 0 at offset 0 with size 200 spans 200 to 400, so index 0 is
    // returned.
    val item = visibleItemsInfo.find {
        it.offset + horizontalPadding <= center
                && it.offset + horizontalPadding + it.size >= center
    }
    return item?.index ?: 0
}

/**
 * Renders only an empty MaterialTheme, so nothing of the selector appears in the preview.
 */
@Preview()
@Composable
fun CameraModeSelectorPreview() {
    MaterialTheme {
    }
}
