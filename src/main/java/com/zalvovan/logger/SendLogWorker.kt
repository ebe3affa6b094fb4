/*
 * Background job that uploads saved log files and removes them. uploadPendingLogs reads endpoint,
 * credentials and retention from the input data Logger set, keeps up to ten decryptable entries
 * inside the retention window, deletes the others it examined, and posts the kept ones in one
 * HTTPS request. Only after the response body is read does it record the send time and delete the
 * sent files.
 */
package com.zalvovan.logger

import android.content.Context
import android.util.Log
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import q3.LogKeys
import q3.NetworkResult
import q3.SdkManager
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class SendLogWorker(
    private val appContext: Context,
    private val params: WorkerParameters
) : Worker(
    appContext,
    params
) {

    private var connection: HttpURLConnection? = null

    private fun uploadPendingLogs(parameters: WorkerParameters) {
        // Missing URL or credentials end the run before any file is read or deleted.
        val api = parameters.inputData.getString(LogKeys.urlKey()) ?: return
        val authenticate = parameters.inputData.getString(LogKeys.authenticateKey()) ?: return
        val retention = parameters.inputData.getInt(LogKeys.retentionKey(), Logger.config.retentionPeriod)
        val dir = File(appContext.filesDir, "_monitoringLog")
        if (!dir.exists()) {
            return
        }

        val logs = arrayListOf<String>()
        val sent = arrayListOf<File>()
        val now = System.currentTimeMillis()
        // Entries older than this bound, or stamped in the future, are deleted instead of sent.
        val expires = NetworkResult.startTime(appContext, System.currentTimeMillis(), -retention)

        // at most 10 files are sent per run; every processed file is deleted, sent ones after upload
        dir.listFiles().sorted().forEach { file ->
            if (logs.size >= 10) {
                // Returning from the lambda also skips the delete below, so files after the first
                // ten stay on disk for a later run.
                return@forEach
            }
            try {
                val decrypted = SdkManager.decrypt(file.readText())
                if (decrypted != null && decrypted.isNotEmpty()) {
                    val timestamp = JSONObject(decrypted).getLong(LogKeys.timestampKey())
                    if (expires <= timestamp && now > timestamp) {
                        // Line breaks are flattened and record separators become a literal \n, so
                        // each entry stays on one line of the ndjson body.
                        val message = decrypted.replace("\n", " ").replace("\r", "").replace(LogKeys.recordSeparator(), "\\n")
                        logs.add(message)
                        sent.add(file)
                    } else {
                        print("NML expired. delete it.")
                    }
                } else {
                    print("NML expired. delete it.")
                }
            } catch (e: Exception) {
            }
            // Files queued for sending are deleted only after the response body has been read.
            if (file !in sent) file.delete()
        }

        if (logs.size < 1) {
            return
        }

        connection?.disconnect()
        val url = URL(api)
        // The cast requires an https URL.
        connection = (url.openConnection() as HttpsURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Authorization", authenticate)
            setRequestProperty("Content-Type", "application/ndjson")
            doOutput = true
            doInput = true
        }
        OutputStreamWriter(connection!!.outputStream).run {
            val message = logs.joinToString("\n")
            write(message)
            flush()
            close()
        }
        connection!!.outputStream.flush()
        connection!!.outputStream.close()
        println("URL : $api")
        println("Response Code : ${connection!!.responseCode}")
        // If reading the response throws, as HttpURLConnection does for error statuses, no send
        // time is recorded and the sent files stay for the next run.
        BufferedReader(InputStreamReader(connection!!.inputStream)).use {
            val response = StringBuffer()
            do {
                val line = it.readLine()
                if (line != null) {
                    response.append(line)
                } else {
                    break
                }
            } while (true)
            it.close()
            println("Response : $response")
            val sentTime = System.currentTimeMillis()
            appContext
                .getSharedPreferences(LogKeys.prefsName(), Context.MODE_PRIVATE)
                .edit()
                .putLong(LogKeys.lastSendKey(), sentTime)
                .apply()
            Logger.lastSendTime = sentTime
            sent.forEach { it.delete() }
        }
    }

    /**
     * Returns success whenever uploadPendingLogs returns, even when nothing was sent; the finally
     * closes a connection left open by an exception.
     */
    override fun doWork(): ListenableWorker.Result {
        Log.d("#####", "worker execute ! : $params")
        try {
            uploadPendingLogs(params)
        } finally {
            connection?.disconnect()
        }
        return ListenableWorker.Result.success()
    }
}
