/*
 * Exercises DoBBackendImp against the local backend server on port 443, through transaction
 * creation, device registration, plain and checked uploads, and results. Calls must run in order:
 * newTransaction yields userId and tokenDob, newDevice exchanges tokenDob for tokenAuth, and
 * uploads need both userId and tokenAuth. await turns each listener callback into a return value
 * by idling the main looper. Other tests check the error codes for refused documents, bad tokens,
 * empty data and a wrong bearer, and how reply parsing treats missing fields.
 */
package com.zenmeto.dobbackend

import android.os.Looper
import android.util.Base64
import com.zenmeto.dobbackend.DoBBackend.DoBBackendListener
import com.zenmeto.dobbackend.library.entities.ErrorCode
import com.zenmeto.dobbackend.library.entities.NewTransactionRequest
import com.zenmeto.dobbackend.library.entities.NewTransactionResponse
import com.zenmeto.dobbackend.library.entities.ResultsResponse
import com.zenmeto.dobbackend.library.entities.UploadDataResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.json.JSONException
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class DoBBackendImpTest {

    private lateinit var server: BackendServer
    /**
     * JUnit builds a new instance per test, so each test gets its own client with bearer
     * test-bearer.
     */
    private val backend = DoBBackendImp.init(DoBBackend.Environment.DES, bearer = "test-bearer")

    @Before
    fun startServer() {
        server = BackendServer.start(443)
        server.reset()
    }

    /** Runs the main looper until the callback has set a value. */
    private fun <T> await(start: (set: (T) -> Unit) -> Unit): T {
        // The result stays null until the callback runs. The loop idles the main looper, where the
        // callbacks arrive, every 10 ms for up to 20 s of real time. A callback that sets null
        // counts as no callback.
        var result: T? = null
        start { result = it }
        val end = System.currentTimeMillis() + 20000
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result ?: throw AssertionError("no callback")
    }

    private fun newTransaction(): Pair<String, String> = await { set ->
        backend.newTransaction(object : DoBBackendListener.NewTransactionListener {
            override fun onNewTransactionOk(jsonResponse: String, userID: String, tokenDbo: String) = set(userID to tokenDbo)
            // An error code makes the callback throw rather than set a value, so every caller
            // receives a userId and token pair.
            override fun onNewTransactionError(errorCode: ErrorCode) = throw AssertionError("code ${errorCode.code}")
        }, NewTransactionRequest().apply { docID = "12345678Z"; name = "Ana"; wFtype_OCR = true })
    }

    /**
     * Returns Any: the tokenAuth string on success, or the raw error code on failure, which tests
     * either cast or compare. backend is a parameter so that the wrong-bearer test can pass its
     * own client.
     */
    private fun newDevice(tokenDob: String, backend: DoBBackend = this.backend): Any = await { set ->
        backend.newDevice(object : DoBBackendListener.NewDeviceListener {
            override fun onNewDeviceFinish(jsonResponse: String, tokenAuth: String) = set(tokenAuth)
            override fun onNewDeviceError(errorCode: ErrorCode) = set(errorCode.code)
        }, tokenDob)
    }

    private fun upload(type: DoBBackend.TypeFile, data: ByteArray, userId: String, tokenAuth: String): Any = await { set ->
        backend.uploadFile(object : DoBBackendListener.UploadFileListener {
            override fun onResetProgressUploadFile() {}
            override fun updateProgressUploadFile(percentage: Int) {}
            override fun onUploadFileError(errorCode: ErrorCode) = set(errorCode.code)
            override fun onUploadFileFinish(jsonResponse: String) = set(jsonResponse)
        }, type, Base64.encodeToString(data, Base64.NO_WRAP), userId, tokenAuth)
    }

    private fun uploadAndCheck(type: DoBBackend.TypeFile, data: ByteArray, userId: String, tokenAuth: String): Any =
        await { set ->
            backend.uploadAndCheckFile(object : DoBBackendListener.UploadAndCheckFileListener {
                override fun onResetProgressUploadAndCheckFile() {}
                override fun updateProgressUploadAndCheckFile(percentage: Int) {}
                override fun onUploadAndCheckFileError(errorCode: ErrorCode) = set(errorCode.code)
                override fun onUploadAndCheckFileFinish(jsonResponse: String) = set(jsonResponse)
            }, type, Base64.encodeToString(data, Base64.NO_WRAP), arrayListOf("ESP_ID"), userId, tokenAuth)
        }

    /**
     * Black RGB image with a white column every 10 pixels; png(320, 200) has 32 such columns,
     * while png(40, 30) has only 4 and is refused as bad quality.
     */
    private fun png(width: Int, height: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until width step 10) for (y in 0 until height) image.setRGB(x, y, 0xFFFFFF)
        ImageIO.write(image, "png", out)
        return out.toByteArray()
    }

    @Test
    fun transactionDeviceUploadsAndResults() {
        val (userId, tokenDob) = newTransaction()
        assertEquals("12345678Z", server.transaction(userId).request().getString("docID"))

        val tokenAuth = newDevice(tokenDob) as String
        assertEquals(tokenAuth, server.transaction(userId).tokenAuth())

        upload(DoBBackend.TypeFile.TYPE_FILE_SELFIE, byteArrayOf(1, 2, 3), userId, tokenAuth) as String
        // The server holds the 3 uploaded bytes, so the Base64 sent was decoded back to the
        // original data.
        assertEquals(3, server.transaction(userId).evidence("img_selfie").size)

        uploadAndCheck(DoBBackend.TypeFile.TYPE_FILE_FRONT, png(320, 200), userId, tokenAuth) as String

        val results: ResultsResponse = await { set ->
            backend.results(object : DoBBackendListener.ResultsListener {
                override fun onResultsOk(jsonResponse: String, resultsResponse: ResultsResponse) = set(resultsResponse)
                override fun onResultsError(errorCode: ErrorCode) = throw AssertionError("code ${errorCode.code}")
            }, userId)
        }
        assertNotNull(results.response)
        // Evidence types are listed in upload order: the selfie first, then the document front.
        assertEquals(listOf("img_selfie", "img_doc_front"), server.transaction(userId).evidenceTypes())
    }

    @Test
    fun refusedDocumentsAndTokensGiveTheirErrorCodes() {
        val (userId, tokenDob) = newTransaction()
        val tokenAuth = newDevice(tokenDob) as String
        assertEquals(ErrorCode.DOCUMENT_NOT_IDENTIFIED,
            uploadAndCheck(DoBBackend.TypeFile.TYPE_FILE_FRONT, "not an image".toByteArray(), userId, tokenAuth))
        assertEquals(ErrorCode.BAD_QUALITY_IMAGE,
            uploadAndCheck(DoBBackend.TypeFile.TYPE_FILE_BACK, png(40, 30), userId, tokenAuth))
        // The refused front upload left no img_doc_front evidence.
        assertEquals(null, server.transaction(userId).evidence("img_doc_front"))

        assertEquals(ErrorCode.WRONG_TOKEN_CODE, newDevice("unknown-token"))
        assertEquals(ErrorCode.WRONG_TOKEN_CODE, upload(DoBBackend.TypeFile.TYPE_FILE_SELFIE, byteArrayOf(1), userId, "wrong"))
        // An empty payload yields -31, compared as a bare number.
        assertEquals(-31, upload(DoBBackend.TypeFile.TYPE_FILE_SELFIE, byteArrayOf(), userId, tokenAuth))
    }

    @Test
    fun repliesWithoutTheirRequiredFieldsAreRefused() {
        // A reply without response parses, leaving response null, while a reply without code
        // throws JSONException.
        assertEquals(null, NewTransactionResponse.fromJson("{\"code\":0,\"description\":\"OK\"}").response)
        assertThrows(JSONException::class.java) { UploadDataResponse.fromJson("{\"description\":\"OK\"}") }
    }

    @Test
    fun aReplyOtherThan200IsAConnectionError() {
        val (_, tokenDob) = newTransaction()
        val wrongBearer = DoBBackendImp.init(DoBBackend.Environment.DES, bearer = "wrong")
        // Same tokenDob but bearer "wrong", so the backend's non-200 reply surfaces as the device
        // connection error.
        assertEquals(ErrorCode.NEW_DEVICE_ERROR_CONEXION_FAILED, newDevice(tokenDob, wrongBearer))
    }
}
