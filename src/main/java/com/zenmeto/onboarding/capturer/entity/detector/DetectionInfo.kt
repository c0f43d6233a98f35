package com.zenmeto.onboarding.capturer.entity.detector

/** What the detector found in one preview frame: the guide frame's sides it sees and the focus. */
class DetectionInfo {
    @JvmField var focusScore: Float = 0f
    @JvmField var topEdge: Boolean = false
    @JvmField var bottomEdge: Boolean = false
    @JvmField var leftEdge: Boolean = false
    @JvmField var rightEdge: Boolean = false

    fun numberOfSidesDetected(): Int = listOf(topEdge, bottomEdge, leftEdge, rightEdge).count { it }

    fun detected(): Boolean = numberOfSidesDetected() == 4
}
