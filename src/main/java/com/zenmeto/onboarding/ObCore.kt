/*
 * Process-wide singleton holding onboarding state: captured document images as JPEG bytes, MRZ,
 * NFC and facial results, tokens, the logger, the BAM2 instance and the current workflow. Step
 * outcomes arrive through onStepFinishStep and onStepError and go to the workflow if one is set,
 * otherwise to a replacement listener. Startup runs through initNewDevice: it sets up logging,
 * shows the activity's progress and, when tokenDob is non-empty, asks the backend to register the
 * device. onNewDeviceFinish then stores tokenAuth and initialises the workflow, while
 * onNewDeviceError reports NEW_DEVICE_ERROR. So tokenDob, userId and the activity must be set
 * before initNewDevice.
 */
package com.zenmeto.onboarding

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import com.zenmeto.dobbackend.DoBBackend
import com.zenmeto.dobbackend.DoBBackendImp
import com.zenmeto.dobbackend.library.entities.ErrorCode
import com.zenmeto.doblogger.DobLog
import com.zenmeto.doblogger.DobLogImp
import com.zenmeto.doblogger.library.entities.DataConexion
import com.zenmeto.onboarding.bam2.presenter.BAM2
import com.zenmeto.onboarding.capturer.entity.mrz.MRZData
import com.zenmeto.onboarding.commons.entity.ImageUtils
import com.zenmeto.onboarding.commons.entity.ObStatusChanged
import com.zenmeto.onboarding.commons.entity.ObStatusInfo
import com.zenmeto.onboarding.commons.entity.step.ObBackListener
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.commons.entity.step.ObStepListener
import com.zenmeto.onboarding.commons.entity.step.ObStepResult
import com.zenmeto.onboarding.commons.entity.step.ObStepResultError
import com.zenmeto.onboarding.commons.entity.step.doc.ObDocCaptureStep
import com.zenmeto.onboarding.commons.entity.step.process.ObErrorStep
import com.zenmeto.onboarding.commons.entity.workflow.OBEventsDelegate
import com.zenmeto.onboarding.commons.entity.workflow.ObWorkflow
import com.zenmeto.onboarding.commons.entity.workflow.ObWorkflowError
import com.zenmeto.onboarding.commons.entity.workflow.ObWorkflowListener

import org.json.JSONObject

object ObCore : ObStepListener.View, DoBBackend.DoBBackendListener.NewDeviceListener, ObStatusChanged {

    /**
     * Set by initNewDevice and used by the backend callbacks to dismiss the progress dialog.
     */
    private var obBaseActivity: ObBaseActivity? = null

    var workflowListener: ObWorkflowListener? = null

    var workflow: ObWorkflow? = null

    var backListener: ObBackListener? = null

    var startActivityContext: Context? = null

    var mrzData: MRZData? = null

    var largeData: Bitmap? = null

    var scanFront: ByteArray? = null

    var scanBack: ByteArray? = null

    var scanPassport: ByteArray? = null

    var nfcResult: JSONObject? = null

    var facialScanResult: ByteArray? = null

    var dobLog: DobLog? = null

    var obBAM: BAM2? = null

    var OBEventsDelegateListener: OBEventsDelegate? = null

    /**
     * Defaults to ObCore itself; forwarding checks identity with !== this, so the default never
     * calls back into itself.
     */
    var listener: ObStepListener.View = this

    var identifiers: ArrayList<String> = ArrayList()

    var bamUID: String = ""

    var bamClientId: String = ""

    var userId: String = ""

    var tokenAuth: String = ""

    /**
     * While this stays empty, initNewDevice skips registration and reports "No DoB token".
     */
    var tokenDob: String = ""

    /**
     * Defaults to this object, whose onStatusChanged only logs.
     */
    var obStatusChanged: ObStatusChanged = this

    var lockPassport: Any = Any()

    override fun <T> onStepFinishStep(result: ObStepResult?, succeeded: Boolean?, step: ObStep.ObStepType?, evidence: T?) {
        var isRetry = false
        // Only document-capture results with an image update the scans. Each image is compressed
        // to JPEG at quality 100 and overwrites the earlier capture for that side; passport and
        // certificate share scanPassport, and other evidence types are dropped.
        if (result is ObDocCaptureStep.DocCaptureResultObject) {

            val evidenceData = result
            if (evidenceData.image != null) {

                when (evidenceData.evidenceType) {
                    ObDocCaptureStep.EvidenceType.DOCUMENT_FRONT -> {
                        scanFront = ImageUtils.bitmapToJPEGByteArray(evidenceData.image!!, 100)
                    }
                    ObDocCaptureStep.EvidenceType.DOCUMENT_BACK -> {
                        scanBack = ImageUtils.bitmapToJPEGByteArray(evidenceData.image!!, 100)
                    }
                    ObDocCaptureStep.EvidenceType.PASSPORT, ObDocCaptureStep.EvidenceType.CERTIFICATE -> {
                        scanPassport = ImageUtils.bitmapToJPEGByteArray(evidenceData.image!!, 100)
                    }
                    else -> {
                    }
                }
            }
        } else {
            // An error result may ask for a retry, which makes the workflow rerun the step through
            // retry instead of advancing with next.
            if (result is ObErrorStep.ObErrorStepResult) {
                isRetry = result.retry
            }
        }
        if (workflow != null) {
            if (isRetry) {
                workflow!!.retry()
            } else {
                workflow!!.next(succeeded, step, evidence)
            }
        } else if (listener !== this) {
            listener?.onStepFinishStep(result, succeeded, step, evidence)
        }


    }

    /**
     * Same routing as onStepFinishStep: the workflow first, else a replacement listener, else the
     * error is dropped.
     */
    override fun onStepError(resultError: ObStepResultError?) {
        if (workflow != null) {
            workflow!!.onStepError(resultError)
        } else if (listener !== this) {
            listener?.onStepError(resultError)
        }

    }

    /**
     * obBaseActivity must not be null. The progress shown here is dismissed when registration finishes, fails or is not attempted.
     * A null delegate keeps the previous one.
     */
    fun initNewDevice(obWorkflowListener: ObWorkflowListener?, obBaseActivity: ObBaseActivity?, delegate: OBEventsDelegate?) {

        initDoBLog()
        // Throws a NullPointerException on a null activity after only initDoBLog has run.
        this.obBaseActivity = obBaseActivity!!
        obBaseActivity.showProgress(null)
        this.workflowListener = obWorkflowListener
        if (delegate != null) {
            this.OBEventsDelegateListener = delegate
        }
        // Starts as DES, and the else branch keeps DES, so an unrecognised setting targets DES.
        var environment = DoBBackend.Environment.DES
        when (OBConfig.getProperty(OBConfig.Type.ENVIRONMENT)) {
            OBConfig.Environment.API -> environment = DoBBackend.Environment.API
            OBConfig.Environment.PRO -> environment = DoBBackend.Environment.PRO
            OBConfig.Environment.PRE -> environment = DoBBackend.Environment.PRE
            OBConfig.Environment.DES -> environment = DoBBackend.Environment.DES
            OBConfig.Environment.DEMO -> environment = DoBBackend.Environment.DEMO
            else -> {
            }
        }
        val dobBackend = DoBBackendImp.init(environment, bearer = OBConfig.bearer)
        // With a token, the result comes back asynchronously through onNewDeviceFinish or
        // onNewDeviceError, because this object is passed as the listener.
        if (tokenDob!!.isNotEmpty()) {

            dobBackend.newDevice(this, tokenDob!!)

        } else {
            obBaseActivity.dismissProgress()
            if (workflowListener != null) {
                workflowListener!!.onWorkFlowError(ObWorkflowError.NEW_DEVICE_ERROR, "No DoB token")
            }
        }


    }


    fun initDoBLog() {
        var environment: DataConexion.Environment? = null
        // Unlike initNewDevice, this reads OBConfig.environment directly; anything unmatched falls
        // back to DES.
        when (OBConfig.environment) {
            OBConfig.Environment.API -> environment = DataConexion.Environment.API
            OBConfig.Environment.PRO -> environment = DataConexion.Environment.PRO
            OBConfig.Environment.PRE -> environment = DataConexion.Environment.PRE
            OBConfig.Environment.DES -> environment = DataConexion.Environment.DES
            OBConfig.Environment.DEMO -> environment = DataConexion.Environment.DEMO
            else -> environment = DataConexion.Environment.DES
        }

        // userId is captured now, so a later change to userId does not reach this logger.
        val dataConexion = DataConexion(environment!!, userId, OBConfig.bearer)
        dobLog = DobLogImp.init(OBConfig.logEnable, OBConfig.showLogs, dataConexion)

    }


    override fun onNewDeviceFinish(jsonResponse: String, tokenAuth: String) {
        this.tokenAuth = tokenAuth
        if (obBaseActivity != null) {
            obBaseActivity!!.dismissProgress()
        }

        if (workflow != null) {
            // Workflow init is called with all-null arguments; with no workflow set, nothing
            // starts after registration.
            workflow!!.init(null, null, null)
        }
    }

    override fun onNewDeviceError(errorCode: ErrorCode) {
        if (obBaseActivity != null) {
            obBaseActivity!!.dismissProgress()
        }
        if (workflowListener != null) {
            // The numeric error code is passed on as the message text.
            workflowListener!!.onWorkFlowError(ObWorkflowError.NEW_DEVICE_ERROR, errorCode.code.toString())
        }

    }

    /**
     * Logs at info level with the step name as tag and the additional info as message, using the
     * literal "null" for either when missing.
     */
    override fun onStatusChanged(obStatusInfo: ObStatusInfo) {

        var info = "null"
        if (obStatusInfo.stepType?.stepName != null) {
            info = obStatusInfo.stepType!!.stepName!!
        }
        var masInfo: String = "null"
        if (obStatusInfo.additionalInfo != null) {
            masInfo = obStatusInfo.additionalInfo!!

        }
        Log.i(info, masInfo)

    }
}
