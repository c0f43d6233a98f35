package com.zenmeto.onboarding.capturer.entity.mrz

/** ICAO 9303 machine readable zone formats: TD1 (ID card, 3x30), TD2 (2x36), TD3 (passport, 2x44). */
enum class MRZTypes {
    TD1, TD2, TD3
}
