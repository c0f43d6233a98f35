/*
 * Declares the callback contract a host implements to hear onboarding progress: currentEvent
 * receives screen and capture events, and currentError receives errors. Both enums pair each
 * constant with a string name, and for errors also an integer code, and offer companion lookups
 * that scan values() in declaration order and return the first match or null.
 */
package com.zenmeto.onboarding.commons.entity.workflow

interface OBEventsDelegate {

    /**
     * Each constant's stepName is the string that getFromName compares against.
     */
    enum class CurrentEvent(val stepName: String) {
        ON_PROCCESS_START("onProccessStart"),
        ON_FRONT_CAPTURED("onFrontCaptured"),
        ON_FRONT_CAPTURE_ERROR("onFrontCaptureError"),
        ON_FRONT_CAPTURE_SENT("onFrontCaptureSent"),
        ON_FRONT_PREVIEW("onFrontPreview"),
        ON_BACK_PREVIEW("onBackPreview"),
        ON_BACK_CAPTURED("onBackCaptured"),
        ON_BACK_CAPTURE_ERROR("onBackCaptureError"),
        ON_BACK_CAPTURE_SENT("onBackCaptureSent"),
        ON_VIDEO_START("onVideoStart"),
        ON_VIDEO_FRONT_START("onVideoFrontStart"),
        ON_VIDEO_FRONT_OK("onVideoFrontOk"),
        ON_VIDEO_BACK_START("onVideoBackStart"),
        ON_VIDEO_BACK_OK("onVideoBackOk"),
        ON_VIDEO_SELFIE_START("onVideoSelfieStart"),
        ON_VIDEO_SELFIE_UPLOADED("onVideoSelfieUploaded"),
        ON_VIDEO_SELFIE_UPLOADED_SOME_RETRIES("onVideoSelfieUploadedSomeRetries"),
        ON_VIDEO_TIMEOUT_ERROR("onVideoTimeoutError"),
        ON_VIDEO_ERROR("onVideoError"),
        ON_PROCESS_FINISH("onProcessFinish"),
        ON_GENERIC_ERROR("onGenericError"),
        INITIAL_INSTRUCTIONS_OPEN("initialInstructionsOpen"),
        OBVERSE_INSTRUCTIONS_OPEN("obverseInstructionsOpen"),
        FRONT_OPEN_AUTO("frontOpenAuto"),
        FRONT_OPEN_MANUAL("frontOpenManual"),
        BACK_OPEN_AUTO("backOpenAuto"),
        BACK_OPEN_MANUAL("backOpenManual"),
        SELFIE_OPEN_MANUAL("selfieOpenManual"),
        SELFIE_OPEN_AUTO("selfieOpenAuto"),
        VIDEO_INSTRUCTIONS_OPEN("videoInstructionsOpen"),
        RECORD_VIDEO_OPEN("recordVideoOpen"),
        PROCESS_FINISH_OPEN("processFinishOpen"),
        ERROR_OPEN("errorOpen");

        companion object {
            /**
             * Exact, case-sensitive match: "onVideoError" gives ON_VIDEO_ERROR, while
             * "OnVideoError" or an empty string gives null.
             */
            fun getFromName(stepName: String): CurrentEvent? =
                CurrentEvent.values().firstOrNull {
                    it.stepName == stepName
                }
        }
    }

    enum class OBError(val value: Int, val stepName: String) {
        NONE(0, "none "),
        /**
         * Positive codes run from 1 to 13 but skip 7 and 8, so getFromValue(7) returns null.
         */
        CONNECTION_ERROR(1, "connectionError"),
        DOCUMENT_CHECK_ERROR(2, "documentCheckError"),
        PERMISSIONS_REJECTED(3, "permissionsRejected"),
        TIMEOUT_FACIL_ERROR(4, "timeoutFacialError"),
        NFC_READ_ERROR(5, "nfcReadError"),
        SELFIE_NO_FACE(6, "selfieNoFace"),
        NFC_NOT_AVAILABLE(9, "nfcNotAvailable"),
        SELFIE_BACKGROUND(10, "selfieBackground"),
        CARD_BACKGROUND(11, "cardBackground"),
        VIDEO_SELFIE_CONNECTION_ERROR(12, "videoSelfieConnectionError"),
        LEAVE_PROCESS(13, "leaveProcess"),

        /**
         * Negative codes run without gaps from -1 to -25; for example getFromValue(-3) returns
         * TOKEN_ERROR.
         */
        UNKNOWN(-1, "unknown"),
        INCORRECT_INPUT_PARAMS(-2, "incorrectInputParams"),
        TOKEN_ERROR(-3, "tokenError"),
        WRONG_UID(-4, "wrongUID"),
        EVIDENCE_NOT_AVAILABLE(-5, "evidenceNotAvailable"),
        DOCUMENT_NOT_RECEIVE_CORRECTLY(-6, "documentNotReceivedCorrectly"),
        UNRECOGNIZED_SIGN_ID(-7, "unrecognizedSignId"),
        EMPTY_DATABASE_QUERY_RESULT(-8, "emptyDatabaseQueryResult"),
        UNRECOGNIZED_ACTION(-9, "unrecognizedAction"),
        FILE_SIZE_TOO_BIG(-10, "fileSizeTooBig"),
        EVIDENCE_ALREADY_LOADED(-11, "evidenceAlreadyLoaded"),
        CANNOT_IDENTIFY_DOCUMENT_TYPE(-12, "cannotIdentifyDocumentType"),
        EVIDENCE_NOT_ALLOWED(-13, "evidenceNotAllowed"),
        EVIDENCE_SENT_NOT_CORRESPOND_TO_THE_PREVIOUS(-14, "evidenceSentNotCorrespondToThePrevious"),
        EXPIRED_DOCUMENT(-15, "expiredDocument"),
        LOW_IMAGE_QUALITY(-16, "lowImageQuality"),
        VERIFICATION_DATA_CONFIGURATION_DISABLED(-17, "verificationDataConfigurationDisabled"),
        TRANSACTION_NOT_PROCESSED_YET(-18, "transactionNotProcessedYet"),
        ZIP_NOT_AVAILABLE(-19, "zipNotAvailable"),
        INCORRECT_MRZ_READING(-20, "incorrectMRZReading"),
        INVALID_UID(-21, "invalidUID"),
        YOUNGER_USER(-22, "youngerUser"),
        UNSUPPORTED_DOCUMENT_TYPE(-23, "unsupportedDocumentType"),
        DOCUMENT_TYPE_DOES_NOT_MATCH_EVIDENCE_TYPE(-24, "documentTypeDoesNotMatchEvidenceType"),
        INVALID_CLIENT_ID(-25, "invalidClientID");

        companion object {
            /**
             * Each integer belongs to at most one constant, so at most one can match; any code not
             * listed returns null rather than UNKNOWN.
             */
            fun getFromValue(value: Int): OBError? =
                OBError.values().firstOrNull {
                    it.value == value
                }

            /**
             * Same linear scan as CurrentEvent.getFromName, applied to the error names.
             */
            fun getFromName(stepName: String): OBError? =
                OBError.values().firstOrNull {
                    it.stepName == stepName
                }
        }
    }

    /**
     * Called with one CurrentEvent per notification; this interface itself enforces no order among
     * events.
     */
    fun currentEvent(currentEvent: CurrentEvent)

    /**
     * Receives the OBError constant; callers holding only an integer code can convert it with
     * getFromValue first and must handle a null result.
     */
    fun currentError(obError: OBError)
}
