/*
 * Represents one error description with an optional list of tip lines, and provides named
 * error-screen presets built from localized OBStrings entries. Each preset getter passes a list of
 * Title entries to createListErrorTips, which turns each title into a description and its
 * subtitles into tips. Tips start null and are created on the first addTip call, so hasTips is the
 * check for whether there are tips to show.
 */
package com.zenmeto.onboarding.error.entity

import com.zenmeto.textos.OBStrings
import com.zenmeto.textos.Title

/**
 * Type of error.
 *
 * @property desc Description of the error
 * @property tips Tips shown for the error
 */
class ErrorType(

        var desc: String?,
        tips: MutableList<String>?
) {

    /**
     * Holds the constructor's list itself, since a cast does not copy it; null means no tips until
     * addTip creates a list.
     */
    var tips: ArrayList<String>? = tips as ArrayList<String>?

    fun hasTips(): Boolean {
        // A null list and an empty list both count as having no tips.
        return tips != null && tips!!.isNotEmpty()
    }

    /**
     * Creates the tip list on first use, so tips can be added to an ErrorType built with null
     * tips; each call appends, so duplicate tips are kept.
     */
    fun addTip(tip: String) {
        if (tips == null)
            tips = ArrayList()
        tips!!.add(tip)
    }

    /**
     * Every preset is a computed getter, so each read builds new ErrorType objects from the
     * current OBStrings text and callers never share tip lists. Several presets read the same
     * description entry; for example, scanDocError, docScanFatalError, sendEvidencesFatalError and
     * docSendError all use documentCheckError.
     */
    companion object {

        val scanDocError: List<ErrorType>
            get() = createListErrorTips(OBStrings.view.error.description.documentCheckError.text)

        val nfcScanTimeout: List<ErrorType>
            get() = createListErrorTips(OBStrings.view.error.description.nfcReadError.text)

        val mrzScanTimeout: List<ErrorType>
            get() = createListErrorTips(OBStrings.view.error.description.mrzScanTimeout.text)

        val docScanInterrupted: List<ErrorType>
            get() = createListErrorTips(OBStrings.view.error.description.cardBackground.text)

        val docScanFatalError: List<ErrorType>
            get() = createListErrorTips(OBStrings.view.error.description.documentCheckError.text)

        val facialScanInterrupted: List<ErrorType>
            get() = createListErrorTips(OBStrings.view.error.description.selfieBackground.text)

        val facialScanTimeout: List<ErrorType>
            get() = createListErrorTips(OBStrings.view.error.description.timeoutFacialError.text)

        val videoLowBps: List<ErrorType>
            get() = createListErrorTips(OBStrings.view.error.description.videoSelfieConnectionError.text)

        val sendEvidencesFatalError: List<ErrorType>
            get() = createListErrorTips(OBStrings.view.error.description.documentCheckError.text)

        val noIdentificationFoundFatalError: List<ErrorType>
            get() = createListErrorTips(OBStrings.view.error.description.videoSelfieConnectionError.text)

        val channelConnectionError: List<ErrorType>
            get() = createListErrorTips(OBStrings.view.error.description.videoSelfieConnectionError.text)

        val channelInterruptError: List<ErrorType>
            get() = createListErrorTips(OBStrings.view.error.description.videoSelfieConnectionError.text)

        val docSendError: List<ErrorType>
            get() = createListErrorTips(OBStrings.view.error.description.documentCheckError.text)

        val checkError: List<ErrorType>
            get() {
                val tmp = ArrayList<ErrorType>()
                // Unlike the other presets, this one uses only the first Title, which must exist,
                // and passes that Title's subtitle list whole as the tips instead of adding them
                // one by one.
                tmp.add(ErrorType(OBStrings.view.error.description.documentCheckError.text.toTypedArray()[0].title, OBStrings.view.error.description.documentCheckError.text.toTypedArray()[0].subtitle))
                return tmp
            }

        val faceSendError: List<ErrorType>
            get() = createListErrorTips(OBStrings.view.error.description.connectionError.text)

        val workflowError: List<ErrorType>
            get() = createListErrorTips(OBStrings.view.error.description.workflowError.text)

        val newDeviceFlowError: List<ErrorType>
            get() = createListErrorTips(OBStrings.view.error.description.newDeviceFlowError.text)

        val cameraPermissionRejected: List<ErrorType>
            get() = createListErrorTips(OBStrings.view.error.description.permissionsRejected.text)

        val audioPermissionRejected: List<ErrorType>
            get() = createListErrorTips(OBStrings.view.error.description.permissionsRejected.text)

        val antispoofing: List<ErrorType>
            get() = createListErrorTips(OBStrings.view.error.description.antispoofing.text)

        val antispoofingAgeRange: List<ErrorType>
            get() = createListErrorTips(OBStrings.view.error.description.antispoofingAgeRange.text)

        val youngerUser: List<ErrorType>
            get() = createListErrorTips(OBStrings.view.error.description.youngerUser.text)

        val notFaceDetector: List<ErrorType>
            get() = createListErrorTips(OBStrings.view.error.description.selfieNoFace.text)

        /**
         * Builds one error type per title, using its subtitles as tips.
         */
        private fun createListErrorTips(titleList: List<Title>): List<ErrorType> {
            val errorTypes = ArrayList<ErrorType>()
            for (i in titleList.indices) {
                // The Title's title becomes the description, and the tips stay null until a
                // subtitle is added.
                val type = ErrorType(titleList.toTypedArray()[i].title, null)
                // A Title with no subtitles keeps null tips, so hasTips returns false for it; for
                // example, titles A with subtitles "x" and "y" and B with none give two ErrorTypes
                // with tips ["x","y"] and null.
                if (titleList.toTypedArray()[i].subtitle.size > 0) {
                    for (subtitle in titleList.toTypedArray()[i].subtitle)
                        type.addTip(subtitle)
                }
                // The output keeps the input order, with one ErrorType for each Title.
                errorTypes.add(type)
            }
            return errorTypes
        }
    }
}
