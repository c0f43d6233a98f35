/*
 * Keeps a started flag that only start and stop change, and a lastYuvImage property that is always
 * null.
 */
package com.zenmeto.onboarding.facial.entity

import android.content.Context
import android.graphics.YuvImage

class CustomFaceDetector(context: Context){

    val lastYuvImage: YuvImage? = null

    var isStart: Boolean = false
        private set

    fun start(){
        isStart = true
    }

    fun stop(){
        isStart = false
    }
}
