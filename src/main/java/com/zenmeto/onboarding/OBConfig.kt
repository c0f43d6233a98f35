/*
 * Holds process-wide onboarding settings in one singleton object whose mutable fields are read
 * directly by the rest of the flow. Callers can also go through the Type enum: setProperties feeds
 * each map entry to setProperty, which checks the runtime type of the value and either writes the
 * matching field or throws. getProperty reads the same fields back as Any. getBasePath picks the
 * server root from the environment field, so environment, and customHost for CUSTOM, should be set
 * before the base path is read.
 */
package com.zenmeto.onboarding

import com.zenmeto.onboarding.capturer.entity.mrz.MRZTypes
import com.zenmeto.onboarding.speech_synthesizer.SpeechSynthesizer

object OBConfig {
    /**
     * Keys accepted by setProperty and getProperty; each key maps to exactly one field, and
     * several keys differ from their field's name (ALLOW_CANCELLATION controls
     * navigationBarBackButtonShow).
     */
    enum class Type {
        UPLOAD_AND_CHECK,
        SHOW_DNI_GUIDE,
        SHOW_FACIAL_CENTER_MESSAGES,
        ALLOW_CANCELLATION,
        SHOW_DOCUMENT_CHECK_BEFORE_UPLOAD,
        VIDEO_TIMEOUT_DURATION,
        MRZ_TYPE,
        CUSTOMER_NAME,
        FACIAL_ANTISPOOFING,
        SHOW_TORCH,
        VERSION,
        LOG_ENABLE,
        SHOW_LOGS,
        BROADCAST_TO_APP,
        CUSTOM_HOST,
        ENVIRONMENT,
        CLIENT,
        SOURCE,
        BAM_ENABLED,
        STEP_MAX_RETRIES,
        STEP_MAX_TIMEOUT,
    }

    /**
     * Selects the server root returned by getBasePath; only CUSTOM depends on another field.
     */
    enum class Environment {
        PRE,
        PRO,
        API,
        DES,
        DEMO,
        CUSTOM,
    }

    /**
     * Has no Type key, so flowType can only be changed by assigning the field directly.
     */
    enum class FlowTypeEnum {
        DOCUMENT_CAPTURE_VIDEO,
        DOCUMENT_CAPTURE_SELFIE,
        NFC_CAPTURE,
        DOCUMENT_CAPTURE_CERTIFICATE_VIDEO,
    }

    /**
     * Set through the SHOW_DNI_GUIDE key.
     */
    var videoSelfieShowDNI = true

    /**
     * Flag to set whether to show messages during the facial center.
     */
    var videoSelfieMessages = true

    /**
     * Flag to show the back button on the navigation bar.
     * Default value is false.
     */
    var navigationBarBackButtonShow = false

    /**
     * Set through SHOW_LOGS, separate from logEnable, which LOG_ENABLE sets.
     */
    var showLogs = false

    /**
     * Flag to enable or disable the display of the flash during the capture flow.
     * Default value is false
     */
    var showTorch = false
    /**
     * Has no Type key; change it by direct assignment.
     */
    var voiceEnable = false

    /**
     * Offset for determining file length as a percentage.
     */
    val LENGHT_FILE_OFFSET_PERCENT = 0.12f

    /**
     * Flag whether to show the document check before uploading it.
     */
    var showDocumentCheckBeforeUpload: Boolean = true

    /**
     *
     * Set this to change the video duration
     *
     */
    var videoSelfieDurationInSeconds = 43

    /**
     * Has no Type key, like flowType and voiceEnable.
     */
    var videoSelfieTwoSides = true

    var mrzType: MRZTypes = MRZTypes.TD1

    var customerName: String = ""

    var facialAntispoofing: String = ""

    var uploadAndCheck = true

    var version: String = "4.1.1"

    var broadcastToApp = true

    var customHost: String = ""

    /**
     * Defaults to DES, so getBasePath returns the DES root until ENVIRONMENT is set.
     */
    var environment: Environment = Environment.DES

    var flowType: FlowTypeEnum = FlowTypeEnum.DOCUMENT_CAPTURE_VIDEO

    var bamEnabled = false

    var logEnable: Boolean = false

    var client: String = ""

    var source: String = "app"

    var stepMaxRetries = 3

    var stepMaxTimeout = 30

    /**
     * None of the fields from here to the end of the list has a Type key, so setProperties cannot
     * set them and they must be assigned directly.
     */
    var voiceLanguage: SpeechSynthesizer.VoiceLanguage = SpeechSynthesizer.VoiceLanguage.spanishSpain

    var bearer: String = ""

    var backendCheck = true

    var jsonResponse: String = ""

    var userId: String = ""

    var tokenDob: String = ""

    var tokenAuth: String = ""

    var clientContext: String = ""

    var videoSelfieGifUrl: String = ""

    var videoSelfieShowGif = true

    var videoSelfieShowImages = true

    /**
     * Computed on every call rather than cached, so a later change to environment or customHost
     * takes effect on the next call.
     */
    fun getBasePath(): String {
        return when(environment) {
            Environment.PRE -> "https://pre.onboarding.example/"
            Environment.API -> "https://api.onboarding.example/"
            Environment.PRO -> "https://pro.onboarding.example/"
            Environment.DES -> "https://des.onboarding.example/"
            Environment.DEMO -> "https://demo.onboarding.example/"
            // Returns customHost exactly as stored, so CUSTOM_HOST must be set before this value
            // is read.
            Environment.CUSTOM -> customHost
        }
    }

    /**
     * Matches with `is`, so the value must have the exact boxed type. For example,
     * setProperty(Type.VIDEO_TIMEOUT_DURATION, 60) sets videoSelfieDurationInSeconds to 60, but
     * 60L or "60" throws, because a Long or String is not an Int.
     */
    fun setProperty(type: Type, value: Any) {
        when(type) {
            Type.UPLOAD_AND_CHECK -> if (value is Boolean) this.uploadAndCheck = value else sendException(Type.UPLOAD_AND_CHECK.toString())
            Type.SHOW_DNI_GUIDE -> if (value is Boolean) this.videoSelfieShowDNI = value else sendException(Type.SHOW_DNI_GUIDE.toString())
            Type.SHOW_FACIAL_CENTER_MESSAGES -> if (value is Boolean) this.videoSelfieMessages = value else sendException(Type.SHOW_FACIAL_CENTER_MESSAGES.toString())
            Type.ALLOW_CANCELLATION -> if (value is Boolean) this.navigationBarBackButtonShow = value else sendException(Type.ALLOW_CANCELLATION.toString())
            Type.SHOW_DOCUMENT_CHECK_BEFORE_UPLOAD -> if (value is Boolean) this.showDocumentCheckBeforeUpload = value else sendException(Type.SHOW_DOCUMENT_CHECK_BEFORE_UPLOAD.toString())
            // VIDEO_TIMEOUT_DURATION, STEP_MAX_RETRIES and STEP_MAX_TIMEOUT are the only Int keys;
            // no range check is made, so zero or negative values are stored as given.
            Type.VIDEO_TIMEOUT_DURATION -> if(value is Int) this.videoSelfieDurationInSeconds = value else sendException(Type.VIDEO_TIMEOUT_DURATION.toString())
            Type.MRZ_TYPE -> if(value is MRZTypes) this.mrzType = value else sendException(Type.MRZ_TYPE.toString())
            Type.CUSTOMER_NAME -> if (value is String) this.customerName = value else sendException(Type.CUSTOMER_NAME.toString())
            Type.FACIAL_ANTISPOOFING -> if (value is String) this.facialAntispoofing = value else sendException(Type.FACIAL_ANTISPOOFING.toString())
            Type.SHOW_TORCH -> if (value is Boolean) this.showTorch = value else sendException(Type.SHOW_TORCH.toString())
            Type.VERSION -> if (value is String) this.version = value else sendException(Type.VERSION.toString())
            Type.LOG_ENABLE -> if (value is Boolean) this.logEnable = value else sendException(Type.LOG_ENABLE.toString())
            Type.SHOW_LOGS -> if (value is Boolean) this.showLogs = value else sendException(Type.SHOW_LOGS.toString())
            Type.BROADCAST_TO_APP -> if (value is Boolean) this.broadcastToApp = value else sendException(Type.BROADCAST_TO_APP.toString())
            Type.CUSTOM_HOST -> if (value is String) this.customHost = value else sendException(Type.CUSTOM_HOST.toString())
            // The value must be an Environment constant. A name string such as "PRO" is rejected
            // and throws.
            Type.ENVIRONMENT -> if (value is Environment) this.environment = value else sendException(Type.ENVIRONMENT.toString())
            Type.CLIENT -> if (value is String) this.client = value else sendException(Type.CLIENT.toString())
            Type.SOURCE -> if (value is String) this.source = value else sendException(Type.SOURCE.toString())
            Type.BAM_ENABLED -> if (value is Boolean) this.bamEnabled = value else sendException(Type.BAM_ENABLED.toString())
            Type.STEP_MAX_RETRIES -> if (value is Int) this.stepMaxRetries = value else sendException(Type.STEP_MAX_RETRIES.toString())
            Type.STEP_MAX_TIMEOUT -> if (value is Int) this.stepMaxTimeout = value else sendException(Type.STEP_MAX_TIMEOUT.toString())
        }
    }

    /**
     * Returns Any, so callers must cast to the type the matching setProperty branch accepts.
     * Because this when is an expression over the enum, adding a Type constant requires a new
     * branch here.
     */
    fun getProperty(type: Type): Any {
        return when(type) {
            Type.SHOW_DNI_GUIDE -> this.videoSelfieShowDNI
            Type.SHOW_FACIAL_CENTER_MESSAGES -> this.videoSelfieMessages
            Type.ALLOW_CANCELLATION -> this.navigationBarBackButtonShow
            Type.SHOW_DOCUMENT_CHECK_BEFORE_UPLOAD -> this.showDocumentCheckBeforeUpload
            Type.UPLOAD_AND_CHECK -> this.uploadAndCheck
            Type.VIDEO_TIMEOUT_DURATION -> this.videoSelfieDurationInSeconds
            Type.MRZ_TYPE -> this.mrzType
            Type.CUSTOMER_NAME -> this.customerName
            Type.FACIAL_ANTISPOOFING -> this.facialAntispoofing
            Type.SHOW_TORCH -> this.showTorch
            Type.VERSION -> this.version
            Type.LOG_ENABLE -> this.logEnable
            Type.SHOW_LOGS -> this.showLogs
            Type.BROADCAST_TO_APP -> this.broadcastToApp
            Type.CUSTOM_HOST -> this.customHost
            Type.ENVIRONMENT -> this.environment
            Type.CLIENT -> this.client
            Type.SOURCE -> this.source
            Type.BAM_ENABLED -> this.bamEnabled
            Type.STEP_MAX_RETRIES -> this.stepMaxRetries
            Type.STEP_MAX_TIMEOUT -> this.stepMaxTimeout
        }
    }

    /**
     * Never returns normally: it always throws NotImplementedError with the property name in its
     * message, which ends setProperty and any setProperties loop in progress.
     */
    private fun sendException(property: String) {
        throw NotImplementedError("Tipo de dato inválido para la propiedad $property")
    }

    /**
     * Applies entries one at a time with no rollback, so entries applied before a mismatched value
     * stay in effect.
     */
    fun setProperties(properties: HashMap<Type, Any>) {
        // HashMap iteration order is unspecified, so which entries have already been applied when
        // one of them throws cannot be predicted from the map's contents.
        for((key, value) in properties) {
            setProperty(key, value)
        }
    }

}
