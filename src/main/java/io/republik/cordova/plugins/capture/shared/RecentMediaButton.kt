/*
 * Shows a 64dp square button that previews the newest video or photo in the device's shared media
 * store, and calls the given handler when tapped. The composable starts a coroutine that calls one
 * of two suspend loaders. Each loader moves to the IO dispatcher, queries MediaStore for rows
 * sorted newest first, builds a content URI from the first row's ID and turns that URI into a
 * thumbnail bitmap. On Android Q and later, the loaders use the external volume URI and
 * ContentResolver.loadThumbnail; on older versions they use the legacy external URI and the
 * Thumbnails API.
 */
package io.republik.cordova.plugins.capture.shared

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun RecentMediaButton(mediaType: MediaType, onClick: () -> Unit) {
  // Null until the background load finishes, and stays null when no media is found. It holds the
  // video or the photo thumbnail, as mediaType says.
  val recentThumbnail = remember { mutableStateOf<Bitmap?>(null) }
  val context = LocalContext.current

  // Keyed on context only, so the load runs when the composable enters composition and again only
  // if the context changes; a new mediaType alone does not restart it.
  LaunchedEffect(context) {
    recentThumbnail.value =
        when (mediaType) {
          MediaType.Video -> getRecentVideoThumbnail(context)
          MediaType.Photo -> getRecentImageThumbnail(context)
        }
  }

  // clip comes before clickable in the chain, so the click indication is clipped to the same 4dp
  // rounded shape as the black background.
  Box(
      modifier =
          Modifier.size(64.dp)
              .border(1.dp, Color.DarkGray, RoundedCornerShape(4.dp))
              .clip(RoundedCornerShape(4.dp))
              .background(Color.Black)
              .clickable(onClick = onClick),
      contentAlignment = Alignment.Center,
  ) {
    // While the value is null, nothing is drawn inside the box, so the button is still clickable
    // as an empty black square.
    recentThumbnail.value?.let {
      // ContentScale.Fit keeps the bitmap's aspect ratio inside the 64dp box, so a non-square
      // thumbnail leaves black bars from the background.
      Image(
          bitmap = it.asImageBitmap(),
          contentDescription = "Recent video thumbnail",
          modifier = Modifier.fillMaxSize(),
          contentScale = ContentScale.Fit,
      )
    }
  }
}

/**
 * thumbnailSize is the requested width and height in pixels and is read only on the Q and later
 * path; the legacy path returns the MINI_KIND size.
 */
suspend fun getRecentVideoThumbnail(context: Context, thumbnailSize: Int = 120): Bitmap? {
  // The cursor query and thumbnail decoding block, so the whole body runs on Dispatchers.IO and
  // the caller's coroutine resumes only with the result.
  return withContext(Dispatchers.IO) {
    // Define the columns to retrieve
    // Query the MediaStore to get video details

    val projection =
        arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.DISPLAY_NAME,
        )

    // The same collection URI is used for the query and for appending the ID, so the final URI
    // points into the table that was queried.
    val collection =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
          MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }

    val queryUri = collection.buildUpon().appendQueryParameter("limit", "1").build()

    // Sorted by date_added descending, so the first row is the most recently added video; a null
    // cursor makes the result null.
    val cursor: Cursor? =
        context.contentResolver.query(queryUri, projection, null, null, "date_added DESC")
    Log.d("VideoMedia", "content count ${cursor?.count}")

    // use closes the cursor when the block ends, even if a column lookup throws; an empty cursor
    // gives null.
    val url =
        cursor?.use {
          if (it.moveToFirst()) {
            val idColumn = it.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
            val id = if (it.isNull(idColumn)) null else it.getLong(idColumn)
            val displayNameColumn = it.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
            val displayName = if (it.isNull(displayNameColumn)) null else it.getString(displayNameColumn)
            val pathColumn = it.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
            val name = it.getString(pathColumn)

            val videoUri: Uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            Log.d("VideoMedia", "content selected $id, $videoUri, $displayName, $name")
            ContentUris.withAppendedId(collection, id!!)
          } else {
            null
          }
        }
    Log.d("VideoMedia", "content selected url: ${url}")
    // Returning null here leaves the button with no image.
    if (url == null) return@withContext null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      context.contentResolver.loadThumbnail(url, Size(thumbnailSize, thumbnailSize), null)
    } else {
      // parseId reads the trailing ID back out of the URI, 42 in the example above.
      MediaStore.Video.Thumbnails.getThumbnail(context.contentResolver, ContentUris.parseId(url), MediaStore.Video.Thumbnails.MINI_KIND, null)
    }
  }
}

/**
 * Follows the same steps as the video loader, but on the images table.
 */
suspend fun getRecentImageThumbnail(context: Context, thumbnailSize: Int = 120): Bitmap? {
  return withContext(Dispatchers.IO) {
    // Define the columns to retrieve
    // Query the MediaStore to get image details

    val projection =
        arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DISPLAY_NAME,
        )

    val collection =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
          MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }

    val queryUri = collection.buildUpon().appendQueryParameter("limit", "1").build()

    // Images are ordered by the datetaken column rather than the date added, so the first row has
    // the latest capture time.
    val cursor: Cursor? =
        context.contentResolver.query(queryUri, projection, null, null, "datetaken DESC")
    Log.d("ImageMedia", "content count ${cursor?.count}")

    val url =
        cursor?.use {
          if (it.moveToFirst()) {
            val idColumn = it.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val id = if (it.isNull(idColumn)) null else it.getLong(idColumn)
            val displayNameColumn = it.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
            val displayName = if (it.isNull(displayNameColumn)) null else it.getString(displayNameColumn)
            val pathColumn = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            val name = it.getString(pathColumn)

            val imageUri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            Log.d("VideoMedia", "content selected $id, $imageUri, $displayName, $name")
            ContentUris.withAppendedId(collection, id!!)
          } else {
            null
          }
        }
    Log.d("VideoMedia", "content selected url: ${url}")
    if (url == null) return@withContext null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      context.contentResolver.loadThumbnail(url, Size(thumbnailSize, thumbnailSize), null)
    } else {
      MediaStore.Images.Thumbnails.getThumbnail(context.contentResolver, ContentUris.parseId(url), MediaStore.Images.Thumbnails.MINI_KIND, null)
    }
  }
}
