/*
 * Handles face detection results for one bitmap in a batch and keeps the first detected face,
 * keyed to that bitmap.
 */
package com.zenmeto.onboarding.facial.view

import android.graphics.Bitmap
import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.mlsdk.face.MLFace
import kotlin.jvm.internal.Ref

class AnalyzerBitmapFaceListener(private val bitmap: Bitmap, private val activity: SelfieActivity, private val index: Ref.IntRef) : OnSuccessListener<List<MLFace>> {
    override fun onSuccess(mlFaces: List<MLFace>?) {
        if(!mlFaces.isNullOrEmpty()) { activity.faces.put(mlFaces[0], bitmap) }
        // The shared counter advances even when no face is found, so comparePhoto runs once every
        // listed bitmap has reported.
        index.element += 1
        if(index.element == activity.listBitmap.size) { activity.comparePhoto() }
    }
}
