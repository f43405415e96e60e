/*
 * Reads, writes and deletes one cache file, kept under the app's private data directory with the
 * name AppConfig.adDataFileName. I/O failures are printed and swallowed rather than thrown.
 */
package app.util

import android.content.Context
import app.util.AppConfig.adDataFileName
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.IOException
import java.io.Writer

fun deleteCacheFile(context: Context) {
    val file = File(context.applicationInfo.dataDir + "/" + adDataFileName)
    if (file.exists()) {
        file.delete()
    }
}

fun readCacheFile(context: Context): String {
    return try {
        val file = File(context.applicationInfo.dataDir + "/" + adDataFileName)
        val stream = FileInputStream(file)
        // The whole file is read into a buffer sized by available().
        val size = stream.available()
        val buffer = ByteArray(size)
        stream.read(buffer)
        stream.close()
        String(buffer, Charsets.UTF_8)
    } catch (e: IOException) {
        e.printStackTrace()
        ""
    }
}

fun writeCacheFile(context: Context, json: String) {
    try {
        // FileWriter truncates an existing file, so each call replaces the entire cached content.
        // use closes the writer whether or not the write succeeds.
        val writer: Writer = FileWriter(context.applicationInfo.dataDir +
                "/" + adDataFileName)
        writer.use {
            it.write(json)
            it.flush()
        }
    } catch (e: IOException) {
        e.printStackTrace()
    }
}
