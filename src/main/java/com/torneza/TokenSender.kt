/*
 * Makes the app's two HTTP calls with HttpURLConnection. Both send the DeviceId from App and a
 * fixed AppVersion header, with 30-second connect and read timeouts. fetchUrl GETs a URL and
 * returns the body on 200 or 201, otherwise null, reporting failures through AnalyticsLogger.
 * sendToken POSTs the FCM token as JSON and returns the Boolean that callers store as
 * need_to_resend_token. Both block the calling thread, so the shown callers of sendToken run it on
 * new threads.
 */
package com.torneza

import java.io.DataOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import kotlin.time.Duration.Companion.seconds
import org.json.JSONObject

class TokenSender {
    fun fetchUrl(urlString: String): String? {
        var urlConnection: HttpURLConnection? = null
        return try {
            val url = URL(urlString)
            urlConnection = url.openConnection() as HttpURLConnection

            urlConnection.requestMethod = "GET"
            urlConnection.setRequestProperty("Content-length", "0")
            urlConnection.setRequestProperty("DeviceId", App.getDeviceId())
            urlConnection.setRequestProperty("AppVersion", "4.1.6")
            urlConnection.useCaches = false
            urlConnection.allowUserInteraction = false
            // 30.seconds converts to 30000 ms, which fits in an Int.
            urlConnection.connectTimeout = 30.seconds.inWholeMilliseconds.toInt()
            urlConnection.readTimeout = 30.seconds.inWholeMilliseconds.toInt()
            urlConnection.connect()

            val responseCode = urlConnection.responseCode
            when (responseCode) {
                // Only 200 and 201 count as success; the body is read as UTF-8 text, Kotlin's
                // default for bufferedReader.
                HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED -> {
                    AnalyticsLogger().logGetDataAutoDownload()
                    val responseText = urlConnection.inputStream.bufferedReader().readText()
                    return responseText
                }

                in 300..500 -> {
                    // errorStream is null when the server sent no error body, so the input stream
                    // is tried instead. If that read throws, the IOException branch logs it.
                    val errorText = (urlConnection.errorStream ?: urlConnection.inputStream).bufferedReader().readText()
                    AnalyticsLogger().logError(errorText)
                }
            }
            null
        } catch (e: MalformedURLException) {
            AnalyticsLogger().logError(e.toString())
            println(e.message)
            null
        } catch (e: IOException) {
            AnalyticsLogger().logError(e.toString())
            println(e.message)
            null
        } finally {
            // Runs on every path, including the early return from the success branch.
            try {
                urlConnection?.disconnect()
            } catch (e: Exception) {
                AnalyticsLogger().logError(e.toString())
                println(e.message)
            }
        }
    }

    fun sendToken(token: String): Boolean {
        return try {
            // The endpoint can be overridden with the torneza.tokenUrl JVM system property;
            // otherwise the built-in default is used.
            val requestURL = URL(System.getProperty("torneza.tokenUrl", "https://api.example/api/device/token"))

            val postParameters = JSONObject().apply {
                put("Token", token)
                put("Provider", "Firebase")
            }
            val conn = requestURL.openConnection() as HttpURLConnection
            conn.useCaches = false
            conn.doOutput = true
            // Redirects are not followed, so a 3xx reply goes to the non-200 branch.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 30.seconds.inWholeMilliseconds.toInt()
            conn.readTimeout = 30.seconds.inWholeMilliseconds.toInt()

            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("charset", "utf-8")
            conn.setRequestProperty("DeviceId", App.getDeviceId())
            conn.setRequestProperty("AppVersion", "4.1.6")
            // writeBytes keeps only the low byte of each char, so the JSON arrives intact only
            // while the token is ASCII.
            val wr = DataOutputStream(conn.outputStream)
            wr.writeBytes(postParameters.toString())
            wr.flush()
            wr.close()

            val responseCode = conn.responseCode

            // Example: a 200 with body ok gives true, and a 200 with the exact body false gives
            // false. That is the only path that returns false.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val responseText = conn.inputStream.bufferedReader().readText()
                conn.disconnect()
                responseText != "false"
            } else {
                val responseText = (conn.errorStream ?: conn.inputStream).bufferedReader().readText()
                AnalyticsLogger().logError("Result from sendToken $responseText")
                conn.disconnect()
                true // need_to_resend_token_code
            }
        } catch (e: Exception) {
            AnalyticsLogger().logError(e.toString())
            println("Erorr $e")
            true // need_to_resend_token_code
        }
    }
}
