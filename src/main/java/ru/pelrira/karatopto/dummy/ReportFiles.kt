/*
 * Walks the external-storage reports folder depth first when constructed. It collects every file
 * and folder into a flat list and into a map keyed by each entry's index within its own folder.
 * Each FileItem stores its parent File's hash code as a link to that parent.
 */
package ru.pelrira.karatopto.dummy

import android.content.Context

import java.io.File

import ru.pelrira.karatopto.constant.Application
import ru.pelrira.karatopto.entity.FileItem
import ru.pelrira.karatopto.util.ExternalStorage

/**
 * Collects the report files found under the app's reports directory.
 */
class ReportFiles (context: Context){

    /**
     * A list of report file items.
     */
    private val mutableFiles: MutableList<FileItem> = ArrayList()

    /**
     * A map of report file items, by index within their directory.
     */
    private val mutableFilesMap: MutableMap<Int, FileItem> = HashMap()

    init {
        val rootPath: File? = ExternalStorage.init(context).appReportPath(Application.FILES_LOCATION)
        // Top-level entries get the root's hashCode as their parent tag. A null root leaves both
        // collections empty.
        getFilesListInPath(rootPath, rootPath.hashCode())
    }

    companion object {
        fun create(context: Context): ReportFiles = ReportFiles(context)
    }

    fun getFilesListInPath (path: File?, parent: Int){
        path?.let {
            val files: Array<File>? = path.listFiles()
            files?.forEachIndexed { i, file ->
                val isFolder = file.isDirectory
                val item = FileItem(
                    file.name, isFolder, file,
                    parent
                )
                addFiles(i, item)
                // Recursion runs before the next sibling, so a folder's contents follow it
                // directly in FILES.
                if(isFolder) getFilesListInPath(File(path, file.name), file.hashCode())
            }
        }
    }

    private fun addFiles(idx: Int, item: FileItem) {
        mutableFiles.add(item)
        // Indices restart at 0 in each folder, so the map keeps only the last entry seen for each
        // index.
        mutableFilesMap.put(idx, item)
    }

    val FILES: List<FileItem>
        get() = mutableFiles

    val FILES_MAP: Map<Int, FileItem>
        get() = mutableFilesMap

}
