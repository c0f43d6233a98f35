package com.zenmeto.onboarding

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.PermissionChecker

import com.zenmeto.doblogger.DobLog
import com.zenmeto.onboarding.bam2.interactor.BAMDataConexion
import com.zenmeto.onboarding.bam2.presenter.BAM2
import com.zenmeto.onboarding.nfc.NFCResultListener
import com.zenmeto.onboarding.nfc.entity.NFCDataRequest
import com.zenmeto.onboarding.nfc.entity.NFCErrorCode
import com.zenmeto.textos.OBStrings

abstract class BaseActivity : AppCompatActivity(), BaseActivityListener, NFCResultListener {

    /**
     * False between onSaveInstanceState and onResume, when committing a fragment transaction would
     * throw IllegalStateException; Volatile so other threads read the current value.
     */
    @Volatile
    protected var isSafeToCommitTransaction = true
    @Volatile
    protected var fragmentActive: String? = null

    protected var userId: String? = null
    /**
     * Read once at construction and may be null; onRequestPermissionsResult dereferences it
     * with !!, while onActivityResult and the cancel dialog check for null.
     */
    protected var dobLog: DobLog? = ObCore.dobLog
    private val obCore = ObCore

    protected var environment = BAMDataConexion.Environment.DES

    protected var invokedFromOldSDK = false

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        isSafeToCommitTransaction = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Same one-to-one mapping that initBAM repeats into its local variable; both must change
        // together when an environment is added.
        when (OBConfig.environment) {
            com.zenmeto.onboarding.OBConfig.Environment.API -> environment = BAMDataConexion.Environment.API
            com.zenmeto.onboarding.OBConfig.Environment.DEMO -> environment = BAMDataConexion.Environment.DEMO
            com.zenmeto.onboarding.OBConfig.Environment.DES -> environment = BAMDataConexion.Environment.DES
            com.zenmeto.onboarding.OBConfig.Environment.PRE -> environment = BAMDataConexion.Environment.PRE
            com.zenmeto.onboarding.OBConfig.Environment.PRO -> environment = BAMDataConexion.Environment.PRO
            com.zenmeto.onboarding.OBConfig.Environment.CUSTOM -> environment = BAMDataConexion.Environment.DES
        }

        // An absent extra yields false.
        invokedFromOldSDK = intent.getBooleanExtra(ACTIVITY_INVOKED_FROM_OLD_SDK, false)

        // Runs on every onCreate, including recreation, so a new BAMDataConexion is built and
        // BAM2.getInstance and initialize are called again each time.
        initBAM()
    }

    override fun onResume() {
        super.onResume()
        isSafeToCommitTransaction = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        dobLog?.debug(TAG, "onActivityResult($requestCode, $resultCode, $data)")
    }

    // Permissions

    override fun hasCameraPermission(): Boolean {
        // API 23+ uses the framework check; older versions fall back to PermissionChecker.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        } else {
            PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) == PermissionChecker.PERMISSION_GRANTED
        }
    }

    fun initBAM() {

        var conexionEnvironment: BAMDataConexion.Environment = BAMDataConexion.Environment.DES
        when (OBConfig.environment) {
            OBConfig.Environment.API -> conexionEnvironment = BAMDataConexion.Environment.API
            OBConfig.Environment.DEMO -> conexionEnvironment = BAMDataConexion.Environment.DEMO
            OBConfig.Environment.DES -> conexionEnvironment = BAMDataConexion.Environment.DES
            OBConfig.Environment.PRE -> conexionEnvironment = BAMDataConexion.Environment.PRE
            OBConfig.Environment.PRO -> conexionEnvironment = BAMDataConexion.Environment.PRO
            OBConfig.Environment.CUSTOM -> conexionEnvironment = BAMDataConexion.Environment.DES
        }

        val conexion = BAMDataConexion(conexionEnvironment, ObCore.bamClientId, OBConfig.bearer)
        obCore.obBAM = BAM2.getInstance(this, conexion)
        obCore.obBAM?.initialize(ObCore.bamUID)
    }


    override fun hasRecordAudioPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        } else {
            PermissionChecker.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PermissionChecker.PERMISSION_GRANTED
        }
    }

    override fun requestCamera() {
        // On API 23+ the outcome arrives through onRequestPermissionsResult and onRequestCamera;
        // below that it arrives in onActivityResult with RESULT_OK after 100 ms instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CODE_CAMERA)
        } else {
            // Below API 23 there is no runtime request, so report the result directly.
            Handler().postDelayed({ onActivityResult(REQUEST_CODE_CAMERA, Activity.RESULT_OK, null) }, 100)
        }
    }

    override fun requestRecordAudio() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_CODE_RECORD_AUDIO)
        } else {
            // Below API 23 there is no runtime request, so report the result directly.
            Handler().postDelayed({ onActivityResult(REQUEST_CODE_RECORD_AUDIO, Activity.RESULT_OK, null) }, 100)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // One permission is requested per call, so only the first result is read; an empty array,
        // as when the request is interrupted, counts as denied and maps to RESULT_CANCELED.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        when (requestCode) {
            REQUEST_CODE_CAMERA -> onRequestCamera(if (granted) RESULT_OK else RESULT_CANCELED)
            REQUEST_CODE_RECORD_AUDIO -> onRequestRecordAudio(if (granted) RESULT_OK else RESULT_CANCELED)
            else -> dobLog!!.warning(TAG, "onActivityResult(): requestCode not handled for: $requestCode")
        }
    }

    /**
     * Base onRequestCamera. Override this to catch the result in children.
     * @param resultCode an int representing the result request
     */
    override fun onRequestCamera(resultCode: Int) {}

    /**
     * Base onRequestRecordAudio. Override this to catch the result in children.
     * @param resultCode an int representing the result request
     */
    override fun onRequestRecordAudio(resultCode: Int) {}
    override fun executeCurrent() {}
    override fun retryStep() {}
    fun finishSDKActivities() {
        finish()
    }

    override fun onClickBack() {
        finish()
    }

    protected fun showCancelProcessDialog() {
        val title = SpannableString(OBStrings.cancelProcessAlert.title.text)
        val msg = SpannableString(OBStrings.cancelProcessAlert.description.text)
        val alertView = AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(OBStrings.common.yes.text) { dialog, which ->
                    if (ObCore.backListener != null) {
                        // The back listener is notified before the workflow steps are cleared and
                        // the activity finishes.
                        ObCore.backListener!!.onBackFinish("Pulsado boton salir del dialogo")
                    }
                    if (dobLog != null) dobLog!!.debug(TAG, "Se ha cancelado el proceso")

                    // Skipped when there is no workflow or it has no steps list.
                    obCore.workflow?.steps?.clear()
                    onClickBack()
                }
                .setNegativeButton(OBStrings.common.no.text) { dialog, which ->
                    dialog.dismiss()
                }
                .show()
        // The dialog window is available only after show(), so the background is set afterwards,
        // null-safe in case it is absent.
        val window = alertView.window
        window?.setBackgroundDrawableResource(android.R.color.background_light)
    }

    // Interface NFCResultListener
    /**
     * Called when the NFC scan is successful.
     * @param request the data read by the NFC scan
     */
    open override fun onNFCSuccess(request: NFCDataRequest?) {}

    /**
     * Called when an error is obtained in the NFC scan.
     * @param errorCode NFCErrorCode associated with the code error
     */
    open override fun onNFCFailed(errorCode: NFCErrorCode?) {}

    /**
     * Callback for document scan success
     * @param scanBack scan of the back of the scanned document
     */
    open override fun onScanBack(scanBack: ByteArray?) {}

    /**
     * Callback for document scan success
     * @param scanFront scan of the front of the scanned document
     */
    open override fun onScanFront(scanFront: ByteArray?) {}

    /**
     * Callback for passport scan success
     * @param scanResult the scan result
     */
    override fun onScanPassport(scanResult: ByteArray?) {}
    open override fun onScanDocError(errorCode: Int, scanSide: Int) {}

    /**
     * Callback for error on facial scan
     * @param errorCode the error code
     */
    open override fun onFacialScanError(errorCode: Int) {}

    /**
     * Callback for facial scan success
     * @param facialScan the scan result
     */
    open override fun onFacialScan(facialScan: ByteArray?) {}

    companion object {
        private const val TAG = "BaseActivity"

        /**
         * Runs once when the class is first loaded, so AppCompat vector support is on before any
         * subclass inflates its layout.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        /**
         * Must stay distinct so onRequestPermissionsResult can tell the two requests apart; any
         * other code is only logged as a warning.
         */
        private const val REQUEST_CODE_CAMERA = 1001
        private const val REQUEST_CODE_RECORD_AUDIO = 1002
        const val ACTIVITY_INVOKED_FROM_OLD_SDK = "invoked_from_old_sdk"
    }
}
