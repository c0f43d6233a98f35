package com.zenmeto.onboarding.commons.entity

import com.zenmeto.onboarding.commons.entity.step.ObStep

/** Where a step is: its type, its state and, optionally, more detail. */
class ObStatusInfo(val stepType: ObStep.ObStepType?, val state: State, val additionalInfo: String? = state.name) {

    enum class State {
        START, END, ERROR, ERROR_UPLOAD_FILE, UPLOADED,
        VIDEO_FRONT_START, VIDEO_FRONT_OK, VIDEO_BACK_START, VIDEO_BACK_OK
    }
}
