/*
 * Collects face-analysis results for the activity's bitmaps: the first detected face keys its
 * bitmap in faces, and comparePhoto runs when the shared counter equals listBitmap.size.
 */
package com.zenmeto.onboarding.facial.view

import android.graphics.Bitmap

import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.mlsdk.face.MLFace

import kotlin.jvm.internal.Ref

internal class AnalyzerBitmapSuccessListener(private val bitmap: Bitmap, private val activity: SessionActivity, private var i: Ref.IntRef) : OnSuccessListener<List<MLFace>> {
    override fun onSuccess(mLFaces: List<MLFace>?) {
        mLFaces?.let {
            if (it.isNotEmpty()) {
                activity.faces.put(it[0], bitmap)
            }
        }
        // Counted even when no face was found, so comparePhoto still runs.
        i.element++
        if (i.element == activity.listBitmap.size) {
            activity.comparePhoto()
        }
    }
}
