package com.zenmeto.onboarding.facial.view

import com.suaro.realtimesample.capturer.view.CapturerFragment

/** What the manual-selfie overlay changes on the selfie screens (SelfieActivity, SessionActivity). */
interface ManualSelfieScreen {
    val capturerFragment: CapturerFragment
    var elevatedDevice: Boolean
}
