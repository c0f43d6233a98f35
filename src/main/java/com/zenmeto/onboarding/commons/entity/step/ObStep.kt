/*
 * Base type for onboarding steps: each concrete step sets obStepType and may set rowItem, and
 * execute then does the step's work with the current activity, which may be null. ObStepType gives
 * each step kind a number from 1 to 21 and a name string, and its companion looks a constant up by
 * either one.
 */
package com.zenmeto.onboarding.commons.entity.step

import com.zenmeto.onboarding.ObBaseActivity
import com.zenmeto.onboarding.instructions.StartUpHolder

abstract class ObStep {

    /**
     * Must be assigned before it is read, because ObDocCaptureStep.execute reads it; the shown
     * subclasses set it in their init blocks.
     */
    open lateinit var obStepType: ObStepType

    var rowItem: StartUpHolder.RowItem? = null

    enum class ObStepType constructor(val value: Int, val stepName: String) {
        ID_BACK_INSTRUCTIONS(1, "ID_BACK_INSTRUCTIONS"),
        ID_FRONT_INSTRUCTIONS(2, "ID_FRONT_INSTRUCTIONS"),
        ID_MRZ_INSTRUCTIONS(3, "ID_MRZ_INSTRUCTIONS"),
        PASSPORT_MRZ_INSTRUCTIONS(4, "PASSPORT_MRZ_INSTRUCTIONS"),
        PASSPORT_INSTRUCTIONS(5, "PASSPORT_INSTRUCTIONS"),
        SELFIE_INSTRUCTIONS(6, "SELFIE_INSTRUCTIONS"),
        VIDEOSELFIE_INSTRUCTIONS(7, "VIDEOSELFIE_INSTRUCTIONS"),
        SELFIE(8, "SELFIE"),
        ID_FRONT(9, "ID_FRONT"),
        ID_BACK(10, "ID_BACK"),
        VIDEO_SELFIE(11, "VIDEO_SELFIE"),
        MRZ(12, "MRZ"),
        NFC(13, "NFC"),
        PASSPORT(14, "PASSPORT"),
        RETRY(15, "RETRY"),
        INITIAL_INSTRUCTIONS(16, "INITIAL_INSTRUCTIONS"),
        END_INSTRUCTIONS(17, "END_INSTRUCTIONS"),
        ERROR(18, "ERROR"),
        MANUAL(19, "MANUAL"),
        CERTIFICATE(20, "CERTIFICATE"),
        SELFIE_VIDEO(21, "SELFIE_VIDEO");

        companion object {
            /**
             * Scans the constants in order and returns null instead of throwing when nothing
             * matches; for example, 13 gives NFC and 0 gives null.
             */
            fun getFromValue(value: Int): ObStepType? {
                values().forEach {
                    if (it.value == value) {
                        return it
                    }
                }
                return null
            }

            /**
             * Every stepName equals its constant's name, so this works like valueOf but yields
             * null for an unknown name.
             */
            fun getFromName(stepName: String): ObStepType? {
                values().forEach {
                    if (it.stepName == stepName) {
                        return it
                    }
                }
                return null
            }
        }
    }

    abstract fun execute(baseActivity: ObBaseActivity?)
}
