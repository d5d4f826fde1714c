/*
 * Turns scheme-prefixed strings into loadable locations and decodes images from them, alongside
 * small helpers for file names, random values and a cache folder. loadBitmap first passes its
 * input through resolveUri, then opens the result as a local file or as a URL and decodes it,
 * returning null on any failure.
 */
package com.torneza

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.util.regex.Pattern
import kotlin.random.Random

class BitmapLoader {
    fun resolveUri(content: String?): String? {
        if (content != null) {
            val uriHttp: Pattern = Pattern.compile("^https?:\\/\\/", Pattern.CASE_INSENSITIVE)
            val uriAssets: Pattern = Pattern.compile("^(asset:\\/\\/)(.*)", Pattern.CASE_INSENSITIVE)
            val uriFile: Pattern = Pattern.compile("^(file:\\/\\/)(.*)", Pattern.CASE_INSENSITIVE)
            val uriResource: Pattern =
                Pattern.compile("^(resource:\\/\\/)(.*)", Pattern.CASE_INSENSITIVE)
            if (uriHttp.matcher(content).find()) {
                return content
            } else if (uriAssets.matcher(content).find()) {
                return uriAssets.matcher(content).replaceAll("$2")
            } else if (uriFile.matcher(content).find()) {
                return uriFile.matcher(content).replaceAll("/$2")
            } else if (uriResource.matcher(content).find()) {
                return uriResource.matcher(content).replaceAll("$2")
            }
        }
        return null
    }

    fun getFileName(uri: String): String {
        val fileName = uri.substring(uri.lastIndexOf("/") + 1)
        return if (fileName.contains("?pid=")) {
            fileName.replaceRange(fileName.lastIndexOf("?pid="), fileName.length, "")
        } else fileName
    }

    fun randomInt(until: Int): Int {
        return Random.nextInt(until)
    }

    fun randomString(length: Int): String {
        val chars = ('A'..'Z') + ('a'..'z') + ('0'..'9')
        // A length of zero or less gives an empty range and so an empty string.
        return (1..length).map { chars.random() }.joinToString("")
    }

    fun loadBitmap(bitmapUri: String): Bitmap? {
        val bitmapUri = this.resolveUri(bitmapUri) ?: return null

        if (this.isBlank(bitmapUri)) {
            return null
        }

        var bitmap: Bitmap? = null

        var input: BufferedInputStream? = null
        var inputStream: InputStream? = null
        // The connection and decoding block the calling thread; any parse, I/O or decode exception
        // is caught and printed, which leaves bitmap null.
        try {
            // A file uri resolves to a bare path, which URL cannot parse.
            val url = if (File(bitmapUri).isAbsolute) File(bitmapUri).toURI().toURL() else URL(bitmapUri)
            val urlConnection = url.openConnection()
            urlConnection.connect()

            inputStream = urlConnection.getInputStream()
            input = BufferedInputStream(inputStream, 8192)
            bitmap = BitmapFactory.decodeStream(input)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                input?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            try {
                inputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        return bitmap
    }

    fun isBlank(uri: String?): Boolean {
        // Trimming removes every char up to and including space, so a string of only control
        // characters also counts as blank.
        return uri == null || uri.trim { it <= ' ' }.isEmpty()
    }

    fun getCacheFolder(context: Context): String {
        // The trailing slash lets callers append a file name directly, and mkdirs also creates any
        // missing parent folders.
        val folder = context.cacheDir.path + "/TorneZa/"
        if (!File(folder).exists()) {
            File(folder).mkdirs()
        }
        return folder
    }
}
