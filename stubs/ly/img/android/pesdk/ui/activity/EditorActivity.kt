// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.android.pesdk.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.widget.Button
import android.widget.LinearLayout
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The editor: an Export and a Cancel button. Export writes the source as configured (a photo
 * centre-cropped to the forced aspect, as jpeg; a video copied) into the public output folder and
 * answers with its uri; Cancel or back answers CANCELED.
 */
class EditorActivity : Activity() {
    private lateinit var settings: EditorSettings

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = intent.getSerializableExtra(EditorSettings.EXTRA) as EditorSettings
        setResult(RESULT_CANCELED)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(Button(context).apply { text = "Export"; setOnClickListener { export() } })
            addView(Button(context).apply { text = "Cancel"; setOnClickListener { finish() } })
        })
    }

    /**
     * Exports the source as it is, with no editing tools; the SDK's activity is a full editor.
     */
    private fun export() {
        val source = Uri.parse(settings.source ?: return finish())
        val name = settings.namePattern.replace(Regex("<([^>]+)>")) {
            SimpleDateFormat(it.groupValues[1], Locale.US).format(Date())
        }
        @Suppress("DEPRECATION")
        val folder = Environment.getExternalStoragePublicDirectory(settings.outputFolder).apply { mkdirs() }
        val output = File(folder, name + if (settings.video) ".mp4" else ".jpg")
        contentResolver.openInputStream(source)!!.use { input ->
            output.outputStream().use { out ->
                if (settings.video) {
                    // Copies the bytes unchanged and ignores the trim bounds; the SDK's editor
                    // encodes a new video on export.
                    input.copyTo(out)
                } else {
                    crop(BitmapFactory.decodeStream(input)).compress(Bitmap.CompressFormat.JPEG, 95, out)
                }
            }
        }
        setResult(RESULT_OK, Intent().setData(Uri.fromFile(output)))
        finish()
    }

    private fun crop(image: Bitmap): Bitmap {
        val aspect = if (image.height >= image.width) settings.portraitAspect else settings.landscapeAspect
        if (aspect <= 0f) return image
        var width = image.width
        var height = image.height
        if (width.toFloat() / height > aspect) width = Math.round(height * aspect) else height = Math.round(width / aspect)
        return Bitmap.createBitmap(image, (image.width - width) / 2, (image.height - height) / 2, width, height)
    }
}
