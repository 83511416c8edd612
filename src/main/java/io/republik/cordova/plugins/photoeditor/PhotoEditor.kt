/*
 * Takes a photo from a capture screen, opens it in the photo editor with a fixed crop aspect, and
 * answers the pending Capacitor call with the exported image's path, MIME type, platform and
 * width-to-height ratio. openWizard stores the call and optional ratio, then starts
 * PhotoCaptureActivity through openPhotoResult. An OK result goes to openEditor, which builds
 * settings with createPeSdkSettingsList and starts the editor through photoEditorResult. Both
 * callbacks read the stored call and ratio, so openWizard must run first. Both launchers are
 * registered as property initializers, which AndroidX requires to happen before the activity is
 * started.
 */
package io.republik.cordova.plugins.photoeditor

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import gg.republik.app.R
import io.republik.cordova.plugins.capture.photo.PhotoCaptureActivity
import ly.img.android.pesdk.PhotoEditorSettingsList
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.ui.activity.PhotoEditorActivityResultContract
import ly.img.android.pesdk.ui.model.state.UiConfigAspect
import ly.img.android.pesdk.ui.panels.item.CropAspectItem

class PhotoEditor(private val activity: AppCompatActivity) {
  /**
   * Set only by openWizard. If a callback runs before it, reading this throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var call: PluginCall

  private var imageUri: Uri? = null
  /**
   * Null offers a 3:4 crop and a free crop. A value offers one crop of that width-to-height ratio.
   */
  private var ratio: Float? = null

  companion object {
    const val TAG = "PhotoEditor";
  }

  private fun createPeSdkSettingsList(): PhotoEditorSettingsList {
    val settingsList = PhotoEditorSettingsList(false)

    // Replace the crop aspect assets with the ones offered by this editor
    val cropAspectMap = settingsList
      .config
      .getAssetMap(CropAspectAsset::class.java)
      .clear()

    // The crop asset ids added here must match the CropAspectItem ids and setForceCrop ids below.
    if (ratio == null) {
      cropAspectMap
        .add(
          CropAspectAsset("my_crop_3_4", 3, 4, false),
          CropAspectAsset.FREE_CROP
        )
    } else {
      // The ratio becomes an integer width over a height of 2048. For example, 0.75 gives 1536 by
      // 2048.
      cropAspectMap
        .add(
          CropAspectAsset("user_crop", (ratio!!*2048).toInt(), 2048, false)
        )
    }

    // The exported image is saved to the gallery, and its Uri comes back as resultUri.
    settingsList
      .getSettingsModel(PhotoEditorSaveSettings::class.java)
      .setOutputToGallery();
    // Force the crop aspect offered to the user

    if (ratio == null) {
      // The first item uses the free-crop label and icon. The second shows the my_crop_3_4 asset.
      settingsList
        .getSettingsModel(UiConfigAspect::class.java)
        .setAspectList(
          CropAspectItem(
            "imgly_crop_free",
            R.string.pesdk_transform_button_freeCrop,
            ImageSource.create(R.drawable.imgly_icon_custom_crop)
          ),
          // Add an item for the my_crop_3_4 CropAspectAsset
          CropAspectItem("my_crop_3_4")
        )
      settingsList
        .getSettingsModel(TransformSettings::class.java)
        .setForceCrop("my_crop_3_4", "my_crop_3_4")
    } else {
      // Only one item is shown, so the user cannot leave the requested ratio.
      settingsList
        .getSettingsModel(UiConfigAspect::class.java)
        .setAspectList(
          CropAspectItem(
            "user_crop",
            R.string.pesdk_transform_button_freeCrop,
            ImageSource.create(R.drawable.imgly_icon_custom_crop)
          )
        )
      settingsList
        .getSettingsModel(TransformSettings::class.java)
        .setForceCrop("user_crop", "user_crop")
    }
    return settingsList
  }

  /**
   * Returns "success" at once, whatever happens next. The real answer comes later through
   * call.resolve or call.reject.
   */
  fun openWizard(call: PluginCall) : String  {
    this.call = call
    // getFloat gives null when the call has no "ratio", which selects the 3:4 and free-crop setup.
    this.ratio = call.getFloat("ratio")
    Log.d(TAG, "openWizard:ratio = " + this.ratio);
    val intent = Intent(activity, PhotoCaptureActivity::class.java)

    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try {
      openPhotoResult.launch(intent)
    } catch (activityException: ActivityNotFoundException) {
      println("No Gallery app installed");
    }

    return "success"
  }


  /**
   * Every editor outcome settles the stored call: cancel or other statuses reject it, and export
   * resolves it.
   */
  private val photoEditorResult = activity.registerForActivityResult(PhotoEditorActivityResultContract()) { result ->
    when (result.resultStatus) {
      EditorSDKResult.Status.CANCELED -> {
        // Editor was canceled
        Log.d(TAG, "Editor cancelled");
        call.reject("Editor cancelled")
      }
      EditorSDKResult.Status.EXPORT_DONE -> { // Editor exported an image successfully
        Log.d(TAG, "editor result: " + result.resultUri)
        imageUri = result.resultUri
        val jsObj = JSObject()

        // Falls back to "image/jpeg" when there is no Uri or the resolver cannot tell the type.
        val mimeType = (if (imageUri != null) {
          activity.applicationContext.contentResolver.getType(imageUri!!)
        } else {
          "image/jpeg"
        }) ?: "image/jpeg"

        // inJustDecodeBounds reads only the size into outWidth and outHeight, without decoding the
        // pixels.
        val options = BitmapFactory.Options().apply {
          inJustDecodeBounds = true
        }
        activity.applicationContext.contentResolver.openInputStream(imageUri!!).use {
          BitmapFactory.decodeStream(it, null, options)
        }
        // This local ratio is the exported image's own ratio, not the field. For example, 1536 by
        // 2048 gives 0.75.
        val ratio = (options.outWidth.toFloat()/ options.outHeight)

        Log.d(TAG, "captured image mime type $mimeType, and ratio = $ratio");
        jsObj.put("path", imageUri)
        jsObj.put("mimeType", mimeType);
        jsObj.put("platform", "android")
        jsObj.put("ratio", ratio)
        call.resolve(jsObj);
      }
      else -> {
        // Rejects with the status name, such as an export failure status.
        println("something wrong!")
        call.reject("Editor failed: ${result.resultStatus}")
      }
    }
  }

  private val openPhotoResult = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
    if (result.resultCode == Activity.RESULT_OK) {
      println("openFileResult ${result.data}")
      // The Uri may be null if the capture screen returned no data. It is still passed on as the
      // editor source.
      val selectedImageUri = result.data?.data
      Log.d(TAG, "captured image $selectedImageUri");
      openEditor(selectedImageUri)
    } else if (result.resultCode == Activity.RESULT_CANCELED) {
      println("User cancelled selection")
      call.reject("User cancelled selection")
    }
  }


  private fun openEditor(inputSource: Uri?) {
    Log.d("OVR", "input source: $inputSource");

    // Only logs the root asset names and does not change the editor settings.
    activity.applicationContext.assets.list("/")?.forEach { asset ->
      Log.d("OVR", "list: $asset");
    }

    // Built fresh for each launch, so it reflects the ratio from the latest openWizard call.
    val settings = createPeSdkSettingsList()
    settings.getSettingsModel(LoadSettings::class.java).setSource(inputSource)
    photoEditorResult.launch(settings)
    settings.release()
  }
}
