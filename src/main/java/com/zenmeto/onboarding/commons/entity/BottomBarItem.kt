package com.zenmeto.onboarding.commons.entity

import java.io.Serializable

/** The bottom bar's icon and text. */
class BottomBarItem(val iconId: Int, val description: String?) : Serializable
