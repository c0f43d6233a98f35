package com.zenmeto.onboarding.facial.view

import android.graphics.Bitmap
import com.huawei.hms.mlsdk.common.MLFrame
import kotlin.jvm.internal.Ref

class FrameAnalysisRunnable(val activity: SelfieActivity, val bitmap: Bitmap?, val isRotate: Ref.BooleanRef): Runnable {

    override fun run() {
        // Se analiza cada frame
        activity.analyzer!!.asyncAnalyseFrame(MLFrame.fromBitmap(bitmap))
                .addOnSuccessListener(FaceRotationSuccessListener(this))
                .addOnFailureListener(FaceAnalysisFailureListener(this))
                .addOnCompleteListener {
                    // Posted once this frame's analysis has finished, so isRotate reflects its result.
                    activity.runOnUiThread(FaceStateUpdateRunnable(this))
                }
    }
}
