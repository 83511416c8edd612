/*
 * Makes the output files for the capture screens in a named subfolder of the app's private files
 * directory.
 */
package io.republik.cordova.plugins.utils

import android.content.Context
import java.io.File

/** Creates the files the capture screens write into, under the app's own storage. */
class FileManager(private val context: Context) {

    /**
     * Makes a new empty file with a unique name in [folder] and returns its path, for example
     * ".../files/photos/capture_123.jpeg". Throws IllegalArgumentException when no file can be made.
     */
    fun createFile(folder: String, extension: String): String {
        val directory = File(context.filesDir, folder)
        // An existing folder passes. Otherwise mkdirs has to create it, together with any missing
        // parents.
        require(directory.isDirectory || directory.mkdirs()) { "Cannot create folder $directory" }
        // createTempFile puts a random number between prefix and suffix and creates the file
        // empty, so a name already in the folder is never reused.
        return File.createTempFile("capture_", ".$extension", directory).path
    }
}
