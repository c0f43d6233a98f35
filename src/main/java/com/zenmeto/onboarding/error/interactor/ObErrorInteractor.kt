/*
 * Turns an ObErrorCode into the content of an error screen and hands it to a listener.
 * performLayoutInfo fills a new ObErrorItem with the button action, a title shared by all codes,
 * the error descriptions and tips taken from the ErrorType presets, and a button label based on
 * the chosen action. It then passes the item to OnFinish. Nothing is stored between calls.
 */
package com.zenmeto.onboarding.error.interactor

import android.content.Context
import com.zenmeto.onboarding.commons.entity.ObErrorCode
import com.zenmeto.onboarding.error.ObError
import com.zenmeto.onboarding.error.entity.ErrorType
import com.zenmeto.onboarding.error.entity.ObErrorActions
import com.zenmeto.onboarding.error.entity.ObErrorItem
import com.zenmeto.textos.OBStrings

/**
 * Ob error interactor.
 *
 * @property context
 * @property listener Receives the built error item
 */
class ObErrorInteractor(
        private val context: Context,
        private val listener: ObError.Interactor.OnFinish
) : ObError.Interactor {


    /**
     * The action must be set before the button text, because getButtonText reads item.action to
     * choose its label.
     */
    override fun performLayoutInfo(errorCode: ObErrorCode) {

        val item = ObErrorItem()

        item.action = getAction(errorCode)
        item.title = getTitle(errorCode)
        item.errorTypeList = getErrorTips(errorCode)
        item.buttonText = getButtonText(item.action)

        // The listener receives the finished item before this call returns.
        listener.onPerformLayout(item)
    }

    /**
     * Get title
     *
     * @return Title
     */
    private fun getTitle(errorCode: ObErrorCode): String? {
        // The error code is ignored, so every error screen shows the same title text.
        return OBStrings.view.error.title.text
    }

    /**
     * Get button text
     *
     * @return Button text
     */
    private fun getButtonText(action: ObErrorActions?): String? {
        // Only RETRY gets the common retry label; GO_INIT, and any other or null action, gets the
        // last-retry button text.
        return when (action) {
            ObErrorActions.RETRY -> {
                OBStrings.common.retry.text
            }
            else -> {
                OBStrings.view.error.lastRetryButton.text
            }
        }
    }

    /**
     * Get action
     *
     * @return Action
     */
    private fun getAction(errorCode: ObErrorCode): ObErrorActions {

        // Codes in this first group map to RETRY; for example, MRZ_SCAN_TIMEOUT gives RETRY, so
        // the button shows the retry label.
        return when (errorCode) {
            ObErrorCode.CHECK_DOC_ERROR,
            ObErrorCode.DOC_SCAN_INTERRUPTED,
            ObErrorCode.DOC_DETECTED_ERROR_RESULT,
            ObErrorCode.SEND_DOC_ERROR,
            ObErrorCode.FACE_SCAN_INTERRUPTED,
            ObErrorCode.FACE_SCAN_TIMEOUT,
            ObErrorCode.NFC_SCAN_TIMEOUT,
            ObErrorCode.MRZ_SCAN_TIMEOUT,
            ObErrorCode.FACE_CHANNEL_CONNECTION_ERROR,
            ObErrorCode.FACE_CHANNEL_INTERRUPTED,
            ObErrorCode.SEND_FACE_ERROR,
            ObErrorCode.LOW_VIDEO_BPS,
            ObErrorCode.CAMERA_PERMISSION_REJECTED,
            ObErrorCode.AUDIO_PERMISSION_REJECTED,
            ObErrorCode.PERMISSIONS_CAMERA_STORAGE,
            ObErrorCode.YOUNGER_USER,
            ObErrorCode.NOT_FACE_DETECTOR ->
                ObErrorActions.RETRY

            // This explicit group and the else branch both give GO_INIT, so every code outside the
            // RETRY group gets GO_INIT, including ANTISPOOFING and ANTISPOOFING_AGE_RANGE.
            ObErrorCode.FACE_NOT_ID_OR_TOKEN_FOUND,
            ObErrorCode.DOC_FATAL_ERROR,
            ObErrorCode.NEW_DEVICE_ERROR,
            ObErrorCode.SEND_EVIDENCES_FATAL_ERROR ->
                ObErrorActions.GO_INIT

            else -> {
                ObErrorActions.GO_INIT
            }
        }
    }

    /**
     * Get Error tips
     *
     * @return Error tips
     */
    private fun getErrorTips(errorCode: ObErrorCode): List<ErrorType> {

        val errorsTips = ArrayList<ErrorType>()

        // Each code selects one ErrorType preset. CHECK_DOC_ERROR reuses sendEvidencesFatalError,
        // which reads the same documentCheckError text as scanDocError, docSendError and
        // docScanFatalError.
        val errors = when (errorCode) {
            ObErrorCode.CHECK_DOC_ERROR -> ErrorType.sendEvidencesFatalError

            ObErrorCode.DOC_SCAN_INTERRUPTED -> ErrorType.docScanInterrupted

            ObErrorCode.DOC_DETECTED_ERROR_RESULT -> ErrorType.scanDocError

            ObErrorCode.SEND_DOC_ERROR -> ErrorType.docSendError

            ObErrorCode.FACE_SCAN_INTERRUPTED -> ErrorType.facialScanInterrupted

            ObErrorCode.FACE_SCAN_TIMEOUT -> ErrorType.facialScanTimeout

            ObErrorCode.FACE_NOT_ID_OR_TOKEN_FOUND -> ErrorType.noIdentificationFoundFatalError

            ObErrorCode.FACE_CHANNEL_CONNECTION_ERROR -> ErrorType.channelConnectionError

            ObErrorCode.FACE_CHANNEL_INTERRUPTED -> ErrorType.channelInterruptError

            ObErrorCode.SEND_FACE_ERROR -> ErrorType.faceSendError

            ObErrorCode.LOW_VIDEO_BPS -> ErrorType.videoLowBps

            ObErrorCode.CAMERA_PERMISSION_REJECTED -> ErrorType.cameraPermissionRejected

            ObErrorCode.AUDIO_PERMISSION_REJECTED -> ErrorType.audioPermissionRejected

            ObErrorCode.DOC_FATAL_ERROR -> ErrorType.docScanFatalError

            ObErrorCode.NEW_DEVICE_ERROR -> ErrorType.newDeviceFlowError

            ObErrorCode.SEND_EVIDENCES_FATAL_ERROR -> ErrorType.sendEvidencesFatalError

            ObErrorCode.NFC_SCAN_TIMEOUT -> ErrorType.nfcScanTimeout

            ObErrorCode.MRZ_SCAN_TIMEOUT -> ErrorType.mrzScanTimeout

            ObErrorCode.YOUNGER_USER -> ErrorType.youngerUser

            ObErrorCode.NOT_FACE_DETECTOR -> ErrorType.notFaceDetector

            // The anti-spoofing codes have their own presets here but still get GO_INIT from
            // getAction; any code not matched in this list falls back to the workflowError preset.
            ObErrorCode.ANTISPOOFING -> ErrorType.antispoofing

            ObErrorCode.ANTISPOOFING_AGE_RANGE -> ErrorType.antispoofingAgeRange
            else -> ErrorType.workflowError
        }

        // The returned list is newly built by the preset getter on this call, so the caller can
        // change it without affecting later screens.
        return errors
    }

}
