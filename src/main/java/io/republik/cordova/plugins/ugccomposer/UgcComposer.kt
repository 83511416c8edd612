/*
 * Drives one Capacitor plugin call through media capture and editing. openWizard stores the
 * PluginCall and its options, then launches UgcComposerActivity; that activity's result gives the
 * content type, the media type and the media URI, and it is routed to openEditor. openEditor
 * builds an img.ly photo or video settings list (stickers, crop ratios and, for video, trim
 * limits) and launches the matching editor contract. The editor callbacks then resolve the stored
 * call with a JSObject holding platform, contentType and media, or reject it. The fields call,
 * contentType, ratio and maximumDuration carry state between these steps, so openWizard must run
 * before any result callback fires.
 */
package io.republik.cordova.plugins.ugccomposer

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import gg.republik.app.R
import io.republik.cordova.plugins.capture.shared.MediaType
import io.republik.cordova.plugins.capture.ugc.ContentType
import io.republik.cordova.plugins.capture.ugc.UgcComposerActivity
import io.republik.cordova.plugins.videocoverpicker.VideoCoverPicker
import java.util.concurrent.TimeUnit
import ly.img.android.pesdk.PhotoEditorSettingsList
import ly.img.android.pesdk.VideoEditorSettingsList
import ly.img.android.pesdk.assets.filter.basic.FilterPackBasic
import ly.img.android.pesdk.assets.frame.basic.FramePackBasic
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.ui.activity.PhotoEditorActivityResultContract
import ly.img.android.pesdk.ui.activity.VideoEditorActivityResultContract
import ly.img.android.pesdk.ui.model.state.UiConfigAspect
import ly.img.android.pesdk.ui.model.state.UiConfigFilter
import ly.img.android.pesdk.ui.model.state.UiConfigFrame
import ly.img.android.pesdk.ui.model.state.UiConfigSticker
import ly.img.android.pesdk.ui.panels.item.CropAspectItem
import ly.img.android.pesdk.ui.panels.item.ImageStickerItem
import ly.img.android.pesdk.ui.panels.item.StickerCategoryItem

/**
 * Keeps per-call state in fields, so it handles one wizard flow at a time: a second openWizard
 * replaces the stored call and options.
 */
class UgcComposer(private val activity: AppCompatActivity) {

  companion object {
    const val TAG = "UgcComposer"
  }

  /**
   * Set by openWizard and settled by exactly one of the three result callbacks; a callback that
   * runs before openWizard would throw UninitializedPropertyAccessException.
   */
  private lateinit var call: PluginCall
  /**
   * Set only in openFileResult, before either editor launches, and read back by the editor
   * callbacks to tag the resolved handle.
   */
  private lateinit var contentType: ContentType
  private var imageUri: Uri? = null
  /**
   * Requested crop ratio (width / height) from the plugin call; null selects the preset crop list
   * in createPeSdkSettingsList.
   */
  private var ratio: Float? = null

  private var videoUri: Uri? = null
  /**
   * Replaced in openWizard (30 when the call omits it) and applied in seconds as the video
   * editor's maximum length.
   */
  private var maximumDuration: Long = 10


  /**
   * Each resource id becomes both a sticker asset and a sticker item, and the id's string form
   * serves as the identifier of both. stickers_05 is also the icon of the custom sticker category.
   */
  private val stickerDrawables = arrayOf(
    R.drawable.stickers_05,
    R.drawable.stickers_01,
    R.drawable.stickers_02,
    R.drawable.stickers_03,
    R.drawable.stickers_04,
    R.drawable.stickers_06,
    R.drawable.stickers_07,
    R.drawable.stickers_08,
    R.drawable.stickers_09,
    R.drawable.stickers_10,
    R.drawable.stickers_11,
  )

  /**
   * Registered at construction, because an AppCompatActivity accepts registerForActivityResult
   * only before it is started. Only EXPORT_DONE resolves the stored call; cancel and other
   * statuses reject it.
   */
  private val photoEditorResult = activity.registerForActivityResult(
    PhotoEditorActivityResultContract()
  ) { result ->
    // Do something with the result.
    when (result.resultStatus) {
      // A status other than CANCELED or EXPORT_DONE falls through to the else branch and rejects
      // with that status in the message.
      EditorSDKResult.Status.CANCELED -> {
        // Editor cancelled by user
        Log.d("UgcComposer", "Editor cancelled")
        call.reject("Editor cancelled")
      }
      EditorSDKResult.Status.EXPORT_DONE -> {
        Log.d("UgcComposer", "editor result: ${result.resultUri}")
        imageUri = result.resultUri
        // transform and resolve
        val handle = JSObject()
        val media = JSObject()
        // The fallback is used when the content resolver reports no type for the result URI.
        var mimeType = "image/jpeg"
        imageUri?.let {
          activity.applicationContext.contentResolver.getType(it)?.let { type ->
            mimeType = type
          }
        }
        // Only read the image bounds to compute the aspect ratio
        val bmOptions = BitmapFactory.Options()
        // With inJustDecodeBounds, decodeStream allocates no pixels and returns no bitmap; it only
        // fills outWidth and outHeight, which is enough for the ratio.
        bmOptions.inJustDecodeBounds = true
        activity.applicationContext.contentResolver.openInputStream(imageUri!!).use { stream ->
          BitmapFactory.decodeStream(stream, null, bmOptions)
        }
        // This local ratio is measured from the exported image and shadows the requested ratio
        // field. For example, a 1080 x 1350 output gives 1080 / 1350 = 0.8.
        val ratio = bmOptions.outWidth.toFloat() / bmOptions.outHeight
        Log.d("UgcComposer", "captured image mime type $mimeType, and ratio = $ratio")
        media.put("path", imageUri)
        media.put("mimeType", mimeType)
        media.put("mediaType", "image")
        media.put("ratio", ratio)
        handle.put("platform", "android")
        // The enum name is lowercased, so ContentType.Conversation is sent as "conversation".
        handle.put("contentType", contentType.name.lowercase())
        handle.put("media", media)
        call.resolve(handle)
      }
      else -> {
        println("something wrong!")
        call.reject("Editor failed: ${result.resultStatus}")
      }
    }
  }

  /**
   * Mirrors photoEditorResult, but it reports mediaType "video" and sends no ratio.
   */
  private val videoEditorResult = activity.registerForActivityResult(
    VideoEditorActivityResultContract()
  ) { result ->
    // Do something with the result.
    when (result.resultStatus) {
      EditorSDKResult.Status.CANCELED -> {
        // Editor cancelled by user
        println("Editor cancelled")
        call.reject("Editor cancelled")
      }
      EditorSDKResult.Status.EXPORT_DONE -> {
        println("Result saved at ${result.resultUri}")
        videoUri = result.resultUri
        Intent(activity, VideoCoverPicker::class.java).apply {
          putExtra("videoUrl", videoUri.toString())
        }
        // transform and resolve
        val handle = JSObject()
        val media = JSObject()
        // The fallback is used when the content resolver returns no type for the exported video.
        var mimeType = "video/mp4"
        videoUri?.let {
          activity.applicationContext.contentResolver.getType(it)?.let { type ->
            mimeType = type
          }
        }
        Log.d("VIDEO", "recorded video mime type $mimeType")
        media.put("path", videoUri)
        media.put("mimeType", mimeType)
        media.put("mediaType", "video")
        handle.put("platform", "android")
        handle.put("contentType", contentType.name.lowercase())
        handle.put("media", media)
        call.resolve(handle)
      }
      else -> {
        println("something wrong!")
        call.reject("Editor failed: ${result.resultStatus}")
      }
    }
  }

  /**
   * Handles the composer activity's result. RESULT_OK continues to the editor; RESULT_CANCELED
   * rejects the call.
   */
  private val openFileResult =
    activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
    if (result.resultCode == RESULT_OK) {
      println("openFileResult ${result.data}")
      // A missing extra defaults to Conversation. A string that matches no ContentType constant
      // makes valueOf throw IllegalArgumentException.
      this.contentType = result.data?.extras?.getString("contentType")?.let {
        Log.d("UgcComposer", "returned content type = $it")
        ContentType.valueOf(it)
      } ?: ContentType.Conversation
      val mediaType = result.data?.extras?.getString("mediaType")?.let {
        MediaType.valueOf(it)
      }
      // The media URI travels as the intent's data, not as an extra. It may be null, and it is
      // passed on unchanged to LoadSettings.
      val mediaUri = result.data?.data
      Log.d("UgcComposer", "captured media = $mediaType, contentType = $contentType, uri = $mediaUri")
      // When the mediaType extra is absent, the photo editor is used.
      openEditor(mediaUri, mediaType ?: MediaType.Photo)
    } else if (result.resultCode == RESULT_CANCELED) {
      println("User cancelled selection")
      call.reject("User cancelled selection")
    }

  }

  /**
   * Registers every sticker drawable as an asset, wraps them in one category and inserts it at
   * index 0, so it is listed before any other sticker list. addStickerAssetsToVideoSettingsList
   * does the same for the video settings type.
   */
  private fun addStickerAssetsToPhotoSettingsList(settingsList: PhotoEditorSettingsList) {
    for (drawable in stickerDrawables) {
      settingsList.config.addAsset(ImageStickerAsset(drawable.toString(), drawable))
    }

    val stickerItems = stickerDrawables.map { drawable ->
      ImageStickerItem(drawable.toString(), drawable.toString(), ImageSource.create(drawable))
    }

    val category = StickerCategoryItem(
      "custom_sticker_category",
      "RepubliK",
      ImageSource.create(R.drawable.stickers_05),
      *stickerItems.toTypedArray()
    )

    // Inserting at index 0 puts the custom category first in the sticker tool.
    settingsList.getSettingsModel(UiConfigSticker::class.java).stickerLists.add(0, category)
  }

  private fun addStickerAssetsToVideoSettingsList(settingsList: VideoEditorSettingsList) {
    for (drawable in stickerDrawables) {
      settingsList.config.addAsset(ImageStickerAsset(drawable.toString(), drawable))
    }

    val stickerItems = stickerDrawables.map { drawable ->
      ImageStickerItem(drawable.toString(), drawable.toString(), ImageSource.create(drawable))
    }

    val category = StickerCategoryItem(
      "custom_sticker_category",
      "RepubliK",
      ImageSource.create(R.drawable.stickers_05),
      *stickerItems.toTypedArray()
    )

    settingsList.getSettingsModel(UiConfigSticker::class.java).stickerLists.add(0, category)
  }


  /**
   * The crop asset map is cleared first, so only the ratios added here exist. With no requested
   * ratio, five presets are offered and crop is forced to 3:4. With a ratio, a single "user_crop"
   * asset of round(down)(ratio * 2048) : 2048 is forced. For example, 0.8 gives 1638 : 2048 and
   * 0.5625 gives 1152 : 2048. Both branches save the output to the gallery.
   */
  private fun createPeSdkSettingsList(): PhotoEditorSettingsList {
    val imgLySettingsList = PhotoEditorSettingsList(false)

    addStickerAssetsToPhotoSettingsList(imgLySettingsList)

    // Clear the CropAspectAssets list
    imgLySettingsList.config.getAssetMap(CropAspectAsset::class.java).clear()
    if (ratio == null) {
      // Add custom crop ratios, these will be shown in the crop tool.
      imgLySettingsList.config.getAssetMap(CropAspectAsset::class.java).add(
          CropAspectAsset("my_crop_1_1", 1, 1, false),
          CropAspectAsset("my_crop_3_4", 3, 4, false),
          CropAspectAsset("my_crop_4_3", 4, 3, false),
          CropAspectAsset("my_crop_16_9", 16, 9, false),
          CropAspectAsset("my_crop_9_16", 9, 16, false)
        )

        // Save the output to the gallery
        imgLySettingsList.getSettingsModel(PhotoEditorSaveSettings::class.java).setOutputToGallery()

        // Choose which ratios should be included in the tool
        imgLySettingsList.getSettingsModel(UiConfigAspect::class.java).setAspectList(
          // Be aware that this will override the entire list.
          CropAspectItem("my_crop_1_1"),
          CropAspectItem("my_crop_3_4"),
          CropAspectItem("my_crop_4_3"),
          CropAspectItem("my_crop_9_16"), // your own
          CropAspectItem("my_crop_16_9"), // your own
        )

        // Force crop mode
        imgLySettingsList.getSettingsModel(TransformSettings::class.java).setForceCrop("my_crop_3_4", "my_crop_3_4")
    } else {
      // Save the output to the gallery
      imgLySettingsList.getSettingsModel(PhotoEditorSaveSettings::class.java).setOutputToGallery()

        // Single crop ratio derived from the requested ratio
        imgLySettingsList.config.getAssetMap(CropAspectAsset::class.java).add(
          CropAspectAsset("user_crop", ((ratio as Float) * 2048f).toInt(), 2048, false),
        )
        // Replaces the whole aspect list with the single user_crop entry, shown with the free-crop
        // label and the custom-crop icon.
        imgLySettingsList.getSettingsModel(UiConfigAspect::class.java).setAspectList(
          // Be aware that this will override the entire list.
          CropAspectItem(
            "user_crop",
            R.string.pesdk_transform_button_freeCrop,
            ImageSource.create(R.drawable.imgly_icon_custom_crop)
          )
          )
          // Forcing crop to the one asset means the photo editor output matches the requested
          // ratio.
          imgLySettingsList.getSettingsModel(TransformSettings::class.java).setForceCrop("user_crop", "user_crop")
    }

    return imgLySettingsList
  }

  /**
   * Builds the video editor settings. It offers four crop ratios, forces crop with 9:16 and 16:9,
   * always shows the crop tool, and adds the basic filter and frame packs. Clips are trimmed only
   * if needed, with a 5-second minimum. Output goes to the gallery's Movies folder under a
   * timestamped name. The maximum length is left for openEditor to set from maximumDuration.
   */
  private fun createVeSdkSettingsList() : VideoEditorSettingsList {
    val imgLySettingsList = VideoEditorSettingsList(false)

    addStickerAssetsToVideoSettingsList(imgLySettingsList)

    // Clear the CropAspectAssets list
    imgLySettingsList.config.getAssetMap(CropAspectAsset::class.java).clear()
      // Add custom crop ratios for video editor
    imgLySettingsList.config.getAssetMap(CropAspectAsset::class.java).add(
          CropAspectAsset("my_crop_16_9", 16, 9, false),
          CropAspectAsset("my_crop_9_16", 9, 16, false),
          CropAspectAsset("my_crop_3_4", 3, 4, false),
          CropAspectAsset("my_crop_4_3", 4, 3, false),
      )

      // Add custom filter pack
      imgLySettingsList.getSettingsModel(UiConfigFilter::class.java).setFilterList(
        FilterPackBasic.getFilterPack()
      )

      // Choose which ratios should be included in the tool
      imgLySettingsList.getSettingsModel(UiConfigAspect::class.java).setAspectList(
        // Be aware that this will override the entire list.
        CropAspectItem("my_crop_9_16"),
        CropAspectItem("my_crop_16_9"),
        CropAspectItem("my_crop_3_4"),
        CropAspectItem("my_crop_4_3"),
      )

      // Force crop to 9:16 or 16:9
      imgLySettingsList.getSettingsModel(TransformSettings::class.java).setForceCrop("my_crop_9_16", "my_crop_16_9" )
      // SHOW_TOOL_ALWAYS opens the crop tool even when the clip already matches a forced ratio.
      imgLySettingsList.getSettingsModel(UiConfigAspect::class.java).setForceCropMode(
        // Always show the crop tool
      UiConfigAspect.ForceCrop.SHOW_TOOL_ALWAYS
      )


      // Set a frame
      imgLySettingsList.getSettingsModel(UiConfigFrame::class.java).setFrameList(FramePackBasic.getFramePack())

      // Force trim mode
      imgLySettingsList.getSettingsModel(TrimSettings::class.java).setMinimumVideoLength(5, TimeUnit.SECONDS)
      // IF_NEEDED makes trimming mandatory only when the clip falls outside the minimum and
      // maximum lengths.
      imgLySettingsList.getSettingsModel(TrimSettings::class.java).setForceTrimMode(
        TrimSettings.ForceTrim.IF_NEEDED
      )

      // Set export output to gallery instead of internal storage
      imgLySettingsList.getSettingsModel(VideoEditorSaveSettings::class.java).setOutputToGallery("Movies", "video_<yyMMddHHmmss>")
    return imgLySettingsList
  }

  /**
   * Returns "success" as soon as the launch is attempted. The plugin call itself is resolved or
   * rejected later, by whichever result callback ends the flow.
   */
  fun openWizard(call: PluginCall) : String {
    this.call = call
    val contentType = call.getString("contentType")
    val mediaType = call.getString("mediaType")
    val contentTitle = call.getString("title")
    Log.d("UgcComposer", "contentType = $contentType, mediaType = $mediaType, contentTitle = $contentTitle")


    // getInt yields null when the option is absent, so the default is 30 seconds. It is converted
    // to Long for setMaximumVideoLength.
    maximumDuration = (call.getInt("maximumDuration") ?: 30).toLong()

    println("Maximum duration is $maximumDuration")

    // A null here (option absent) makes createPeSdkSettingsList use the preset crop list instead
    // of a single forced ratio.
    this.ratio = call.getFloat("ratio")
    Log.d("UgcComposer", "openWizard:ratio = $ratio");
    val intent = Intent(activity, UgcComposerActivity::class.java).apply {
      // Assigning flags replaces any existing flags with only the read-URI grant.
      flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
      putExtra("contentType", contentType)
      // Callers send "image", but the activity is handed "photo". Any other value, including null,
      // passes through unchanged.
      putExtra("mediaType", if (mediaType == "image") "photo" else mediaType)
      putExtra("contentTitle", contentTitle)
    }
    // Launch the composer
    try {
      // When no activity matches the intent, the exception is caught and only logged, and the call
      // stays pending.
      openFileResult.launch(intent)
    } catch (e: ActivityNotFoundException) {
      println("No Gallery app installed")
    }

    return "success"
  }

  private fun openEditor(inputSource: Uri?, mediaType: MediaType) {
    Log.d("OVR", "input source: $inputSource")
    // The asset root listing is used only for logging.
    val assets = activity.applicationContext.assets.list("/")
    assets?.let {
      for (asset in assets) {
        Log.d("OVR", "list: $asset")
      }
    }
    when (mediaType) {
      MediaType.Photo -> {
        val settingsList = createPeSdkSettingsList()
        // Set input image
        settingsList.getSettingsModel(LoadSettings::class.java).source = inputSource
        photoEditorResult.launch(settingsList)
        settingsList.release()
      }
      MediaType.Video -> {
        val settingsList = createVeSdkSettingsList()

        // Set input source
        settingsList.getSettingsModel(LoadSettings::class.java).source = inputSource
        // The maximum comes from openWizard. With the 5-second minimum set in
        // createVeSdkSettingsList, a call with maximumDuration 30 allows clips of 5 to 30 seconds.
        settingsList.getSettingsModel(TrimSettings::class.java).setMaximumVideoLength(maximumDuration, TimeUnit.SECONDS)
        videoEditorResult.launch(settingsList)
        settingsList.release()
      }
    }
  }
}
