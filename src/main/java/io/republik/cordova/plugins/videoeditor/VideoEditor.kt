/*
 * Drives a three-step flow for one plugin call: record in VideoCaptureActivity, edit in the PESDK
 * video editor, then choose a cover in VideoCoverPicker. openWizard stores the call and the
 * duration limit, each launcher's callback starts the next step, and the cover picker's callback
 * resolves the call. The three launchers are registered while the object is built, which AndroidX
 * requires to happen before the activity is started. The pending call, the exported URI and the
 * limit are shared fields, so a second openWizard before the first ends replaces the call that
 * later callbacks answer.
 */
package io.republik.cordova.plugins.videoeditor

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

import io.republik.cordova.plugins.capture.video.VideoCaptureActivity
import io.republik.cordova.plugins.videocoverpicker.VideoCoverPicker

import java.util.concurrent.TimeUnit

import ly.img.android.pesdk.VideoEditorSettingsList
import ly.img.android.pesdk.assets.filter.basic.FilterPackBasic
import ly.img.android.pesdk.assets.frame.basic.FramePackBasic
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.activity.VideoEditorActivityResultContract
import ly.img.android.pesdk.ui.model.state.UiConfigAspect
import ly.img.android.pesdk.ui.model.state.UiConfigFilter
import ly.img.android.pesdk.ui.model.state.UiConfigFrame
import ly.img.android.pesdk.ui.panels.item.CropAspectItem

class VideoEditor(private val activity: AppCompatActivity) {
    /**
     * Set only by openWizard; any callback that fires before it has run fails on this
     * uninitialized lateinit.
     */
    private lateinit var call: PluginCall
    /**
     * Editor export output, kept so the cover picker's callback can return it as the path and look
     * up its MIME type.
     */
    private var videoUri: Uri? = null
    /**
     * In seconds; openEditor passes it to the trim settings as the maximum video length.
     */
    private var maximumDuration: Long = 10;
    private var videoEditorResult: ActivityResultLauncher<SettingsList> =
        activity.registerForActivityResult(VideoEditorActivityResultContract()) { result ->
            when (result.resultStatus) {
                // Export succeeded: keep the output and open the cover picker on it; the call
                // stays pending until that picker returns.
                EditorSDKResult.Status.EXPORT_DONE -> {
                    println("Result saved at ${result.resultUri}")
                    videoUri = result.resultUri

                    val intent = Intent(activity, VideoCoverPicker::class.java)
                    intent.putExtra("videoUrl", result.resultUri.toString())
                    openThumbnailSelectorResult.launch(intent)
                }
                EditorSDKResult.Status.CANCELED -> {
                    println("Editor cancelled")
                    call.reject("Editor cancelled")
                }
                else -> {
                    println("something wrong!")
                    // Any status other than export done or cancel rejects, with the status in the
                    // message.
                    call.reject("Editor failed: ${result.resultStatus}")
                }
            }
        }
    private var openVideoResult: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                println("openFileResult ${result.data}")
                // The recorded video's URI comes back as the result intent's data; it may be null
                // and is passed to the editor as is.
                val uri = result.data?.data
                Log.d("OVR", "recorded video $uri")
                openEditor(uri)
            } else if (result.resultCode == Activity.RESULT_CANCELED) {
                // Handle cancel
                println("User cancelled selection")
                call.reject("User cancelled selection")
            }
        }

    private var openThumbnailSelectorResult: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Bundle getters give 0 for a missing key; if the result has no extras these are
                // null and go into the reply as null.
                val thumbnailOffset = result.data?.extras?.getInt("thumbnailOffset")
                val duration = result.data?.extras?.getInt("duration")
                val ratio = result.data?.extras?.getFloat("ratio")

                val returnObject = JSObject()
                var mimeType = "video/mp4"
                videoUri?.let {
                    // Falls back to video/mp4 when the resolver returns null; if no URI was
                    // stored, the initial video/mp4 is kept.
                    mimeType = activity.applicationContext.contentResolver.getType(it) ?: "video/mp4"
                }
                Log.d("VIDEO", "recorded video mime type $mimeType")
                returnObject.put("path", videoUri)
                returnObject.put("mimeType", mimeType)
                returnObject.put("platform", "android")
                returnObject.put("thumbnailOffset", thumbnailOffset)
                // The picker's result data URI is returned as the cover image path.
                returnObject.put("thumbnailPath", result.data?.data)
                returnObject.put("duration", duration)
                returnObject.put("ratio", ratio)
                this.call.resolve(returnObject)
            } else {
                Log.d("VIDEO", "NOT OK")
                // Any result code other than OK, including cancel, rejects the call.
                this.call.reject("No cover selected")
            }
        }


    /**
     * Builds the editor settings with four custom crop ratios; the aspect list and force crop
     * refer to them by ID, so renaming one means changing every use.
     */
    private fun createVeSdkSettingsList(): VideoEditorSettingsList {
        val settingsList = VideoEditorSettingsList(false)
        // clear() drops the aspects already in the map, so only these four exist.
        settingsList.config.getAssetMap(CropAspectAsset::class.java).clear().add(
            CropAspectAsset("my_crop_16_9", 16, 9, false),
            CropAspectAsset("my_crop_9_16", 9, 16, false),
            CropAspectAsset("my_crop_3_4", 3, 4, false),
            CropAspectAsset("my_crop_4_3", 4, 3, false)
        )
        settingsList
            .configure<UiConfigFilter> {
                it.setFilterList(FilterPackBasic.getFilterPack())
            }
            .configure<UiConfigAspect> {
                it.setAspectList(
                    CropAspectItem("my_crop_9_16"),
                    CropAspectItem("my_crop_16_9"),
                    CropAspectItem("my_crop_3_4"),
                    CropAspectItem("my_crop_4_3"),
                )
            }
            .configure<TransformSettings> {
                // Forces a crop using the 9:16 and 16:9 IDs; the block below keeps the crop tool
                // always shown.
                it.setForceCrop("my_crop_9_16", "my_crop_16_9")
            }
            .configure<UiConfigAspect> {
                it.forceCropMode = UiConfigAspect.ForceCrop.SHOW_TOOL_ALWAYS
            }.configure<UiConfigFrame> {
                it.setFrameList(FramePackBasic.getFramePack())
            }
            .configure<TrimSettings> {
                // Clips must be at least 5 seconds; the maximum is set per call in openEditor, so
                // with the default 10 a kept clip is 5 to 10 seconds, and trimming is forced only
                // if needed.
                it.setMinimumVideoLength(5, TimeUnit.SECONDS)
                it.forceTrimMode = TrimSettings.ForceTrim.IF_NEEDED
            }.configure<VideoEditorSaveSettings> {
                // Exports go to the gallery under Movies, named from the given pattern.
                it.setOutputToGallery("Movies", "video_<yyMMddHHmmss>")
            }
        return settingsList
    }

    fun openWizard(call: PluginCall): String {
        this.call = call
        // Defaults to 10 when the call has no maximumDuration; stored as seconds for openEditor.
        val maximumDuration = call.getInt("maximumDuration", 10)
        this.maximumDuration = maximumDuration!!.toLong()
        println("Maximum duration is $maximumDuration")
        val intent = Intent(activity, VideoCaptureActivity::class.java)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // If no activity handles the intent, the error is only logged and the call stays pending.
        try {
            openVideoResult.launch(intent);
        } catch (e: ActivityNotFoundException) {
            println("No Gallery app installed")
        }
        // Returns at once; the outcome reaches JavaScript later through the stored call.
        return "success";
    }

    /* Starts PESDK for a chosen video */
    private fun openEditor(inputSource: Uri?) {
        Log.d("OVR", "input source: $inputSource")

        // Lists the asset root for logging only; nothing here changes the editor settings.
        val assets = activity.applicationContext.assets.list("/")
        assets?.forEach { asset ->
            Log.d("OVR", "list: $asset")
        }

        // SET VESDK SETTINGS
        val settingsList = createVeSdkSettingsList()
        // Set input video as source
        settingsList.getSettingsModel(LoadSettings::class.java).source =
            inputSource

        // Set after the list is built so each call's limit applies; for example, maximumDuration
        // 30 caps the edited clip at 30 seconds.
        settingsList.getSettingsModel(TrimSettings::class.java).setMaximumVideoLength(
            maximumDuration,
            TimeUnit.SECONDS
        )

        // The editor's outcome arrives in videoEditorResult's callback.
        videoEditorResult.launch(settingsList)
        settingsList.release()
    }
}
