/*
 * Runs the onboarding launched by StartSdkDob. With the startNew extra it first asks the backend
 * for a new transaction built from the UserData extra; otherwise it takes uid and tokenDob from
 * the Intent. Both paths store the user id and token on ObCore and then start the SDK workflow
 * with the flows in ConfigSdk. Backend or workflow errors end the activity with RESULT_OK and a
 * resultError extra, and a finished workflow ends it with RESULT_CANCELED, which StartSdkDob maps
 * to the JavaScript callback. configSdk must be read in onCreate before either path runs.
 */
package com.melririx.dob

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.zenmeto.dobbackend.DoBBackend
import com.zenmeto.dobbackend.DoBBackendImp
import com.zenmeto.dobbackend.library.entities.ErrorCode
import com.zenmeto.dobbackend.library.entities.NewTransactionRequest
import com.zenmeto.onboarding.DoBSDK
import com.zenmeto.onboarding.OBConfig
import com.zenmeto.onboarding.ObBaseActivity
import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.commons.entity.workflow.ObWorkflowError
import com.zenmeto.onboarding.commons.entity.workflow.ObWorkflowListener

class ObActivity : ObBaseActivity(), DoBBackend.DoBBackendListener.NewTransactionListener , ObWorkflowListener {

    private var startNew : Boolean = false
    private lateinit var configSdk: ConfigSdk
    /**
     * Bound to this activity when the activity is constructed; only startWorkFlow uses it.
     */
    private val dobSDK = DoBSDK(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startNew = this@ObActivity.intent.getBooleanExtra("startNew", false)
        // The cast throws if the extra is absent, so every launcher must supply configSdk.
        configSdk = this@ObActivity.intent.getSerializableExtra("configSdk") as ConfigSdk
        if(startNew){
            initNewTransaction()
        }else{
            initNewDevice()
        }
    }

    private fun initNewTransaction() {
        // The backend answers through onNewTransactionOk or onNewTransactionError, since this
        // activity is passed as the listener.
        DoBBackendImp.init(
            ParseConfig.setDobBackendEnviroment(configSdk.environment),
            "", OBConfig.bearer
        ).newTransaction(this@ObActivity, initNewTransactionRequest())
    }

    private fun initNewDevice() {
        val uid: String? = this@ObActivity.intent.getStringExtra("uid")
        val tokenDob: String? = this@ObActivity.intent.getStringExtra("tokenDob")
        // If either extra is missing, no workflow starts and no result is set. Empty strings still
        // pass this check.
        if (uid != null && tokenDob != null) {
            ObCore.userId = uid
            ObCore.tokenDob = tokenDob
            startWorkFlow()
        }
    }

    private fun startWorkFlow(){
        // ObCore.userId and ObCore.tokenDob must already be set, which both callers do first.
        dobSDK.start(ParseConfig.setFlow(configSdk.flows), this)
    }

    private fun initNewTransactionRequest(): NewTransactionRequest {
        // Dismissed again in onNewTransactionOk or onNewTransactionError.
        showProgress("Cargando...")
        val userData: UserData = intent.getSerializableExtra("userData") as UserData

        val requestTransaction = NewTransactionRequest()

        // The flow type selects which checks the transaction requests. For example, NFC_CAPTURE
        // turns on NFC and facial but not OCR or video. Any other flow type leaves the flags at
        // the request's defaults.
        when (OBConfig.flowType) {
            OBConfig.FlowTypeEnum.DOCUMENT_CAPTURE_VIDEO -> {
                requestTransaction.wFtype_Facial = true
                requestTransaction.wFtype_OCR = true
                requestTransaction.wFtype_Video = true
                requestTransaction.wFtype_VerifNFC = false
            }
            OBConfig.FlowTypeEnum.NFC_CAPTURE -> {
                requestTransaction.wFtype_VerifNFC = true
                requestTransaction.wFtype_Facial = true
                requestTransaction.wFtype_OCR = false
                requestTransaction.wFtype_Video = false
            }
            OBConfig.FlowTypeEnum.DOCUMENT_CAPTURE_SELFIE -> {
                requestTransaction.wFtype_Facial = true
                requestTransaction.wFtype_OCR = true
                requestTransaction.wFtype_Video = false
                requestTransaction.wFtype_VerifNFC = false
            }
            OBConfig.FlowTypeEnum.DOCUMENT_CAPTURE_CERTIFICATE_VIDEO -> {
                requestTransaction.wFtype_Facial = true
                requestTransaction.wFtype_OCR = true
                requestTransaction.wFtype_Video = true
                requestTransaction.wFtype_VerifNFC = false
            }
            else -> {
            }
        }

        // These fixed limits and the disabled signature apply to every flow type.
        requestTransaction.setwFtype_Sign(false)
        requestTransaction.setPriority(3)
        requestTransaction.maxRetries = 3
        requestTransaction.maxProcessTime = 30

        requestTransaction.application = userData.application
        requestTransaction.docID = userData.docID
        requestTransaction.name = userData.name
        requestTransaction.lastname1 = userData.lastName1
        requestTransaction.lastname2 = userData.lastName2
        requestTransaction.country = userData.country
        requestTransaction.mobilePhone = userData.mobilePhone
        requestTransaction.clientID = userData.clientID

        return requestTransaction
    }

    override fun onNewTransactionError(errorCode: ErrorCode) {
        val resultIntent = Intent()
        val message = errorCode.getMessageFromOfErrorCode(this@ObActivity)
        resultIntent.putExtra("resultError", message)
        // An error is reported with RESULT_OK. StartSdkDob treats RESULT_OK as failure and
        // forwards resultError as the error message.
        this.setResult(Activity.RESULT_OK, resultIntent)
        dismissProgress()
        finish()
    }

    override fun onNewTransactionOk(jsonResponse: String, userID: String, tokenDbo: String) {
        dismissProgress()
        // The same ObCore state that initNewDevice sets from the Intent, here taken from the
        // backend response.
        ObCore.userId = userID
        ObCore.tokenDob = tokenDbo
        startWorkFlow()
    }

    override fun onWorkFlowError(errorCode: ObWorkflowError?, description: String?) {
        var resultIntent: Intent? = Intent()
        // Without an error code the intent carries no resultError, so StartSdkDob falls back to
        // its generic message.
        if (errorCode != null) {
            resultIntent!!.putExtra("resultError", errorCode.description())
        }
        this@ObActivity.setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    override fun onWorkFlowFinish() {
        // RESULT_CANCELED is read as success by StartSdkDob.
        this.setResult(Activity.RESULT_CANCELED, null)
        finish()
    }

    /**
     * Per-step results are ignored. Only the workflow's finish or error produces an activity
     * result.
     */
    override fun <T: Any?> onStepFinish(succeeded: Boolean?, step: ObStep.ObStepType?, evidence: T) {
    }

}
