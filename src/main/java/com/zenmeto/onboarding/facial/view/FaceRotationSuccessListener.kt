/*
 * Turns one frame's face detection result into the shared rotation flag that
 * FaceStateUpdateRunnable reads afterwards.
 */
package com.zenmeto.onboarding.facial.view

import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.mlsdk.face.MLFace

class FaceRotationSuccessListener(val owner: FrameAnalysisRunnable) : OnSuccessListener<List<MLFace>> {

    override fun onSuccess(faces: List<MLFace>?) {
        // With null or empty results, the flag keeps its previous value and stop stays unset.
        if(faces==null) {
            return
        }
        if (!faces.isEmpty()) {
            val rotationAngleY = faces[0].rotationAngleY
            val rotationAngleZ = faces[0].rotationAngleZ
            owner.activity.stop = true
            // Only the first face counts, and a Y or Z angle at or beyond ±15 marks it rotated.
            // For example, 14.9 passes but -15 does not.
            owner.isRotate.element = (rotationAngleY <= -15
                    || rotationAngleY >= 15
                    || rotationAngleZ <= -15
                    || rotationAngleZ >= 15)
        }
    }
}
