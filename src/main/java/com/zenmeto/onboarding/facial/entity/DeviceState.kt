package com.zenmeto.onboarding.facial.entity

/** How the device is held, from the accelerometer: upright, tilted up or tilted down. */
enum class DeviceState {
    RECT,
    UP,
    DOWN
}
