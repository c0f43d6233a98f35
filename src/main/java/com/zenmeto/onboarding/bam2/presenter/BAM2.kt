/*
 * Reports screen starts, screen finishes and events to the BAM endpoint, one fire-and-forget POST
 * per report. getInstance makes or updates a single shared instance, and initialize sets the uid
 * that every later report carries. Each start, finish or addEvent builds a JSON body on the
 * caller's thread and posts it on a new thread. Nothing is sent while OBConfig.bamEnabled is
 * false, and failures are only logged.
 */
package com.zenmeto.onboarding.bam2.presenter

import android.content.Context
import android.os.Build
import com.zenmeto.doblogger.library.entities.DataConexion
import com.zenmeto.doblogger.library.entities.UrlConnUtil
import com.zenmeto.onboarding.OBConfig
import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.bam2.entity.ObDeviceProperties
import com.zenmeto.onboarding.bam2.entity.enums.ObBamComponent
import com.zenmeto.onboarding.bam2.entity.enums.ObBamLevel
import com.zenmeto.onboarding.bam2.entity.enums.ObEventType
import com.zenmeto.onboarding.bam2.entity.enums.ObEvents
import com.zenmeto.onboarding.bam2.entity.enums.ObScreen
import com.zenmeto.onboarding.bam2.interactor.BAMDataConexion
import org.json.JSONObject
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Business-activity monitoring: while OBConfig.bamEnabled, each screen start and finish and each
 * event is posted, off the main thread, to the BAM endpoint of the connection.
 */
class BAM2 private constructor(private var conexion: BAMDataConexion) {

    /**
     * Empty until initialize is called, and sent as an empty uid until then.
     */
    private var uid: String = ""

    companion object {
        private const val TAG = "BAM2"
        private var instance: BAM2? = null

        @Synchronized
        fun getInstance(context: Context, conexion: BAMDataConexion): BAM2 {
            // An existing instance keeps its uid but takes the new conexion, so later reports go
            // to the latest connection.
            val bam = instance ?: BAM2(conexion)
            bam.conexion = conexion
            instance = bam
            return bam
        }
    }

    fun initialize(uid: String) {
        this.uid = uid
    }

    fun start(screen: ObScreen) = send("SCREEN_START", screen.code(), screen.type(), screen.description(), false)

    fun finish(screen: ObScreen) = send("SCREEN_FINISH", screen.code(), screen.type(), screen.description(), false)

    fun addEvent(event: ObEvents) = send("EVENT", event.code(), event.type(), event.description(), false)

    /**
     * A null description falls back to the event's own.
     */
    fun addEvent(event: ObEvents, description: String?) =
        send("EVENT", event.code(), event.type(), description ?: event.description(), false)

    /** [isError] reports the event at the ERROR level. */
    fun addEvent(event: ObEvents, text: String, isError: Boolean) = send("EVENT", event.code(), event.type(), text, isError)

    private fun send(action: String, code: Int, type: String, description: String, isError: Boolean) {
        // Checked first on the calling thread, so when BAM is off no body, device data or thread
        // is created.
        if (!OBConfig.bamEnabled) return
        val device = ObDeviceProperties().apply {
            brand = Build.BRAND
            model = Build.MODEL
            osVersion = Build.VERSION.RELEASE
        }
        // A new formatter is made per call because a SimpleDateFormat must not be used from
        // several threads at once; the UTC zone is what makes the literal Z suffix correct.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val body = JSONObject()
            .put("uid", uid)
            .put("userId", ObCore.userId)
            .put("clientId", conexion.clientId)
            .put("component", ObBamComponent.SDK.type())
            .put("level", (if (isError) ObBamLevel.ERROR else ObBamLevel.TRACE).type())
            .put("eventType", ObEventType.USER.type())
            .put("action", action)
            .put("code", code)
            .put("type", type)
            .put("description", description)
            .put("device", device.toJSON())
            .put("timestamp", format.format(Date()))
            .toString()
        // Connection values are copied before the thread starts, so a later getInstance that swaps
        // conexion cannot change an event already built.
        val url = conexion.basePath
        val bearer = conexion.bearer
        // Maps by constant name, so the two Environment enums must share names; if one is missing,
        // valueOf throws here, on the caller's thread.
        val environment = DataConexion.Environment.valueOf(conexion.enviroment.name)
        Thread {
            try {
                // Posts to basePath itself, with no path appended.
                val conn = UrlConnUtil.getConn(url, UrlConnUtil.POST, 45000, environment)
                try {
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.setRequestProperty("Authorization", "Bearer $bearer")
                    conn.outputStream.use { it.write(body.toByteArray(StandardCharsets.UTF_8)) }
                    // A refused event is only logged as a warning and is never retried.
                    if (conn.responseCode != 200) {
                        ObCore.dobLog?.warning(TAG, "BAM event refused: HTTP ${conn.responseCode}")
                    }
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                ObCore.dobLog?.warning(TAG, "BAM event not sent: $e")
            }
        }.start()
    }
}
