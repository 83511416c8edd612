/*
 * Builds the Compose photo-capture screen: a full-screen camera preview, header buttons for close,
 * flash and lens flip, and a footer with a gallery pick and a shutter button. Taps become
 * PhotoViewModel events. The model's state chooses the lens, the flash mode and which buttons
 * appear. Its effects are collected here to make PhotoCaptureManager take a photo or to end the
 * screen through onResult. The manager is built once, gets a listener that turns camera callbacks
 * into model events, and reaches CameraPreview through LocalPhotoCaptureManager, so preview and
 * capture share one manager.
 */
package io.republik.cordova.plugins.capture.photo

import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraInfo
import androidx.camera.core.ImageCapture
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cameraswitch
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FlashOff
import androidx.compose.material.icons.outlined.FlashOn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import io.republik.cordova.plugins.capture.shared.MediaType
import io.republik.cordova.plugins.capture.shared.PhotoCaptureResult
import io.republik.cordova.plugins.capture.shared.PreviewState
import io.republik.cordova.plugins.capture.shared.RecentMediaButton
import java.util.HashMap

/**
 * Entry composable; onResult gets a PhotoCaptureResult for a real image URI, or null when the user
 * closes the screen or the capture produced no URI.
 */
@Composable
internal fun PhotoCaptureScreen(
  factory: ViewModelProvider.Factory,
  model: PhotoViewModel = viewModel(factory = factory),
  onResult: (PhotoCaptureResult?) -> Unit
) {
  // Collect state
  val state by model.state.collectAsState()

  // Plugin Screen content
  val context = LocalContext.current
  val owner = LocalLifecycleOwner.current
  // Keyed on model, so the listener object is rebuilt only if a different view model instance
  // arrives; it only forwards camera callbacks as events and holds no state of its own.
  val listener = remember(model) {
    object : PhotoCaptureManager.Listener {
      override fun onInitialized(cameraLensInfo: HashMap<Int, CameraInfo>) {
        model.onEvent(PhotoViewModel.Event.CameraInitialized(cameraLensInfo))
      }

      override fun onSuccess(imageResult: ImageCapture.OutputFileResults) {
        // savedUri is nullable, so a missing URI is passed on as Uri.EMPTY; the ReturnResult
        // branch below later turns that into a null result.
        model.onEvent(PhotoViewModel.Event.ImageCaptured(imageResult.savedUri ?: Uri.EMPTY))
      }

      override fun onError(exception: Exception) {
        model.onEvent(PhotoViewModel.Event.Error(exception))
      }
    }
  }
  // Remembered without keys, so the manager is built once for the life of this composition and is
  // bound to the current lifecycle owner before the listener is attached.
  val captureManager = remember {
    PhotoCaptureManager.Builder(context = context)
      .registerLifecycleOwner(owner)
      .create()
      .apply {
        setListener(listener)
      }
  }
  // Collects one-shot effects for as long as this composable stays on screen; the collection
  // restarts only if the model instance changes.
  LaunchedEffect(key1 = model) {
    model.effect.collect { effect ->
      when (effect) {
        is PhotoViewModel.Effect.CaptureImage -> captureManager.takePhoto(filePath = effect.filePath)
        is PhotoViewModel.Effect.ReturnResult -> {
          Log.d("PhotoCaptureScreen", "image uri = ${effect.uri}")
          // Example: if a capture saved no URI, the model's effect carries Uri.EMPTY and the
          // caller receives null, the same as a cancel.
          onResult(when {
            (effect.uri != Uri.EMPTY) -> PhotoCaptureResult(effect.uri)
            else -> null
          })
        }
        // Close emits null without touching the camera.
        PhotoViewModel.Effect.CloseCapturing -> {
          Log.d("PhotoCaptureScreen", "close capturing")
          onResult(null)
        }
      }
    }
  }

  // Plugin Screen Actions
  CompositionLocalProvider(
    LocalPhotoCaptureManager provides captureManager
  ) {
    Log.d("PhotoCaptureScreen", "state ${state.lens}, ${state.flashMode}")
    // Flash support is read from the CameraInfo of the selected lens and is false when that lens
    // has no entry yet; the flip button shows once two or more lenses are known, such as back and
    // front.
    PhotoScreenContent(
      cameraLens = state.lens,
      flashMode = state.flashMode,
      hasFlashUnit = state.lensInfo[state.lens]?.hasFlashUnit() ?: false,
      hasDualCamera = state.lensInfo.size > 1,
      onEvent = model::onEvent
    )
  }
}

/**
 * Stateless layout: everything it shows comes from parameters, and every user action goes out
 * through onEvent.
 */
@Composable
private fun PhotoScreenContent(
  cameraLens: Int?,
  @ImageCapture.FlashMode flashMode: Int,
  hasFlashUnit: Boolean,
  hasDualCamera: Boolean,
  onEvent: (PhotoViewModel.Event) -> Unit
) {
  // Image picker
  val launcher = rememberLauncherForActivityResult(
    contract = ActivityResultContracts.GetContent()
  ) { uri: Uri? ->
    Log.d("PhotoCaptureScreen", "photo from file system picked: $uri")
    // A null URI means the picker was dismissed, so nothing is sent and the camera stays open; a
    // picked URI takes the same ImageCaptured path as a camera shot.
    when {
      (uri != null) -> onEvent(PhotoViewModel.Event.ImageCaptured(uri))
    }
  }

  // Screen layout
  val iconSize = 32.dp
  val iconColor = Color(0xFFCCFF00)

  Box(
    modifier = Modifier.fillMaxSize(),
    contentAlignment = Alignment.TopStart
  ) {
    // We display the preview image only if there is a selected lens
    when (cameraLens) {
      // Until the model reports a lens, neither the preview nor any control is drawn.
      null -> Unit
      else -> {
        // The preview is placed first so the header and footer, added after it in the Box, draw on
        // top of it.
        CameraPreview(lens = cameraLens, flashMode = flashMode)

        HeaderControls(
          modifier = Modifier.align(Alignment.TopCenter),
          onCloseTapped = {
            onEvent(PhotoViewModel.Event.CloseTapped)
          },
          onFlashTapped = {
            onEvent(PhotoViewModel.Event.FlashTapped)
          },
          onFlipTapped = {
            onEvent(PhotoViewModel.Event.FlipTapped)
          },
          iconSize = iconSize,
          iconColor = iconColor,
          flashMode = flashMode,
          hasFlashUnit = hasFlashUnit,
          hasDualCamera = hasDualCamera
        )

        FooterControls(
          modifier = Modifier.align(Alignment.BottomCenter),
          onGalleryPickTapped = { launcher.launch("image/*") },
          onCaptureTapped = {
            onEvent(PhotoViewModel.Event.CaptureTapped)
          }
        )
      }
    }
  }
}

@Composable
private fun HeaderControls(
  modifier: Modifier = Modifier,
  onCloseTapped: () -> Unit,
  onFlashTapped: () -> Unit,
  onFlipTapped: () -> Unit,
  iconSize: Dp,
  iconColor: Color,
  @ImageCapture.FlashMode flashMode: Int,
  hasFlashUnit: Boolean,
  hasDualCamera: Boolean
) {
  // Header controls
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(16.dp)
      .then(modifier),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.Top
  ) {
    // 1) Close capturing Button
    IconButton(
      onClick = onCloseTapped,
      modifier = Modifier.size(iconSize)
    ) {
      Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = "Close Camera",
        modifier = Modifier.size(iconSize),
        tint = iconColor
      )
    }
    if (hasFlashUnit) {
      // 2) Camera flash Button
      IconButton(
        onClick = onFlashTapped,
        modifier = Modifier.size(iconSize)
      ) {
        Icon(
          imageVector = when (flashMode) {
            // AUTO shares the "on" icon with ON, so only the remaining modes show the crossed-out
            // flash.
            ImageCapture.FLASH_MODE_ON, ImageCapture.FLASH_MODE_AUTO -> Icons.Outlined.FlashOn
            else -> Icons.Outlined.FlashOff
          },
          contentDescription = "Flash",
          modifier = Modifier.size(iconSize),
          tint = iconColor
        )
      }
    }

    // With a single lens the flip button is left out, and SpaceBetween spreads the remaining
    // buttons.
    if (hasDualCamera) {
      // 3) Flip Button
      IconButton(
        onClick = onFlipTapped,
        modifier = Modifier.size(iconSize)
      ) {
        Icon(
          imageVector = Icons.Outlined.Cameraswitch,
          contentDescription = "Switch Camera",
          modifier = Modifier.size(iconSize),
          tint = iconColor
        )
      }
    }
  }
}

@Composable
private fun FooterControls(
  modifier: Modifier = Modifier,
  onGalleryPickTapped: () -> Unit,
  onCaptureTapped: () -> Unit
) {
  // The translucent black bar spans the full width, and its 60dp bottom padding lifts the buttons
  // above the bottom edge.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .background(
        color = Color.Black.copy(alpha = 0.8f)
      )
      .padding(
        start = 32.dp,
        end = 32.dp,
        top = 16.dp,
        bottom = 60.dp
      )
      .then(modifier),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically
  ) {
    // 1) Gallery Preview Button
    RecentMediaButton(
      mediaType = MediaType.Photo
    ) { onGalleryPickTapped() }
    // 2) Capture Button
    IconButton(
      onClick = {
        onCaptureTapped()
      },
      modifier = Modifier.size(96.dp)
    ) {
      Canvas(
        modifier = Modifier
          .size(96.dp)
      ) {
        // A 12dp radius inside the 96dp canvas gives a 24dp ring centred in the button, drawn as a
        // 3dp outline rather than filled.
        drawCircle(
          color = Color.White,
          radius = 12.dp.toPx(),
          style = Stroke(
            width = 3.dp.toPx()
          )
        )
      }
    }
    // Placeholder to align the capture button to the center
    Spacer(modifier = Modifier.width(64.dp))
  }
}

@Composable
private fun CameraPreview(
  lens: Int,
  @ImageCapture.FlashMode flashMode: Int
) {
  // This read needs the CompositionLocalProvider in PhotoCaptureScreen; CameraPreview is only
  // called beneath it.
  val manager = LocalPhotoCaptureManager.current
  Box(
    modifier = Modifier
  ) {
    // factory runs once and creates the view through showPreview. update runs again on later
    // recompositions and hands the same view to updatePreview, so a lens or flash change updates
    // the existing preview instead of replacing it.
    AndroidView(
      factory = {
        manager.showPreview(
          state = PreviewState(
            flashMode = flashMode,
            lensFacing = lens
          )
        )
      },
      modifier = Modifier
        .fillMaxSize(),
      update = {
        manager.updatePreview(
          state = PreviewState(
            flashMode = flashMode,
            lensFacing = lens
          ),
          view = it
        )
      }
    )
  }
}
