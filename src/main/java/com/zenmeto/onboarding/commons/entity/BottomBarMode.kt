package com.zenmeto.onboarding.commons.entity

/** What the bottom bar of a capture screen shows. */
enum class BottomBarMode {
    PHOTO, PHOTO_SELFIE, PROGRESS, PERCENT, PROCESSING_FRONT, PROCESSING_BACK, CHECK, REC, SELFIE, DOCUMENT_BACK
}
