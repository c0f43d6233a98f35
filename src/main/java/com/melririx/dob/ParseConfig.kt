/*
 * Turns JSON configuration objects into settings of the onboarding SDK. setConfig fills OBConfig,
 * ObCore.identifiers and a ConfigSdk. setTheme and its helpers set UI flags and raw animation
 * resource ids in OBConfig and ObStyles. setUserData builds a UserData, and setFlow turns the step
 * names kept in ConfigSdk into ObStep objects. setTexts copies localized strings into the
 * OBStrings tree on the Cordova thread pool. All results land in global SDK objects, so each call
 * overwrites what an earlier call stored, and keys that are absent leave earlier values in place.
 * The string-to-enum mappers return a default for unknown input instead of failing.
 */
package com.melririx.dob

import android.content.Context
import com.zenmeto.dobbackend.DoBBackend
import com.zenmeto.onboarding.OBConfig
import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.commons.entity.step.doc.ObCertificateCaptureStep
import com.zenmeto.onboarding.commons.entity.step.doc.ObIDFrontCaptureStep
import com.zenmeto.onboarding.commons.entity.step.doc.ObIDReverseCaptureStep
import com.zenmeto.onboarding.commons.entity.step.doc.ObPassportCaptureStep
import com.zenmeto.onboarding.commons.entity.step.facial.ObSelfieStep
import com.zenmeto.onboarding.commons.entity.step.facial.ObSelfieStreamingStep
import com.zenmeto.onboarding.commons.entity.step.facial.ObVideoSelfieStep
import com.zenmeto.onboarding.commons.entity.step.instructions.ObIdBackInstructionsStep
import com.zenmeto.onboarding.commons.entity.step.instructions.ObIdFrontInstructionsStep
import com.zenmeto.onboarding.commons.entity.step.instructions.ObPassportInstructionsStep
import com.zenmeto.onboarding.commons.entity.step.instructions.ObSelfieInstructionsStep
import com.zenmeto.onboarding.commons.entity.step.instructions.ObVideoSelfieInstructionsStep
import com.zenmeto.onboarding.commons.entity.step.process.ObEndInstructionsStep
import com.zenmeto.onboarding.commons.entity.step.process.ObInitialInstructionsStep
import com.zenmeto.onboarding.resources.styles.ObStyles
import com.zenmeto.onboarding.speech_synthesizer.SpeechSynthesizer
import com.zenmeto.textos.OBStrings
import com.zenmeto.textos.Title
import org.apache.cordova.CordovaInterface
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state of its own. Each method either returns a new object or writes into the OBConfig,
 * ObCore, ObStyles or OBStrings singletons, so the effect of a call outlives it and is seen by
 * everything else reading those objects.
 */
object ParseConfig {

    /**
     * Reads the main configuration and returns the same configSdk instance it was given, filled in
     * place. The keys identifiers, bearer, environment, clientContext and flow are required:
     * getJSONArray or getString throws JSONException when one is missing, the outer catch prints
     * the trace, and configSdk comes back holding only what was set before the failure. Every
     * other key sits in its own inner try, so a missing or mistyped optional value only skips that
     * one OBConfig field.
     */
    fun setConfig(config: JSONObject, configSdk: ConfigSdk): ConfigSdk {
        // Collected locally and published to ObCore only after the required strings and all
        // optional keys have been read, so a missing bearer, environment or clientContext leaves
        // ObCore.identifiers as it was.
        val identifiers = ArrayList<String>()

        try {
            // The value must be a JSON array; any other type makes getJSONArray throw and abandons
            // the rest of setConfig. An empty array is accepted and results in an empty identifier
            // list.
            val jsonArrayIdentifiers = config.getJSONArray("identifiers")
            for (i in 0 until jsonArrayIdentifiers.length()) {
                identifiers.add(jsonArrayIdentifiers.getString(i))
            }

            // bearer, environment and clientContext are read before any optional key, so if one of
            // them is missing none of the optional settings below are applied either.
            OBConfig.bearer = config.getString("bearer")
            // setEnviroment turns unknown names into DES, while configSdk.environment further down
            // keeps the raw string. For example, "pro" (lower case) gives OBConfig.Environment.DES
            // here but configSdk.environment = "pro", so the two can disagree.
            OBConfig.environment = setEnviroment(config.getString("environment"))
            // Read with getString like the two keys above it, so a missing clientContext also
            // aborts before any optional key.
            OBConfig.clientContext = config.getString("clientContext")

            // The empty catch leaves OBConfig.uploadAndCheck unchanged when upload_check is absent
            // or not a boolean. The same pattern repeats for each optional key below, so one bad
            // value never skips the others.
            try {
                OBConfig.uploadAndCheck = config.getBoolean("upload_check")
            } catch (e: JSONException) { /*no implementation needed */ }
            try {
                OBConfig.voiceEnable = config.getBoolean("voiceEnabled")
            } catch (e: JSONException) {
                /*no implementation needed */
            }
            // The tag is matched exactly in getLanguage. A tag that is not in its table, such as
            // "pt-BR", or one with different case, such as "en-us", is not an error here: it
            // becomes spanishSpain.
            try {
                OBConfig.voiceLanguage = getLanguage(config.getString("voiceLanguage"))
            } catch (e: JSONException) {
                /*no implementation needed */
            }

            // The value goes to OBConfig without any range check here, so 0 or a negative number
            // is stored as given. A missing key leaves the previous duration.
            try {
                OBConfig.videoSelfieDurationInSeconds =
                    config.getInt("videoSelfieDurationInSeconds")
            } catch (e: JSONException) {
                /*no implementation needed */
            }
            // An optional boolean with its own try. A missing key or a value getBoolean cannot
            // read keeps the earlier OBConfig.videoSelfieShowDNI.
            try {
                OBConfig.videoSelfieShowDNI =
                    config.getBoolean("videoSelfieShowDNI")
            } catch (e: JSONException) {
                /*no implementation needed */
            }
            // This key is written in snake case, unlike most keys in this object. Values that
            // getFlowType does not list become DOCUMENT_CAPTURE_SELFIE, so a misspelled flow type
            // silently selects that flow.
            try {
                OBConfig.flowType = getFlowType(config.getString("flow_type"))
            } catch (e: JSONException) {
                /*no implementation needed */
            }

            // logEnable and showLogs are independent optional flags. Each is read and kept
            // separately, and one being absent does not affect the other.
            try {
                OBConfig.logEnable = config.getBoolean("logEnable")
            } catch (e: JSONException) {
                /*no implementation needed */
            }
            try {
                OBConfig.showLogs = config.getBoolean("showLogs")
            } catch (e: JSONException) {
                /*no implementation needed */
            }

            // Replaces the whole identifier list on every successful pass. The list is not merged
            // with a previous one.
            ObCore.identifiers = identifiers

            // Written after all OBConfig and ObCore assignments. If the flow key below is missing,
            // the exception comes after ObCore.identifiers and configSdk.environment have already
            // been updated, but configSdk.flows has not.
            configSdk.environment = config.getString("environment")
            // A required array. Its absence or wrong type is the last failure point in setConfig
            // and sends control to the outer catch.
            val jsonArrayFlow = config.getJSONArray("flow")
            // configSdk.flows keeps the raw step names. They become ObStep instances only when
            // setFlow is called on them.
            configSdk.flows = ParseConfig.getFlow(jsonArrayFlow)

        } catch (e: JSONException) {
            // The failure is only logged. The caller still gets configSdk back and cannot tell a
            // partial result from a complete one except by inspecting its fields.
            e.printStackTrace()
        }
        // Returns the caller's own instance, so the parameter and the return value always refer to
        // the same object.
        return configSdk
    }


    /**
     * Maps ten exact language tags to voices. Any other string, including the empty string or a
     * differently cased tag, falls to the else branch and yields spanishSpain.
     */
    private fun getLanguage(language: String): SpeechSynthesizer.VoiceLanguage {
        // Comparison is plain string equality, so "es-ES" and "ES-es" are different inputs. Only
        // the first matches a branch.
        return when (language) {
            "en-US" -> SpeechSynthesizer.VoiceLanguage.englishUS
            "en-GB" -> SpeechSynthesizer.VoiceLanguage.englishGB
            "en-CA" -> SpeechSynthesizer.VoiceLanguage.englishCA
            "es-ES" -> SpeechSynthesizer.VoiceLanguage.spanishSpain
            "ca-ES" -> SpeechSynthesizer.VoiceLanguage.catalanSpain
            "eu-ES" -> SpeechSynthesizer.VoiceLanguage.basqueSpain
            "es-MX" -> SpeechSynthesizer.VoiceLanguage.spainshMexico
            "es-CO" -> SpeechSynthesizer.VoiceLanguage.spanishColombia
            "es-AR" -> SpeechSynthesizer.VoiceLanguage.spainshArgentina
            "fr-FR" -> SpeechSynthesizer.VoiceLanguage.frenchFR
            else -> SpeechSynthesizer.VoiceLanguage.spanishSpain
        }
    }

    /**
     * Accepts the five stage names API, DES, PRE, PRO and DEMO, case-sensitive. Everything else
     * returns DES. It is private and used only by setConfig for OBConfig.environment.
     */
    private fun setEnviroment(environmentSelect: String): OBConfig.Environment {
        when (environmentSelect) {
            "API" -> return OBConfig.Environment.API
            "DES" -> return OBConfig.Environment.DES
            "PRE" -> return OBConfig.Environment.PRE
            "PRO" -> return OBConfig.Environment.PRO
            "DEMO" -> return OBConfig.Environment.DEMO
            else -> return OBConfig.Environment.DES
        }
    }

    /**
     * Uses the same five names and the same DES default as setEnviroment but returns
     * DoBBackend.Environment. A given string therefore selects same-named constants in both enums,
     * and adding a stage means editing both tables.
     */
    fun setDobBackendEnviroment(environmentSelect: String): DoBBackend.Environment {
        when (environmentSelect) {
            "API" -> return DoBBackend.Environment.API
            "DES" -> return DoBBackend.Environment.DES
            "PRE" -> return DoBBackend.Environment.PRE
            "PRO" -> return DoBBackend.Environment.PRO
            "DEMO" -> return DoBBackend.Environment.DEMO
            else -> return DoBBackend.Environment.DES
        }
    }

    /**
     * Maps four flow names. Anything unknown, such as a misspelling of nfcCapture, returns
     * DOCUMENT_CAPTURE_SELFIE, which is also the value for documentCaptureSelfie.
     */
    private fun getFlowType(flowType: String): OBConfig.FlowTypeEnum {
        when (flowType) {
            "documentCaptureSelfie" -> return OBConfig.FlowTypeEnum.DOCUMENT_CAPTURE_SELFIE
            "nfcCapture" -> return OBConfig.FlowTypeEnum.NFC_CAPTURE
            "documentCaptureCertificateVideo" -> return OBConfig.FlowTypeEnum.DOCUMENT_CAPTURE_CERTIFICATE_VIDEO
            "documentCaptureVideo" -> return OBConfig.FlowTypeEnum.DOCUMENT_CAPTURE_VIDEO
            else -> return OBConfig.FlowTypeEnum.DOCUMENT_CAPTURE_SELFIE
        }
    }

    /**
     * Builds a new list of fresh ObStep objects in the order of the input names. The result does
     * not share step instances with any earlier call.
     */
    fun setFlow(flowSteps: ArrayList<String>): ArrayList<ObStep> {
        val flow = ArrayList<ObStep>()
        // Walks by index so the input order becomes the step order of the returned flow.
        for (i in flowSteps.indices) {
            // Names with no branch are dropped without error, and a repeated name adds a separate
            // new step each time. Example: ["initial", "selfie", "bogus", "selfie", "final"]
            // yields four steps: initial instructions, selfie, selfie and end instructions.
            when (flowSteps[i]) {
                "initial" -> flow.add(ObInitialInstructionsStep())
                "id_front" -> flow.add(ObIDFrontCaptureStep())
                "id_back" -> flow.add(ObIDReverseCaptureStep())
                "instructions_id_front" -> flow.add(ObIdFrontInstructionsStep())
                "instructions_id_back" -> flow.add(ObIdBackInstructionsStep())
                "instructions_selfie" -> flow.add(ObSelfieInstructionsStep())
                "selfie" -> flow.add(ObSelfieStep())
                "instructions_video_streaming" -> flow.add(ObVideoSelfieInstructionsStep())
                "video_streaming" -> flow.add(ObVideoSelfieStep())
                "final" -> flow.add(ObEndInstructionsStep())
                "passport" -> flow.add(ObPassportCaptureStep())
                "instructions_passport" -> flow.add(ObPassportInstructionsStep())
                "certificate" -> flow.add(ObCertificateCaptureStep())
                "selfie_streaming" -> flow.add(ObSelfieStreamingStep())
            }
        }
        // An empty input, or one whose names are all unknown, returns an empty list rather than
        // null.
        return flow
    }

    /**
     * Copies every array element as a string, keeping order and duplicates. No check against the
     * names setFlow knows happens here. The declared JSONException reaches setConfig's outer
     * catch.
     */
    @Throws(JSONException::class)
    private fun getFlow(jsonArrayFlow: JSONArray): ArrayList<String> {
        // A new list is created for each call, so configSdk.flows never aliases the JSON array.
        val flow = ArrayList<String>()
        for (i in 0 until jsonArrayFlow.length()) {
            flow.add(jsonArrayFlow.getString(i))
        }
        return flow
    }

    /**
     * Builds a UserData from nine required string keys. If any key is missing, getString throws,
     * the trace is printed and null is returned, so callers must handle null.
     */
    fun setUserData(jsonUserData: JSONObject): UserData? {
        return try {
            // Arguments are positional. Their order here must match the UserData constructor,
            // because swapping two keys would still compile and only put values in the wrong
            // fields.
            UserData(
                jsonUserData.getString("docID"),
                jsonUserData.getString("name"),
                jsonUserData.getString("lastName1"),
                jsonUserData.getString("lastName2"),
                jsonUserData.getString("mobilePhone"),
                jsonUserData.getString("country"),
                jsonUserData.getString("email"),
                jsonUserData.getString("application"),
                jsonUserData.getString("clienteID"),
            )

        } catch (e: JSONException) {
            // Logs the failure before signalling it through the null result. No partially filled
            // UserData is ever returned.
            e.printStackTrace()
            null
        }
    }

    /**
     * Applies optional UI flags and then the animation resources. Every key is optional, and an
     * absent or unreadable value leaves the current OBConfig or ObStyles setting.
     */
    fun setTheme(context: Context, theme: JSONObject) {
        try {
            // flashButton feeds OBConfig.showTorch. The JSON key and the field name differ, so
            // search by the key when tracing theme input.
            OBConfig.showTorch = theme.getBoolean("flashButton")
        } catch (e: JSONException) { /*no implementation needed */
        }
        try {
            // An optional boolean with its own try, independent of flashButton.
            OBConfig.navigationBarBackButtonShow = theme.getBoolean("navigationBarBackButtonShow")
        } catch (e: JSONException) {
            /*no implementation needed */
        }

        // Runs after the flags. It needs the Context to resolve animation names against the app's
        // own resources.
        setAnimations(context, theme)
    }

    /**
     * Sets up to seven animation ids in ObStyles.animation.info. Each key has its own try, so one
     * missing or unresolvable name does not stop the others.
     */
    private fun setAnimations(context: Context, theme: JSONObject) {
        try {
            // getResource throws JSONException for a name that has no raw resource. The same catch
            // therefore covers a missing key and a name that resolves to nothing, and in both
            // cases the field keeps its former id.
            ObStyles.animation.info.manualCaptureID = getResource(
                context,
                theme.getString("animation_info_manualCaptureID")
            )
        } catch (e: JSONException) {
            /*no implementation needed */
        }

        try {
            ObStyles.animation.info.manualCaptureIDReverse = getResource(
                context,
                theme.getString("animation_info_manualCaptureIDReverse")
            )
        } catch (e: JSONException) { /*no implementation needed */
        }

        try {
            // The theme key animation_info_manualCapturePassport fills the field
            // instructionsscanpassport. The key and field names differ, unlike the neighbouring
            // entries.
            ObStyles.animation.info.instructionsscanpassport = getResource(
                context,
                theme.getString("animation_info_manualCapturePassport")
            )
        } catch (e: JSONException) { /*no implementation needed */
        }

        try {
            ObStyles.animation.info.selfie =
                getResource(context, theme.getString("animation_info_selfie"))
        } catch (e: JSONException) {
            /*no implementation needed */
        }

        try {
            ObStyles.animation.info.videoSelfie =
                getResource(context, theme.getString("animation_info_videoSelfie"))
        } catch (e: JSONException) {
            /*no implementation needed */
        }
        try {
            ObStyles.animation.info.mrzCaptureID =
                getResource(context, theme.getString("animation_info_mrzCaptureID"))
        } catch (e: JSONException) {
            /*no implementation needed */
        }
        try {
            ObStyles.animation.info.mrzCapturePassport =
                getResource(context, theme.getString("animation_info_mrzCapturePassport"))
        } catch (e: JSONException) {
            /*no implementation needed */
        }
    }

    /**
     * Turns a resource name into a raw resource id from the app's own package.
     * Resources.getIdentifier returns 0 when nothing matches, and that case is reported as a
     * JSONException so callers can reuse their JSON catch blocks.
     */
    private fun getResource(context: Context, name: String): Int {
        // The name is the raw file name without extension. For example, "scan_id" matches
        // res/raw/scan_id.json and returns its generated id, while "scan_id.json" matches nothing
        // and gives 0.
        val id = context.resources.getIdentifier(name, "raw", context.packageName)

        // 0 is never a valid resource id, so it stands for not found. Returning it would put an
        // unusable id into ObStyles.
        if (id == 0) {
            throw JSONException("Not animation")
        } else {
            return id
        }
    }

    /**
     * Applies localized texts from up to thirty named sections. A null argument does nothing.
     * Otherwise the work is queued on the Cordova thread pool, so this method returns before any
     * string is set, and OBStrings may still hold older texts when the caller moves on.
     */
    fun setTexts(cordova: CordovaInterface, texts: JSONObject?) {
        // An early return for null, so no task is queued when there are no texts.
        if (texts == null) return
        // The block runs later on a pool thread. Only JSONException is caught inside it, so any
        // other exception ends the remaining sections of this run.
        cordova.threadPool.execute {
            try {
                // Each section is fetched and applied in its own try. A missing or non-object
                // section prints a trace, and the next section is still processed.
                val textsSteps = texts!!.getJSONObject("textsSteps")
                setTextsSteps(textsSteps)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                val textsModalError = texts!!.getJSONObject("textsModalError")
                setTextsModalError(textsModalError)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                val textsModalCancelProcess = texts!!.getJSONObject("textsModalCancelProcess")
                setTextsModalCancelProcess(textsModalCancelProcess)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                val textsCommon = texts!!.getJSONObject("textsCommon")
                setTextsCommon(textsCommon)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                // Strings for spoken prompts come from their own section and are handled like any
                // on-screen text section.
                val textsSynthesizer = texts!!.getJSONObject("textsSynthesizer")
                setTextsSynthesizer(textsSynthesizer)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                val textsViewStart = texts!!.getJSONObject("textsViewStart")
                setTextsViewStart(textsViewStart)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                // The info sections from here on share a title, description and button shape, each
                // written into its own branch of OBStrings.view.info.
                val textsViewInfoMrzDni = texts!!.getJSONObject("textsViewInfoMrzDni")
                setTextsViewInfoMrzDni(textsViewInfoMrzDni)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                val textsViewInfoMrzPassport = texts!!.getJSONObject("textsViewInfoMrzPassport")
                setTextsViewInfoMrzPassport(textsViewInfoMrzPassport)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                val textsViewInfoSelfie = texts!!.getJSONObject("textsViewInfoSelfie")
                setTextsViewInfoSelfie(textsViewInfoSelfie)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                val textsViewInfoVideoSelfie = texts!!.getJSONObject("textsViewInfoVideoSelfie")
                setTextsViewInfoVideoSelfie(textsViewInfoVideoSelfie)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                val textsViewInfoCaptureDNI = texts!!.getJSONObject("textsViewInfoCaptureDNI")
                setTextsViewInfoCaptureDNI(textsViewInfoCaptureDNI)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                // The JSON section read here is textsViewInfoCaptureReverseDNI, and it goes to the
                // reverse-side setter even though the local name repeats the front-side one.
                val textsViewInfoCaptureDNI =
                    texts!!.getJSONObject("textsViewInfoCaptureReverseDNI")
                setTextsViewInfoCaptureReverseDNI(textsViewInfoCaptureDNI)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                val textsViewInfoCapturePassport =
                    texts!!.getJSONObject("textsViewInfoCapturePassport")
                setTextsViewInfoCapturePassport(textsViewInfoCapturePassport)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                val textsViewHelpDNI = texts!!.getJSONObject("textsViewHelpDNI")
                setTextsViewHelpDNI(textsViewHelpDNI)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                val textsViewHelpPassport = texts!!.getJSONObject("textsViewHelpPassport")
                setTextsViewHelpPassport(textsViewHelpPassport)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                val textsViewHelpSelfie = texts!!.getJSONObject("textsViewHelpSelfie")
                setTextsViewHelpSelfie(textsViewHelpSelfie)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                val textsViewHelpVideoSelfie = texts!!.getJSONObject("textsViewHelpVideoSelfie")
                setTextsViewHelpVideoSelfie(textsViewHelpVideoSelfie)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                val textsViewHelpGeneral = texts!!.getJSONObject("textsViewHelpGeneral")
                setTextsViewHelpGeneral(textsViewHelpGeneral)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                val textsViewCaptureManual = texts!!.getJSONObject("textsViewCaptureManual")
                setTextsViewCaptureManual(textsViewCaptureManual)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                // Reads textsViewCaptureManualSelfie and passes it to the selfie variant of the
                // manual capture setter. The local name is shared with the document section above.
                val textsViewCaptureManual =
                    texts!!.getJSONObject("textsViewCaptureManualSelfie")
                setTextsViewCaptureManualSelfie(textsViewCaptureManual)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                val textsViewCapturePreview = texts!!.getJSONObject("textsViewCapturePreview")
                setTextsViewCapturePreview(textsViewCapturePreview)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                val textsViewCaptureDNI = texts!!.getJSONObject("textsViewCaptureDNI")
                setTextsViewCaptureDNI(textsViewCaptureDNI)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                val textsViewCapturePassport = texts!!.getJSONObject("textsViewCapturePassport")
                setTextsViewCapturePassport(textsViewCapturePassport)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                val textsViewCaptureCertificate =
                    texts!!.getJSONObject("textsViewCaptureCertificate")
                setTextsViewCaptureCertificate(textsViewCaptureCertificate)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                val textsViewCaptureSelfie = texts!!.getJSONObject("textsViewCaptureSelfie")
                setTextsViewCaptureSelfie(textsViewCaptureSelfie)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                // The JSON key is textsViewCaptureVideoSelfie, while the local variable uses a
                // different word order. Match on the key string when adding sections.
                val textsViewCaptureSelfieVideo =
                    texts!!.getJSONObject("textsViewCaptureVideoSelfie")
                setTextsViewCaptureVideoSelfie(textsViewCaptureSelfieVideo)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                val textsViewInfoCaptureNFC = texts!!.getJSONObject("textsViewInfoCaptureNFC")
                setTextsViewInfoCaptureNFC(textsViewInfoCaptureNFC)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                val textsViewCaptureNFC = texts!!.getJSONObject("textsViewCaptureNFC")
                setTextsViewCaptureNFC(textsViewCaptureNFC)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                val textsViewEnd = texts!!.getJSONObject("textsViewEnd")
                setTextsViewEnd(textsViewEnd)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // The error section is last. Its description entries are arrays rather than strings
            // and go through parseTextDictionary.
            try {
                val textsViewError = texts!!.getJSONObject("textsViewError")
                setTextsViewError(textsViewError)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Walks the keys actually present instead of reading a fixed list, so absent keys keep their
     * existing OBStrings text and unknown keys are ignored. The try wraps the whole loop, so a
     * value getString cannot read ends the loop, and keys the iterator had not reached yet are
     * left unapplied.
     */
    fun setTextsSteps(textsSteps: JSONObject) {
        val iterator = textsSteps.keys()
        try {
            while (iterator.hasNext()) {
                // Each branch re-reads the matched key with getString to get its value. The seven
                // step labels map one to one onto OBStrings.steps.
                when (iterator.next()) {
                    "steps_selfieVideo" -> OBStrings.steps.selfieVideo.text = textsSteps.getString("steps_selfieVideo")
                    "steps_certificate" -> OBStrings.steps.certificate.text = textsSteps.getString("steps_certificate")
                    "steps_idObverse" -> OBStrings.steps.idObverse.text = textsSteps.getString("steps_idObverse")
                    "steps_passport" -> OBStrings.steps.passport.text = textsSteps.getString("steps_passport")
                    "steps_idReverse" -> OBStrings.steps.idReverse.text = textsSteps.getString("steps_idReverse")
                    "steps_selfie" -> OBStrings.steps.selfie.text = textsSteps.getString("steps_selfie")
                    "steps_readNFC" -> OBStrings.steps.readNFC.text = textsSteps.getString("steps_readNFC")
                }
            }
        } catch (e: JSONException) {
            // Logs only. Texts applied before the failure stay in place, so a section can end up
            // partly updated.
            e.printStackTrace()
        }
    }

    /**
     * Uses if checks instead of when, with the same effect: only error_noConnection and
     * error_errorTitle are applied, and any other key is skipped.
     */
    fun setTextsModalError(textsModalError: JSONObject) {
        val iterator = textsModalError.keys()
        try {
            while (iterator.hasNext()) {
                val key = iterator.next()
                // The two ifs are not exclusive in form, but a key can equal only one literal, so
                // at most one assignment happens per key.
                if (key == "error_noConnection") {
                    OBStrings.error.noConnection.text = textsModalError.getString(key)
                }
                if (key == "error_errorTitle") {
                    OBStrings.error.errorTitle.text = textsModalError.getString(key)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Handles the two texts of the cancel-process alert. Unrecognised keys are ignored, as in the
     * other text setters.
     */
    fun setTextsModalCancelProcess(textsModalCancelProcess: JSONObject) {
        val iterator = textsModalCancelProcess.keys()
        try {
            while (iterator.hasNext()) {
                val key = iterator.next()
                if (key == "cancel_process_title") {
                    OBStrings.cancelProcessAlert.title.text = textsModalCancelProcess.getString(key)
                }
                if (key == "cancel_process_description") {
                    OBStrings.cancelProcessAlert.description.text = textsModalCancelProcess.getString(
                            key
                        )
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Sets the five shared button labels ok, retry, cancel, yes and no. These live under
     * OBStrings.common rather than under a specific view.
     */
    fun setTextsCommon(textsCommon: JSONObject) {
        val iterator = textsCommon.keys()
        try {
            while (iterator.hasNext()) {
                when (iterator.next()) {
                    "common_ok" -> OBStrings.common.ok.text = textsCommon.getString("common_ok")
                    "common_retry" -> OBStrings.common.retry.text = textsCommon.getString("common_retry")
                    "common_cancel" -> OBStrings.common.cancel.text = textsCommon.getString("common_cancel")
                    "common_yes" -> OBStrings.common.yes.text = textsCommon.getString("common_yes")
                    "common_no" -> OBStrings.common.no.text = textsCommon.getString("common_no")
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Three keys set the start view's title, description and button.
     */
    fun setTextsViewStart(textsViewStart: JSONObject) {
        val iterator = textsViewStart.keys()
        try {
            while (iterator.hasNext()) {
                when (iterator.next()) {
                    "start_title" -> OBStrings.view.start.title.text = textsViewStart.getString("start_title")
                    "start_description" -> OBStrings.view.start.description.text = textsViewStart.getString(
                            "start_description"
                        )
                    "start_button" -> OBStrings.view.start.button.text = textsViewStart.getString("start_button")
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Keys prefixed info_mrzID_ fill OBStrings.view.info.mrzID. Only title, description and button
     * are recognised.
     */
    fun setTextsViewInfoMrzDni(textsViewInfoMrzDni: JSONObject) {
        val iterator = textsViewInfoMrzDni.keys()
        try {
            while (iterator.hasNext()) {
                when (iterator.next()) {
                    "info_mrzID_title" -> OBStrings.view.info.mrzID.title.text = textsViewInfoMrzDni.getString(
                            "info_mrzID_title"
                        )
                    "info_mrzID_description" -> OBStrings.view.info.mrzID.description.text = textsViewInfoMrzDni.getString(
                            "info_mrzID_description"
                        )
                    "info_mrzID_button" -> OBStrings.view.info.mrzID.button.text = textsViewInfoMrzDni.getString(
                            "info_mrzID_button"
                        )
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * The passport counterpart of the previous setter, using keys prefixed info_mrzPassport_ and
     * the mrzPassport branch.
     */
    fun setTextsViewInfoMrzPassport(textsViewInfoMrzPassport: JSONObject) {
        val iterator = textsViewInfoMrzPassport.keys()
        try {
            while (iterator.hasNext()) {
                when (iterator.next()) {
                    "info_mrzPassport_title" -> OBStrings.view.info.mrzPassport.title.text = textsViewInfoMrzPassport.getString(
                            "info_mrzPassport_title"
                        )
                    "info_mrzPassport_description" -> OBStrings.view.info.mrzPassport.description.text = textsViewInfoMrzPassport.getString(
                            "info_mrzPassport_description"
                        )
                    "info_mrzPassport_button" -> OBStrings.view.info.mrzPassport.button.text = textsViewInfoMrzPassport.getString(
                            "info_mrzPassport_button"
                        )
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Keys prefixed info_selfie_ fill OBStrings.view.info.selfie with a title, description and
     * button.
     */
    fun setTextsViewInfoSelfie(textsViewInfoSelfie: JSONObject) {
        val iterator = textsViewInfoSelfie.keys()
        try {
            while (iterator.hasNext()) {
                when (iterator.next()) {
                    "info_selfie_title" -> OBStrings.view.info.selfie.title.text = textsViewInfoSelfie.getString(
                            "info_selfie_title"
                        )
                    "info_selfie_description" -> OBStrings.view.info.selfie.description.text = textsViewInfoSelfie.getString(
                            "info_selfie_description"
                        )
                    "info_selfie_button" -> OBStrings.view.info.selfie.button.text = textsViewInfoSelfie.getString(
                            "info_selfie_button"
                        )
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * The section is named for video selfie, but its keys use the prefix info_selfieVideo_ and
     * target OBStrings.view.info.selfieVideo.
     */
    fun setTextsViewInfoVideoSelfie(textsViewInfoVideoSelfie: JSONObject) {
        val iterator = textsViewInfoVideoSelfie.keys()
        try {
            while (iterator.hasNext()) {
                when (iterator.next()) {
                    "info_selfieVideo_title" -> OBStrings.view.info.selfieVideo.title.text = textsViewInfoVideoSelfie.getString(
                            "info_selfieVideo_title"
                        )
                    "info_selfieVideo_description" -> OBStrings.view.info.selfieVideo.description.text = textsViewInfoVideoSelfie.getString(
                            "info_selfieVideo_description"
                        )
                    "info_selfieVideo_button" -> OBStrings.view.info.selfieVideo.button.text = textsViewInfoVideoSelfie.getString(
                            "info_selfieVideo_button"
                        )
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Keys prefixed info_captureID_ set the front-side capture info texts.
     */
    fun setTextsViewInfoCaptureDNI(textsViewInfoCaptureDNI: JSONObject) {
        val iterator = textsViewInfoCaptureDNI.keys()
        try {
            while (iterator.hasNext()) {
                when (iterator.next()) {
                    "info_captureID_title" -> OBStrings.view.info.captureID.title.text = textsViewInfoCaptureDNI.getString(
                            "info_captureID_title"
                        )
                    "info_captureID_description" -> OBStrings.view.info.captureID.description.text = textsViewInfoCaptureDNI.getString(
                            "info_captureID_description"
                        )
                    "info_captureID_button" -> OBStrings.view.info.captureID.button.text = textsViewInfoCaptureDNI.getString(
                            "info_captureID_button"
                        )
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }


    /**
     * Keys carry the prefix info_captureID_reverse_ and go to
     * OBStrings.view.info.captureIDReverse, which keeps them apart from the front-side texts.
     */
    fun setTextsViewInfoCaptureReverseDNI(textsViewInfoCaptureReverseDNI: JSONObject) {
        val iterator = textsViewInfoCaptureReverseDNI.keys()
        try {
            while (iterator.hasNext()) {
                when (iterator.next()) {
                    "info_captureID_reverse_title" -> OBStrings.view.info.captureIDReverse.title.text = textsViewInfoCaptureReverseDNI.getString(
                            "info_captureID_reverse_title"
                        )
                    "info_captureID_reverse_description" -> OBStrings.view.info.captureIDReverse.description.text = textsViewInfoCaptureReverseDNI.getString(
                            "info_captureID_reverse_description"
                        )
                    "info_captureID_reverse_button" -> OBStrings.view.info.captureIDReverse.button.text = textsViewInfoCaptureReverseDNI.getString(
                            "info_captureID_reverse_button"
                        )
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Keys prefixed info_capturePassport_ set the passport capture info screen.
     */
    fun setTextsViewInfoCapturePassport(textsViewInfoCapturePassport: JSONObject) {
        val iterator = textsViewInfoCapturePassport.keys()
        try {
            while (iterator.hasNext()) {
                when (iterator.next()) {
                    "info_capturePassport_title" -> OBStrings.view.info.capturePassport.title.text = textsViewInfoCapturePassport.getString(
                            "info_capturePassport_title"
                        )
                    "info_capturePassport_description" -> OBStrings.view.info.capturePassport.description.text = textsViewInfoCapturePassport.getString(
                            "info_capturePassport_description"
                        )
                    "info_capturePassport_button" -> OBStrings.view.info.capturePassport.button.text = textsViewInfoCapturePassport.getString(
                            "info_capturePassport_button"
                        )
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Sets a title and four numbered descriptions for the ID help view. A fifth description key
     * would be ignored here, unlike in the selfie help setters.
     */
    fun setTextsViewHelpDNI(textsViewHelpDNI: JSONObject) {
        val iterator = textsViewHelpDNI.keys()
        try {
            while (iterator.hasNext()) {
                when (iterator.next()) {
                    "help_id_title" -> OBStrings.view.help.id.title.text = textsViewHelpDNI.getString("help_id_title")
                    "help_id_description1" -> OBStrings.view.help.id.description1.text = textsViewHelpDNI.getString(
                            "help_id_description1"
                        )
                    "help_id_description2" -> OBStrings.view.help.id.description2.text = textsViewHelpDNI.getString(
                            "help_id_description2"
                        )
                    "help_id_description3" -> OBStrings.view.help.id.description3.text = textsViewHelpDNI.getString(
                            "help_id_description3"
                        )
                    "help_id_description4" -> OBStrings.view.help.id.description4.text = textsViewHelpDNI.getString(
                            "help_id_description4"
                        )
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Has the same shape as the ID help: a title plus description1 to description4 under
     * OBStrings.view.help.passport.
     */
    fun setTextsViewHelpPassport(textsViewHelpPassport: JSONObject) {
        val iterator = textsViewHelpPassport.keys()
        try {
            while (iterator.hasNext()) {
                when (iterator.next()) {
                    "help_passport_title" -> OBStrings.view.help.passport.title.text = textsViewHelpPassport.getString(
                            "help_passport_title"
                        )
                    "help_passport_description1" -> OBStrings.view.help.passport.description1.text = textsViewHelpPassport.getString(
                            "help_passport_description1"
                        )
                    "help_passport_description2" -> OBStrings.view.help.passport.description2.text = textsViewHelpPassport.getString(
                            "help_passport_description2"
                        )
                    "help_passport_description3" -> OBStrings.view.help.passport.description3.text = textsViewHelpPassport.getString(
                            "help_passport_description3"
                        )
                    "help_passport_description4" -> OBStrings.view.help.passport.description4.text = textsViewHelpPassport.getString(
                            "help_passport_description4"
                        )
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Selfie help has five numbered descriptions, one more than the document help setters.
     */
    fun setTextsViewHelpSelfie(textsViewHelpSelfie: JSONObject) {
        val iterator = textsViewHelpSelfie.keys()
        try {
            while (iterator.hasNext()) {
                when (iterator.next()) {
                    "help_selfie_title" -> OBStrings.view.help.selfie.title.text = textsViewHelpSelfie.getString(
                            "help_selfie_title"
                        )
                    "help_selfie_description1" -> OBStrings.view.help.selfie.description1.text = textsViewHelpSelfie.getString(
                            "help_selfie_description1"
                        )
                    "help_selfie_description2" -> OBStrings.view.help.selfie.description2.text = textsViewHelpSelfie.getString(
                            "help_selfie_description2"
                        )
                    "help_selfie_description3" -> OBStrings.view.help.selfie.description3.text = textsViewHelpSelfie.getString(
                            "help_selfie_description3"
                        )
                    "help_selfie_description4" -> OBStrings.view.help.selfie.description4.text = textsViewHelpSelfie.getString(
                            "help_selfie_description4"
                        )
                    "help_selfie_description5" -> OBStrings.view.help.selfie.description5.text = textsViewHelpSelfie.getString(
                            "help_selfie_description5"
                        )
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Like selfie help, video selfie help takes a title and five descriptions, with keys prefixed
     * help_selfieVideo_.
     */
    fun setTextsViewHelpVideoSelfie(textsViewHelpVideoSelfie: JSONObject) {
        val iterator = textsViewHelpVideoSelfie.keys()
        try {
            while (iterator.hasNext()) {
                when (iterator.next()) {
                    "help_selfieVideo_title" -> OBStrings.view.help.selfieVideo.title.text = textsViewHelpVideoSelfie.getString(
                            "help_selfieVideo_title"
                        )
                    "help_selfieVideo_description1" -> OBStrings.view.help.selfieVideo.description1.text = textsViewHelpVideoSelfie.getString(
                            "help_selfieVideo_description1"
                        )
                    "help_selfieVideo_description2" -> OBStrings.view.help.selfieVideo.description2.text = textsViewHelpVideoSelfie.getString(
                            "help_selfieVideo_description2"
                        )
                    "help_selfieVideo_description3" -> OBStrings.view.help.selfieVideo.description3.text = textsViewHelpVideoSelfie.getString(
                            "help_selfieVideo_description3"
                        )
                    "help_selfieVideo_description4" -> OBStrings.view.help.selfieVideo.description4.text = textsViewHelpVideoSelfie.getString(
                            "help_selfieVideo_description4"
                        )
                    "help_selfieVideo_description5" -> OBStrings.view.help.selfieVideo.description5.text = textsViewHelpVideoSelfie.getString(
                            "help_selfieVideo_description5"
                        )
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Only help_button is recognised. It sets the one button label shared under
     * OBStrings.view.help.
     */
    fun setTextsViewHelpGeneral(textsViewHelpGeneral: JSONObject) {
        val iterator = textsViewHelpGeneral.keys()
        try {
            while (iterator.hasNext()) {
                val key = iterator.next()
                if (key == "help_button") {
                    OBStrings.view.help.button.text = textsViewHelpGeneral.getString(key)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Keys named view_manualCapturePreview_ fill OBStrings.view.capturePreview.doc. The section
     * name and the target branch use different words.
     */
    fun setTextsViewCaptureManual(textsViewCaptureManual: JSONObject) {
        val iterator = textsViewCaptureManual.keys()
        try {
            while (iterator.hasNext()) {
                when (iterator.next()) {
                    "view_manualCapturePreview_title" -> OBStrings.view.capturePreview.doc.title.text = textsViewCaptureManual.getString(
                            "view_manualCapturePreview_title"
                        )
                    "view_manualCapturePreview_description" -> OBStrings.view.capturePreview.doc.description.text = textsViewCaptureManual.getString(
                            "view_manualCapturePreview_description"
                        )
                    "view_manualCapturePreview_button" -> OBStrings.view.capturePreview.doc.button.text = textsViewCaptureManual.getString(
                            "view_manualCapturePreview_button"
                        )
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * The selfie variant writes to OBStrings.view.capturePreview.selfie from keys prefixed
     * view_manualCapturePreviewSelfie_.
     */
    fun setTextsViewCaptureManualSelfie(textsViewCaptureManualSelfie: JSONObject) {
        val iterator = textsViewCaptureManualSelfie.keys()
        try {
            while (iterator.hasNext()) {
                when (iterator.next()) {
                    "view_manualCapturePreviewSelfie_title" -> OBStrings.view.capturePreview.selfie.title.text = textsViewCaptureManualSelfie.getString(
                            "view_manualCapturePreviewSelfie_title"
                        )
                    "view_manualCapturePreviewSelfie_description" -> OBStrings.view.capturePreview.selfie.description.text = textsViewCaptureManualSelfie.getString(
                            "view_manualCapturePreviewSelfie_description"
                        )
                    "view_manualCapturePreviewSelfie_button" -> OBStrings.view.capturePreview.selfie.button.text = textsViewCaptureManualSelfie.getString(
                            "view_manualCapturePreviewSelfie_button"
                        )
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * The section is called capture preview but writes OBStrings.view.captureCheck. The key
     * view_captureCheck_button_cancel sets button.retry, not a cancel field.
     */
    fun setTextsViewCapturePreview(textsViewCapturePreview: JSONObject) {
        val iterator = textsViewCapturePreview.keys()
        try {
            while (iterator.hasNext()) {
                when (iterator.next()) {
                    "view_captureCheck_title" -> OBStrings.view.captureCheck.title.text = textsViewCapturePreview.getString(
                            "view_captureCheck_title"
                        )
                    "view_captureCheck_button_ok" -> OBStrings.view.captureCheck.button.ok.text = textsViewCapturePreview.getString(
                            "view_captureCheck_button_ok"
                        )
                    "view_captureCheck_button_cancel" -> OBStrings.view.captureCheck.button.retry.text = textsViewCapturePreview.getString(
                            "view_captureCheck_button_cancel"
                        )
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Handles thirteen card keys: two titles, eight info labels and three filter labels, each
     * split into front and reverse where that applies.
     */
    fun setTextsViewCaptureDNI(textsViewCaptureDNI: JSONObject) {
        val iterator = textsViewCaptureDNI.keys()
        try {
            while (iterator.hasNext()) {
                when (iterator.next()) {
                    "view_card_title_front" -> OBStrings.view.card.title.front.text = textsViewCaptureDNI.getString(
                            "view_card_title_front"
                        )
                    "view_card_title_reverse" -> OBStrings.view.card.title.reverse.text = textsViewCaptureDNI.getString(
                            "view_card_title_reverse"
                        )
                    "view_card_infoLabel_front" -> OBStrings.view.card.infoLabel.front.text = textsViewCaptureDNI.getString(
                            "view_card_infoLabel_front"
                        )
                    "view_card_infoLabel_reverse" -> OBStrings.view.card.infoLabel.reverse.text = textsViewCaptureDNI.getString(
                            "view_card_infoLabel_reverse"
                        )
                    "view_card_infoLabel_upload" -> OBStrings.view.card.infoLabel.upload.text = textsViewCaptureDNI.getString(
                            "view_card_infoLabel_upload"
                        )
                    "view_card_infoLabel_moreNear" -> OBStrings.view.card.infoLabel.moreNear.text = textsViewCaptureDNI.getString(
                            "view_card_infoLabel_moreNear"
                        )
                    "view_card_infoLabel_moreAdjust" -> OBStrings.view.card.infoLabel.moreAdjust.text = textsViewCaptureDNI.getString(
                            "view_card_infoLabel_moreAdjust"
                        )
                    "view_card_infoLabel_frontFinished" -> OBStrings.view.card.infoLabel.frontFinished.text = textsViewCaptureDNI.getString(
                            "view_card_infoLabel_frontFinished"
                        )
                    "view_card_infoLabel_reverseFinished" -> OBStrings.view.card.infoLabel.reverseFinished.text = textsViewCaptureDNI.getString(
                            "view_card_infoLabel_reverseFinished"
                        )
                    "view_card_infoLabel_success" -> OBStrings.view.card.infoLabel.success.text = textsViewCaptureDNI.getString(
                            "view_card_infoLabel_success"
                        )
                    "view_card_filterLabel_manualCapture" -> OBStrings.view.card.filterLabel.manualCapture.text = textsViewCaptureDNI.getString(
                            "view_card_filterLabel_manualCapture"
                        )
                    "view_card_filterLabel_front" -> OBStrings.view.card.filterLabel.front.text = textsViewCaptureDNI.getString(
                            "view_card_filterLabel_front"
                        )
                    "view_card_filterLabel_reverse" -> OBStrings.view.card.filterLabel.reverse.text = textsViewCaptureDNI.getString(
                            "view_card_filterLabel_reverse"
                        )
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Six passport capture keys: a title, four info labels and one filter label title.
     */
    fun setTextsViewCapturePassport(textsViewCapturePassport: JSONObject) {
        val iterator = textsViewCapturePassport.keys()
        try {
            while (iterator.hasNext()) {
                when (iterator.next()) {
                    "view_passport_title" -> OBStrings.view.passport.title.text = textsViewCapturePassport.getString(
                            "view_passport_title"
                        )
                    "view_passport_infoLabel_title" -> OBStrings.view.passport.infoLabel.title.text = textsViewCapturePassport.getString(
                            "view_passport_infoLabel_title"
                        )
                    "view_passport_infoLabel_upload" -> OBStrings.view.passport.infoLabel.upload.text = textsViewCapturePassport.getString(
                            "view_passport_infoLabel_upload"
                        )
                    "view_passport_infoLabel_success" -> OBStrings.view.passport.infoLabel.success.text = textsViewCapturePassport.getString(
                            "view_passport_infoLabel_success"
                        )
                    "view_passport_infoLabel_finished" -> OBStrings.view.passport.infoLabel.finished.text = textsViewCapturePassport.getString(
                            "view_passport_infoLabel_finished"
                        )
                    "view_passport_filterLabel_title" -> OBStrings.view.passport.filterLabel.title.text = textsViewCapturePassport.getString(
                            "view_passport_filterLabel_title"
                        )
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Mirrors the passport setter key for key, with view_certificate_ prefixes and the
     * OBStrings.view.certificate branch.
     */
    fun setTextsViewCaptureCertificate(textsViewCaptureCertificate: JSONObject) {
        val iterator = textsViewCaptureCertificate.keys()
        try {
            while (iterator.hasNext()) {
                when (iterator.next()) {
                    "view_certificate_title" -> OBStrings.view.certificate.title.text = textsViewCaptureCertificate.getString(
                            "view_certificate_title"
                        )
                    "view_certificate_infoLabel_title" -> OBStrings.view.certificate.infoLabel.title.text = textsViewCaptureCertificate.getString(
                            "view_certificate_infoLabel_title"
                        )
                    "view_certificate_infoLabel_upload" -> OBStrings.view.certificate.infoLabel.upload.text = textsViewCaptureCertificate.getString(
                            "view_certificate_infoLabel_upload"
                        )
                    "view_certificate_infoLabel_success" -> OBStrings.view.certificate.infoLabel.success.text = textsViewCaptureCertificate.getString(
                            "view_certificate_infoLabel_success"
                        )
                    "view_certificate_infoLabel_finished" -> OBStrings.view.certificate.infoLabel.finished.text = textsViewCaptureCertificate.getString(
                            "view_certificate_infoLabel_finished"
                        )
                    "view_certificate_filterLabel_title" -> OBStrings.view.certificate.filterLabel.title.text = textsViewCaptureCertificate.getString(
                            "view_certificate_filterLabel_title"
                        )
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Five selfie capture keys. The manual info label sits alongside the title, upload and success
     * texts.
     */
    fun setTextsViewCaptureSelfie(textsViewCaptureSelfie: JSONObject) {
        val iterator = textsViewCaptureSelfie.keys()
        try {
            while (iterator.hasNext()) {
                when (iterator.next()) {
                    "view_selfie_title" -> OBStrings.view.selfie.title.text = textsViewCaptureSelfie.getString(
                            "view_selfie_title"
                        )
                    "view_selfie_infoLabel_title" -> OBStrings.view.selfie.infoLabel.title.text = textsViewCaptureSelfie.getString(
                            "view_selfie_infoLabel_title"
                        )
                    "view_selfie_infoLabel_upload" -> OBStrings.view.selfie.infoLabel.upload.text = textsViewCaptureSelfie.getString(
                            "view_selfie_infoLabel_upload"
                        )
                    "view_selfie_infoLabel_success" -> OBStrings.view.selfie.infoLabel.success.text = textsViewCaptureSelfie.getString(
                            "view_selfie_infoLabel_success"
                        )
                    "view_selfie_infoLabel_manual" -> OBStrings.view.selfie.infoLabel.manual.text = textsViewCaptureSelfie.getString(
                            "view_selfie_infoLabel_manual"
                        )
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Ten video selfie keys. The two turnTo keys nest one level deeper, into
     * filterLabel.turnTo.obverse and reverse, and the bandwidth text goes to warningToast rather
     * than infoLabel.
     */
    fun setTextsViewCaptureVideoSelfie(textsViewCaptureVideoSelfie: JSONObject) {
        val iterator = textsViewCaptureVideoSelfie.keys()
        try {
            while (iterator.hasNext()) {
                when (iterator.next()) {
                    "view_selfieVideo_title" -> OBStrings.view.selfieVideo.title.text = textsViewCaptureVideoSelfie.getString(
                            "view_selfieVideo_title"
                        )
                    "view_selfieVideo_infoLabel_title" -> OBStrings.view.selfieVideo.infoLabel.title.text = textsViewCaptureVideoSelfie.getString(
                            "view_selfieVideo_infoLabel_title"
                        )
                    "view_selfieVideo_infoLabel_upload" -> OBStrings.view.selfieVideo.infoLabel.upload.text = textsViewCaptureVideoSelfie.getString(
                            "view_selfieVideo_infoLabel_upload"
                        )
                    "view_selfieVideo_infoLabel_warning" -> OBStrings.view.selfieVideo.infoLabel.warning.text = textsViewCaptureVideoSelfie.getString(
                            "view_selfieVideo_infoLabel_warning"
                        )
                    "view_selfieVideo_infoLabel_success" -> OBStrings.view.selfieVideo.infoLabel.success.text = textsViewCaptureVideoSelfie.getString(
                            "view_selfieVideo_infoLabel_success"
                        )
                    "view_selfieVideo_infoLabel_waitingFace" -> OBStrings.view.selfieVideo.infoLabel.waitingFace.text = textsViewCaptureVideoSelfie.getString(
                            "view_selfieVideo_infoLabel_waitingFace"
                        )
                    "view_selfieVideo_infoLabel_turnDocumentSide" -> OBStrings.view.selfieVideo.infoLabel.turnDocumentSide.text = textsViewCaptureVideoSelfie.getString(
                            "view_selfieVideo_infoLabel_turnDocumentSide"
                        )
                    "view_selfieVideo_filterLabel_turnTo_obverse" -> OBStrings.view.selfieVideo.filterLabel.turnTo.obverse.text = textsViewCaptureVideoSelfie.getString(
                            "view_selfieVideo_filterLabel_turnTo_obverse"
                        )
                    "view_selfieVideo_filterLabel_turnTo_reverse" -> OBStrings.view.selfieVideo.filterLabel.turnTo.reverse.text = textsViewCaptureVideoSelfie.getString(
                            "view_selfieVideo_filterLabel_turnTo_reverse"
                        )
                    "view_selfieVideo_warningToast_bandwidth" -> OBStrings.view.selfieVideo.warningToast.bandwidth.text = textsViewCaptureVideoSelfie.getString(
                            "view_selfieVideo_warningToast_bandwidth"
                        )
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Thirteen NFC info keys: a title, five numbered ID texts, six numbered passport texts and a
     * button. ID and passport have different counts, so text6 exists only for passport.
     */
    fun setTextsViewInfoCaptureNFC(textsViewInfoCaptureNFC: JSONObject) {
        val iterator = textsViewInfoCaptureNFC.keys()
        try {
            while (iterator.hasNext()) {
                when (iterator.next()) {
                    "view_nfcInfo_title" -> OBStrings.view.nfcInfo.title.text = textsViewInfoCaptureNFC.getString(
                            "view_nfcInfo_title"
                        )
                    "view_nfcInfo_id_text1" -> OBStrings.view.nfcInfo.id.text1.text = textsViewInfoCaptureNFC.getString(
                            "view_nfcInfo_id_text1"
                        )
                    "view_nfcInfo_id_text2" -> OBStrings.view.nfcInfo.id.text2.text = textsViewInfoCaptureNFC.getString(
                            "view_nfcInfo_id_text2"
                        )
                    "view_nfcInfo_id_text3" -> OBStrings.view.nfcInfo.id.text3.text = textsViewInfoCaptureNFC.getString(
                            "view_nfcInfo_id_text3"
                        )
                    "view_nfcInfo_id_text4" -> OBStrings.view.nfcInfo.id.text4.text = textsViewInfoCaptureNFC.getString(
                            "view_nfcInfo_id_text4"
                        )
                    "view_nfcInfo_id_text5" -> OBStrings.view.nfcInfo.id.text5.text = textsViewInfoCaptureNFC.getString(
                            "view_nfcInfo_id_text5"
                        )
                    "view_nfcInfo_passport_text1" -> OBStrings.view.nfcInfo.passport.text1.text = textsViewInfoCaptureNFC.getString(
                            "view_nfcInfo_passport_text1"
                        )
                    "view_nfcInfo_passport_text2" -> OBStrings.view.nfcInfo.passport.text2.text = textsViewInfoCaptureNFC.getString(
                            "view_nfcInfo_passport_text2"
                        )
                    "view_nfcInfo_passport_text3" -> OBStrings.view.nfcInfo.passport.text3.text = textsViewInfoCaptureNFC.getString(
                            "view_nfcInfo_passport_text3"
                        )
                    "view_nfcInfo_passport_text4" -> OBStrings.view.nfcInfo.passport.text4.text = textsViewInfoCaptureNFC.getString(
                            "view_nfcInfo_passport_text4"
                        )
                    "view_nfcInfo_passport_text5" -> OBStrings.view.nfcInfo.passport.text5.text = textsViewInfoCaptureNFC.getString(
                            "view_nfcInfo_passport_text5"
                        )
                    "view_nfcInfo_passport_text6" -> OBStrings.view.nfcInfo.passport.text6.text = textsViewInfoCaptureNFC.getString(
                            "view_nfcInfo_passport_text6"
                        )
                    "view_nfcInfo_button" -> OBStrings.view.nfcInfo.button.text = textsViewInfoCaptureNFC.getString(
                            "view_nfcInfo_button"
                        )
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Sixteen NFC capture keys: title, description and button, four nfcSteps labels and nine
     * readerModal messages.
     */
    fun setTextsViewCaptureNFC(textsViewCaptureNFC: JSONObject) {
        val iterator = textsViewCaptureNFC.keys()
        try {
            while (iterator.hasNext()) {
                when (iterator.next()) {
                    "view_nfcCapture_title" -> OBStrings.view.nfcCapture.title.text = textsViewCaptureNFC.getString(
                            "view_nfcCapture_title"
                        )
                    "view_nfcCapture_description" -> OBStrings.view.nfcCapture.description.text = textsViewCaptureNFC.getString(
                            "view_nfcCapture_description"
                        )
                    "view_nfcCapture_button" -> OBStrings.view.nfcCapture.button.text = textsViewCaptureNFC.getString(
                            "view_nfcCapture_button"
                        )
                    "view_nfcCapture_nfcSteps_accessControl" -> OBStrings.view.nfcCapture.nfcSteps.accessControl.text = textsViewCaptureNFC.getString(
                            "view_nfcCapture_nfcSteps_accessControl"
                        )
                    "view_nfcCapture_nfcSteps_personalData" -> OBStrings.view.nfcCapture.nfcSteps.personalData.text = textsViewCaptureNFC.getString(
                            "view_nfcCapture_nfcSteps_personalData"
                        )
                    "view_nfcCapture_nfcSteps_facePicture" -> OBStrings.view.nfcCapture.nfcSteps.facePicture.text = textsViewCaptureNFC.getString(
                            "view_nfcCapture_nfcSteps_facePicture"
                        )
                    "view_nfcCapture_nfcSteps_chipVerify" -> OBStrings.view.nfcCapture.nfcSteps.chipVerify.text = textsViewCaptureNFC.getString(
                            "view_nfcCapture_nfcSteps_chipVerify"
                        )
                    "view_nfcCapture_readerModal_reading" -> OBStrings.view.nfcCapture.readerModal.reading.text = textsViewCaptureNFC.getString(
                            "view_nfcCapture_readerModal_reading"
                        )
                    "view_nfcCapture_readerModal_success" -> OBStrings.view.nfcCapture.readerModal.success.text = textsViewCaptureNFC.getString(
                            "view_nfcCapture_readerModal_success"
                        )
                    "view_nfcCapture_readerModal_responseError" -> OBStrings.view.nfcCapture.readerModal.responseError.text = textsViewCaptureNFC.getString(
                            "view_nfcCapture_readerModal_responseError"
                        )
                    "view_nfcCapture_readerModal_connectionError" -> OBStrings.view.nfcCapture.readerModal.connectionError.text = textsViewCaptureNFC.getString(
                            "view_nfcCapture_readerModal_connectionError"
                        )
                    "view_nfcCapture_readerModal_tagNoValid" -> OBStrings.view.nfcCapture.readerModal.tagNoValid.text = textsViewCaptureNFC.getString(
                            "view_nfcCapture_readerModal_tagNoValid"
                        )
                    "view_nfcCapture_readerModal_verifyingDocument" -> OBStrings.view.nfcCapture.readerModal.verifyingDocument.text = textsViewCaptureNFC.getString(
                            "view_nfcCapture_readerModal_verifyingDocument"
                        )
                    "view_nfcCapture_readerModal_moreThanOneTagFound" -> OBStrings.view.nfcCapture.readerModal.moreThanOneTagFound.text = textsViewCaptureNFC.getString(
                            "view_nfcCapture_readerModal_moreThanOneTagFound"
                        )
                    "view_nfcCapture_readerModal_invalidMRZ" -> OBStrings.view.nfcCapture.readerModal.invalidMRZ.text = textsViewCaptureNFC.getString(
                            "view_nfcCapture_readerModal_invalidMRZ"
                        )
                    "view_nfcCapture_readerModal_keepDocumentCloser" -> OBStrings.view.nfcCapture.readerModal.keepDocumentCloser.text = textsViewCaptureNFC.getString(
                            "view_nfcCapture_readerModal_keepDocumentCloser"
                        )
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Three keys set the end view's title, description and button.
     */
    fun setTextsViewEnd(textsViewEnd: JSONObject) {
        val iterator = textsViewEnd.keys()
        try {
            while (iterator.hasNext()) {
                when (iterator.next()) {
                    "view_end_title" -> OBStrings.view.end.title.text = textsViewEnd.getString(
                            "view_end_title"
                        )
                    "view_end_description" -> OBStrings.view.end.description.text = textsViewEnd.getString(
                            "view_end_description"
                        )
                    "view_end_button" -> OBStrings.view.end.button.text = textsViewEnd.getString(
                            "view_end_button"
                        )
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Fifteen voice prompt keys. The key voice_manual_selfie uses snake case, while its target is
     * manualSelfie. All others follow voice_ plus the field name.
     */
    fun setTextsSynthesizer(textsSynthesizer: JSONObject) {
        val iterator = textsSynthesizer.keys()
        try {
            while (iterator.hasNext()) {
                when (iterator.next()) {
                    "voice_manual_selfie" -> OBStrings.voice.manualSelfie.text = textsSynthesizer.getString(
                            "voice_manual_selfie"
                        )
                    "voice_selfie" -> OBStrings.voice.selfie.text = textsSynthesizer.getString(
                            "voice_selfie"
                        )
                    "voice_rotateFace" -> OBStrings.voice.rotateFace.text = textsSynthesizer.getString(
                            "voice_rotateFace"
                        )
                    "voice_idFrontManual" -> OBStrings.voice.idFrontManual.text = textsSynthesizer.getString(
                            "voice_idFrontManual"
                        )
                    "voice_idFront" -> OBStrings.voice.idFront.text = textsSynthesizer.getString(
                            "voice_idFront"
                        )
                    "voice_idBackManual" -> OBStrings.voice.idBackManual.text = textsSynthesizer.getString(
                            "voice_idBackManual"
                        )
                    "voice_idBack" -> OBStrings.voice.idBack.text = textsSynthesizer.getString(
                            "voice_idBack"
                        )
                    "voice_passport" -> OBStrings.voice.passport.text = textsSynthesizer.getString(
                            "voice_passport"
                        )
                    "voice_certificate" -> OBStrings.voice.certificate.text = textsSynthesizer.getString(
                            "voice_certificate"
                        )
                    "voice_videoSelfieIDFront" -> OBStrings.voice.videoSelfieIDFront.text = textsSynthesizer.getString(
                            "voice_videoSelfieIDFront"
                        )
                    "voice_videoSelfieIDBack" -> OBStrings.voice.videoSelfieIDBack.text = textsSynthesizer.getString(
                            "voice_videoSelfieIDBack"
                        )
                    "voice_downDevice" -> OBStrings.voice.downDevice.text = textsSynthesizer.getString(
                            "voice_downDevice"
                        )
                    "voice_mrzID" -> OBStrings.voice.mrzID.text = textsSynthesizer.getString(
                            "voice_mrzID"
                        )
                    "voice_mrzPassport" -> OBStrings.voice.mrzPassport.text = textsSynthesizer.getString(
                            "voice_mrzPassport"
                        )
                    "voice_nfc" -> OBStrings.voice.nfc.text = textsSynthesizer.getString(
                            "voice_nfc"
                        )
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * title, retryButton and lastRetryButton are plain strings. Every view_error_description_ key
     * must hold an array, which parseTextDictionary turns into a list of Title. Some keys differ
     * from their fields: permissionsRejectedError goes to permissionsRejected, mrzScanTimeoutError
     * to mrzScanTimeout and timeoutNFCError to nfcReadError.
     */
    fun setTextsViewError(textsViewError: JSONObject) {
        val iterator = textsViewError.keys()
        try {
            while (iterator.hasNext()) {
                // A description key that holds a string instead of an array makes getJSONArray
                // throw and ends the loop. The key order in the JSON then decides which other
                // error texts were already applied.
                when (iterator.next()) {
                    "view_error_title" -> OBStrings.view.error.title.text = textsViewError.getString(
                            "view_error_title"
                        )
                    "view_error_retryButton" -> OBStrings.view.error.retryButton.text = textsViewError.getString(
                            "view_error_retryButton"
                        )
                    "view_error_lastRetryButton" -> OBStrings.view.error.lastRetryButton.text = textsViewError.getString(
                            "view_error_lastRetryButton"
                        )
                    "view_error_description_youngerUser" -> OBStrings.view.error.description.youngerUser.text = parseTextDictionary(
                            textsViewError.getJSONArray("view_error_description_youngerUser")
                        )
                    "view_error_description_documentCheckError" -> OBStrings.view.error.description.documentCheckError.text = parseTextDictionary(
                            textsViewError.getJSONArray("view_error_description_documentCheckError")
                        )
                    "view_error_description_newDeviceFlowError" -> OBStrings.view.error.description.newDeviceFlowError.text = parseTextDictionary(
                            textsViewError.getJSONArray("view_error_description_newDeviceFlowError")
                        )
                    "view_error_description_workflowError" -> OBStrings.view.error.description.workflowError.text = parseTextDictionary(
                            textsViewError.getJSONArray("view_error_description_workflowError")
                        )
                    "view_error_description_connectionError" -> OBStrings.view.error.description.connectionError.text = parseTextDictionary(
                            textsViewError.getJSONArray("view_error_description_connectionError")
                        )
                    "view_error_description_timeoutFacialError" -> OBStrings.view.error.description.timeoutFacialError.text = parseTextDictionary(
                            textsViewError.getJSONArray("view_error_description_timeoutFacialError")
                        )
                    "view_error_description_videoSelfieConnectionError" -> OBStrings.view.error.description.videoSelfieConnectionError.text = parseTextDictionary(
                            textsViewError.getJSONArray("view_error_description_videoSelfieConnectionError")
                        )
                    "view_error_description_selfieNoFace" -> OBStrings.view.error.description.selfieNoFace.text = parseTextDictionary(
                            textsViewError.getJSONArray("view_error_description_selfieNoFace")
                        )
                    "view_error_description_permissionsRejectedError" -> OBStrings.view.error.description.permissionsRejected.text = parseTextDictionary(
                            textsViewError.getJSONArray("view_error_description_permissionsRejectedError")
                        )
                    "view_error_description_mrzScanTimeoutError" -> OBStrings.view.error.description.mrzScanTimeout.text = parseTextDictionary(
                            textsViewError.getJSONArray("view_error_description_mrzScanTimeoutError")
                        )
                    "view_error_description_timeoutNFCError" -> OBStrings.view.error.description.nfcReadError.text = parseTextDictionary(
                            textsViewError.getJSONArray("view_error_description_timeoutNFCError")
                        )
                    "view_error_description_selfieBackground" -> OBStrings.view.error.description.selfieBackground.text = parseTextDictionary(
                            textsViewError.getJSONArray("view_error_description_selfieBackground")
                        )
                    "view_error_description_cardBackground" -> OBStrings.view.error.description.cardBackground.text = parseTextDictionary(
                            textsViewError.getJSONArray("view_error_description_cardBackground")
                        )

                }
            }
        } catch (e: JSONException) {
            // Logs only. Error texts assigned before the failing key remain set.
            e.printStackTrace()
        }
    }

    /**
     * Converts an array of objects, each with an optional title string and an optional description
     * array, into Title objects. Example:
     * [{"title":"A","description":["x","y"]},{"description":["z"]}] yields Title("A") with
     * subtitle [x, y] and Title("") with subtitle [z].
     */
    private fun parseTextDictionary(jsonArrayError: JSONArray): List<Title> {
        val errors: MutableList<Title> = ArrayList()
        var title: Title
        // Every element must be a JSON object. getJSONObject runs outside the per-element try, so
        // a non-object element throws out of this method and ends the caller's key loop.
        for (i in 0 until jsonArrayError.length()) {
            // Keys other than title and description in an element are ignored.
            val jsonObject = jsonArrayError.getJSONObject(i)
            val iterator = jsonObject.keys()
            // Reset for each element, so a missing title gives an empty string and a missing
            // description gives an empty subtitle list, never values left over from the previous
            // element.
            var titleText = ""
            val description: MutableList<String> = ArrayList()
            try {
                while (iterator.hasNext()) {
                    // Keys are visited in the order the iterator gives them. Since an object
                    // cannot hold a key twice, each branch runs at most once per element.
                    when (iterator.next()) {
                        "title" -> titleText = jsonObject.getString("title")
                        "description" -> {
                            val jsonArray = jsonObject.getJSONArray("description")
                            // This inner i shadows the element index and only counts description
                            // strings. The outer loop's position is unaffected.
                            for (i in 0 until jsonArray.length()) {
                                description.add(jsonArray.getString(i))
                            }
                        }
                    }
                }
                // The Title is built only after all keys of the element were read. An element
                // whose description is not an array is skipped entirely instead of being added
                // half-filled.
                title = Title(titleText)
                title.subtitle = description
                errors.add(title)

            } catch (e: JSONException) {
                // A failed element is logged and the loop moves on, so the returned list can be
                // shorter than the input array.
                e.printStackTrace()
            }
        }
        // The result keeps the input order of the successfully parsed elements. An empty array
        // returns an empty list.
        return errors
    }
}
