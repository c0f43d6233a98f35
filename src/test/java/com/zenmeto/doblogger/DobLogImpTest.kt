/*
 * Checks that DobLogImp sends each log line to the server for user-0001 when its first init flag
 * is true, and that nothing arrives when it is false.
 */
package com.zenmeto.doblogger

import com.zenmeto.doblogger.library.entities.DataConexion
import com.zenmeto.doblogger.library.entities.ErrorCode
import com.zenmeto.doblogger.library.entities.LogType
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DobLogImpTest {

    private lateinit var server: BackendServer
    private val conexion = DataConexion(DataConexion.Environment.DES, "user-0001", "test-bearer")

    @Before
    fun startServer() {
        server = BackendServer.start(443)
        server.reset()
    }

    @Test
    fun withSendingOnEachLineReachesTheLogServer() {
        // One count per log line, released by each success callback.
        val sent = CountDownLatch(2)
        val log = DobLogImp.init(true, false, conexion)
        log.listener = object : DobLog.DobLoggerListenner {
            override fun logSendedSuccessfull() = sent.countDown()
            override fun logSendedError(errorCode: ErrorCode?) = throw AssertionError("code ${errorCode?.code}")
        }
        log.error("Scanner", "no document")
        log.info("Scanner", "captured")
        assertEquals(true, sent.await(20, TimeUnit.SECONDS))

        // Sorted by message because the two sends can arrive in either order, which puts
        // "captured" before "no document".
        val lines = server.transaction("user-0001").logs().sortedBy { it.getString("message") }
        assertEquals(listOf("captured", "no document"), lines.map { it.getString("message") })
        // lines[1] is "no document", logged with error.
        assertEquals(LogType.ERROR.value, lines[1].getInt("type"))
    }

    @Test
    fun withSendingOffNothingIsSent() {
        val log = DobLogImp.init(false, true, conexion)
        log.error("Scanner", "no document")
        // Waits a fixed 500 ms; no transaction exists for the user because no line reached the
        // server.
        Thread.sleep(500)
        assertEquals(null, server.transaction("user-0001"))
    }
}
