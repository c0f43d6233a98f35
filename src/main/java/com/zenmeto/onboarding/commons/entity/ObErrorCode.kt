package com.zenmeto.onboarding.commons.entity

/**
 * The errors a step reports to the error screen. Values start at 100 so that they stay apart from
 * the ObWorkflowError ordinals that some steps send through the same channel.
 */
enum class ObErrorCode(private val value: Int) {
    NEW_DEVICE_ERROR(100),
    CAMERA_PERMISSION_REJECTED(101),
    AUDIO_PERMISSION_REJECTED(102),
    PERMISSIONS_CAMERA_STORAGE(103),
    DOC_SCAN_INTERRUPTED(110),
    DOC_DETECTED_ERROR_RESULT(111),
    DOC_FATAL_ERROR(112),
    CHECK_DOC_ERROR(113),
    SEND_DOC_ERROR(114),
    YOUNGER_USER(115),
    SEND_EVIDENCES_FATAL_ERROR(116),
    FACE_SCAN_INTERRUPTED(120),
    FACE_SCAN_TIMEOUT(121),
    NOT_FACE_DETECTOR(122),
    SEND_FACE_ERROR(123),
    ANTISPOOFING(124),
    ANTISPOOFING_AGE_RANGE(125),
    FACE_CHANNEL_CONNECTION_ERROR(126),
    FACE_CHANNEL_INTERRUPTED(127),
    FACE_NOT_ID_OR_TOKEN_FOUND(128),
    LOW_VIDEO_BPS(129),
    MRZ_SCAN_TIMEOUT(130),
    NFC_SCAN_TIMEOUT(140),
    /** Any other code, such as an ObWorkflowError ordinal. */
    UNKNOWN_ERROR(199);

    fun value(): Int = value

    companion object {
        fun fromValue(value: Int): ObErrorCode? = values().firstOrNull { it.value == value }
    }
}
