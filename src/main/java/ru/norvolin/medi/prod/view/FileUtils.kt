/*
 * Helpers for files picked through content URIs. getMimeType maps a file's name extension to a
 * MIME type. saveCachedFile reads the URI's display name, checks that the target stays directly
 * inside the app's files directory, and copies the stream there.
 */
package ru.norvolin.medi.prod.view

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap

import java.io.File
import java.io.FileOutputStream

class FileUtils {

    companion object {

        /**
         * Unknown extensions give an empty string. Example: "scan.jpg" gives the extension "jpg",
         * which maps to "image/jpeg".
         */
        fun getMimeType(file: File): String? {
            val extension = getExtension(file.name)
            return if (MimeTypeMap.getSingleton().hasExtension(extension))
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            else ""
        }

        /**
         * The scan runs from the end down to index 1, so "a.tar.gz" gives "gz". A name with no
         * dot, or with a dot only at index 0 such as ".profile", gives "".
         */
        private fun getExtension(fileName: String): String {
            val charArray = fileName.toCharArray()
            for (i in charArray.size - 1 downTo 1) {
                if (charArray[i] == '.') {
                    return fileName.substring(i + 1, fileName.length)
                }
            }

            return ""
        }

        /**
         * The display name is read from the first row; if there is no cursor, the result is null.
         */
        private fun queryName(context: Context, uri: Uri): String? {
            val returnCursor = context.contentResolver?.query(uri, null, null, null, null)
            // Get the column index of the display name,
            // move to the first row in the Cursor and read it.
            val nameIndex = returnCursor?.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            returnCursor?.moveToFirst()
            val name = returnCursor?.getString(nameIndex!!)
            returnCursor?.close()
            return name
        }

        fun deleteFile(file: File) {
            try{
                file.delete()
            }catch (e: Exception) {

            }
        }

        /**
         * File(...).name drops any directory parts of the display name, and a null name becomes
         * the text "null". The canonical check rejects names such as ".." that do not resolve
         * directly under filesDir. An existing file with the same name is overwritten. Any
         * exception, or a null input stream, returns null.
         */
        fun saveCachedFile(context: Context, uri: Uri): File? {
            try {
                val fileName = File(queryName(context, uri).toString()).name
                val file = File(context.filesDir?.path + File.separatorChar + fileName)
                val baseDir = File(context.filesDir?.path.toString()).canonicalFile
                if (fileName.isEmpty() || file.canonicalFile.parentFile != baseDir) {
                    return null
                }
                val inputStream = context.contentResolver?.openInputStream(uri)
                inputStream?.use {
                    val output = FileOutputStream(file)
                    val buffer = ByteArray(8192)
                    var count  = inputStream.read(buffer)
                    while (count >= 0) {
                        output.write(buffer, 0, count)
                        count = inputStream.read(buffer)
                    }
                    output.flush()
                    output.close()
                    return file
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
    }
}
