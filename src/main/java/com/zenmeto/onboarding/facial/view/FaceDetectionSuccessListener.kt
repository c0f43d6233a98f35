/*
 * Handles one face-detection result for each captured bitmap. The first detected face, if any, is
 * mapped to its bitmap, and a counter shared by all the listeners is incremented; the callback
 * that brings the counter to the size of listBitmap starts the photo comparison.
 */
package com.zenmeto.onboarding.facial.view

import android.graphics.Bitmap
import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.mlsdk.face.MLFace
import kotlin.jvm.internal.Ref

class FaceDetectionSuccessListener(
    private val bitmap: Bitmap,
    private val activity: SelfieVideoActivity,
    private val index: Ref.IntRef
) :
    OnSuccessListener<List<MLFace?>?> {
    override fun onSuccess(mlFaces: List<MLFace?>?) {
        if (mlFaces != null && mlFaces.isNotEmpty()) {
            activity.faces[mlFaces[0]] = bitmap
        }

        index.element = index.element + 1
        // comparePhoto still runs when no bitmap had a face, because the counter grows on every
        // callback, with or without faces.
        if (index.element == activity.listBitmap.size) {
            activity.comparePhoto()
        }
    }
}
