package com.zenmeto.onboarding.facial.entity

/** What the face guidance sees in the camera frame. */
enum class FaceState {
    NO_DETECTION,
    DETECTED,
    CLOSER,
    FURTHER,
    ROTATED,
    MULTI_FACE
}
