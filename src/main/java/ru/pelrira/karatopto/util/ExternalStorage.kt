/*
 * Resolves the app-specific external folder for a named subdirectory, choosing the API by platform
 * level; the init factory only wraps the constructor.
 */
package ru.pelrira.karatopto.util

import android.content.Context
import android.os.Build
import android.os.Environment
import java.io.File
import ru.pelrira.karatopto.constant.Application

class ExternalStorage(private val context: Context) {
    companion object {
        fun init(context: Context): ExternalStorage {
            return ExternalStorage(context)
        }
    }
    /**
     * Joins the segments in order onto base; with no segments it returns File(base).
     */
    private fun buildPath(base: String, vararg segments: String): File {
        var resultFile: File = File(base)
        for (segment in segments) {
            resultFile = File(resultFile, segment)
        }
        return resultFile
    }

    fun appReportPath(dir: String): File? {
        val packageName = context.packageName

        // getExternalFilesDir may return null when storage is unavailable, and the method then
        // returns null.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            return context.getExternalFilesDir(null)?.absolutePath?.let {
                buildPath(
                    it,
                    dir
                )
            }
        }

        // Older versions build the same kind of path by hand from the external storage root, the
        // Application directory constants and the package name.
        val root = Environment.getExternalStorageDirectory().absolutePath

        return buildPath(root, Application.DIR_ANDROID, Application.DIR_DATA, packageName, Application.DIR_FILES, dir)
    }
}
