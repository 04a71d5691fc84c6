/*
 * Deletes a file when run and reports its path to Exporter only if the deletion succeeded. Any
 * throwable raised along the way is caught and ignored.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.masteraccess.Exporter
import io.reactivex.functions.Action
import java.io.File

internal class TempFileDeleteAction(private val file: File) : Action {
    override fun run() {
        try {
            val path = this.file.absolutePath

            if (this.file.delete()) {
                Exporter.notifyFileDeleted(path)
            }
        } catch (ignored: Throwable) { }
    }
}
