/*
 * Reads text from app assets or from files, resolves drawable ids by name, and copies or deletes
 * files and folder trees. The read helpers return an empty string on failure. The copy entry point
 * turns an IOException into false, while copyFileOrFolder passes it on to its caller.
 */
package co.oblatia.android.utils

import android.content.Context

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

import timber.log.Timber

object FileUtils {
    fun getJsonDataFromAsset(context: Context, fileName: String): String {
        val jsonString: String

        try {

            // use closes the reader even when reading fails. The whole asset is read into memory
            // as one string.
            jsonString = context.assets.open(fileName).bufferedReader().use { it.readText() }
        } catch (ioException: IOException) {
            ioException.printStackTrace()
            return ""
        }
        return jsonString
    }

    fun getStringFromFile(filePath: String?): String {
        if (filePath.isNullOrEmpty()) {
            return ""
        }

        return try {
            // Any exception, including a missing file, gives an empty string, the same as a null
            // or empty path.
            File(filePath).readText()
        } catch (e: Exception) {
            ""
        }
    }

    fun getDrawableImageResourceId(context: Context, itemName: String?): Int {
        if (itemName.isNullOrEmpty()) {
            return 0
        }

        // getIdentifier also returns 0 when no drawable has that name, so callers cannot tell that
        // case from an empty name.
        return context.resources.getIdentifier(itemName, "drawable", context.packageName)
    }

    fun copyFileFromTempToActualPath(oldLocation: String?, newLocation: String?): Boolean {
        if (oldLocation.isNullOrEmpty() || newLocation.isNullOrEmpty()) {
            return false
        }

        return try {
            copyFileOrFolder(File(oldLocation), File(newLocation))
            true
        } catch (e: IOException) {
            Timber.e(e, "copyFileFromTempToDestination Failed")
            e.printStackTrace()
            false
        }
    }

    fun deleteFile(oldLocation: String?): Boolean {
        if (oldLocation.isNullOrEmpty()) {
            return false
        }

        val targetLocation = File(oldLocation)
        return if (targetLocation.exists()) {
            // Returns the result of delete, which is false when deletion fails, such as for a
            // folder that is not empty.
            targetLocation.delete()

        } else {
            false
        }
    }

    @Throws(IOException::class)
    fun copyFileOrFolder(source: File, dest: File) {
        // A folder is copied recursively. For a single file, the parent folders are created first
        // because FileOutputStream does not create them.
        if (source.isDirectory) {
            copyFolder(source, dest)
        } else {
            ensureParentFolder(dest)
            copyFile(source, dest)
        }
    }

    private fun ensureParentFolder(targetLocation: File) {
        val parent = targetLocation.parentFile
        if (parent != null) {
            if (!parent.exists())
                parent.mkdirs()
        }
    }

    @Throws(IOException::class)
    private fun copyFile(oldLocation: File, targetLocation: File) {
        if (!oldLocation.exists()) {
            throw IOException("Old location does not exist when transferring "
                    + oldLocation.path + " to " + targetLocation.path)
        }

        try {
            val size = 1024
            // Passing false makes the stream overwrite an existing target. The copy moves data in
            // 1024-byte chunks until read returns -1, so a 2500-byte file is written as 1024, 1024
            // and 452 bytes.
            BufferedInputStream(FileInputStream(oldLocation)).use { `in` ->
                BufferedOutputStream(FileOutputStream(targetLocation, false)).use { out ->
                    try {
                        // Transfer bytes from in to out
                        val buf = ByteArray(size)
                        var len: Int
                        while (`in`.read(buf, 0, buf.size).also { len = it } != -1) {
                            out.write(buf, 0, len)
                        }
                    } catch (e: IOException) {
                        // A read or write failure is reported as an IOException naming both paths.
                        throw IOException("IOException when transferring "
                                + oldLocation.path + " to " + targetLocation.path)
                    }
                }
            }
        } catch (e: IOException) {
            throw e
        }
    }

    /*
    *  Copy the folder
    *  params[source/destination]
    */
    @Throws(IOException::class)
    private fun copyFolder(oldLocation: File, targetLocation: File) {
        if (!targetLocation.exists()) {
            targetLocation.mkdirs()
        }

        // listFiles returns null when the source is not a folder or cannot be listed. In that case
        // only the empty target folder exists afterwards.
        val files = oldLocation.listFiles()
        if (files != null) {
            for (file in files) {
                // Each child keeps its name under the target path, and subfolders repeat the same
                // steps.
                val fileToCopy = File(targetLocation.absolutePath + File.separator
                        + file.name)
                if (file.isDirectory) {
                    copyFolder(file, fileToCopy)
                } else {
                    copyFile(file, fileToCopy)
                }
            }
        }
    }
}
