/*
 * Speaks fixed prompt texts for onboarding steps through the Android TextToSpeech engine, in the
 * locale derived from OBConfig.voiceLanguage. The engine initialises asynchronously, and speech
 * requests are dropped in three cases: until the init callback reports success, while the engine
 * is already speaking, or when OBConfig.voiceEnable is false. Callers should call release to shut
 * the engine down once prompts are no longer needed.
 */
package com.zenmeto.onboarding.speech_synthesizer

import android.content.Context
import android.os.Build
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import com.zenmeto.onboarding.OBConfig
import com.zenmeto.textos.OBStrings
import java.util.Locale

class SpeechSynthesizer(val context: Context){
    private val textToSpeech: TextToSpeech
    private var textToSpeechReady = false

    init {
        textToSpeech = TextToSpeech(
                context,
                TextToSpeech.OnInitListener {
                    if (it == TextToSpeech.SUCCESS) {
                        textToSpeechReady = true
                    }

                }
        )

        // The Voice class and the voice property require API 21, so older devices keep the
        // engine's default voice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val voice = Voice("Voice", voiceLocale(), Voice.QUALITY_HIGH, Voice.LATENCY_HIGH, false, null)
            textToSpeech.voice = voice
        }
    }

    @Synchronized
    fun speech(voiceStep: VoiceStep) {
        // A request that arrives while speech is in progress is discarded, not queued, even though
        // QUEUE_ADD is passed below.
        if (!textToSpeech.isSpeaking && textToSpeechReady && OBConfig.voiceEnable) {
            textToSpeech.setLanguage(
                    voiceLocale()
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The four-argument speak overload with an utterance id exists only from API 21;
                // older devices use the three-argument form.
                textToSpeech.speak(voiceStep.text, TextToSpeech.QUEUE_ADD, null, "1")
            } else {
                textToSpeech.speak(voiceStep.text, TextToSpeech.QUEUE_ADD, null)
            }
        }
    }

    fun release(){
        textToSpeech.shutdown()
    }

    private fun voiceLocale(): Locale {
        val parts = OBConfig.voiceLanguage.language.split("-")
        // For example "es-ES" gives Locale("es", "ES"); a value without a hyphen gives an empty
        // country.
        return Locale(parts[0], parts.getOrElse(1) { "" })
    }

    enum class VoiceStep(val text: String) {
        ID_FRONT(OBStrings.voice.idFront.text),
        ID_FRONT_MANUAL(OBStrings.voice.idFrontManual.text),
        ID_BACK(OBStrings.voice.idBack.text),
        ID_BACK_MANUAL(OBStrings.voice.idBackManual.text),
        PASSPORT(OBStrings.voice.passport.text),
        CERTIFICATE(OBStrings.voice.certificate.text),
        MRZ_ID(OBStrings.voice.mrzID.text),
        MRZ_PASSPORT(OBStrings.voice.mrzPassport.text),
        NFC(OBStrings.voice.nfc.text),
        SELFIE(OBStrings.voice.selfie.text),
        SELFIE_MANUAL(OBStrings.voice.manualSelfie.text),
        VIDEO_SELFIE_ID_FRONT(OBStrings.voice.videoSelfieIDFront.text),
        VIDEO_SELFIE_ID_BACK(OBStrings.voice.videoSelfieIDBack.text),
        DOWN_DEVICE(OBStrings.voice.downDevice.text),
        RAISE_DEVICE(OBStrings.voice.downDevice.text),
        ROTATE_FACE(OBStrings.voice.rotateFace.text)
    }

    enum class VoiceLanguage(val language: String){
        spanishSpain("es-ES"),
        spainshMexico("es-MX"),
        spainshArgentina("es-AR"),
        catalanSpain("ca-ES"),
        basqueSpain("eu-ES"),
        spanishColombia("es-CO"),
        englishGB("en-GB"),
        englishUS("en-US"),
        englishCA("en-CA"),
        frenchFR("fr-FR")
    }
}
