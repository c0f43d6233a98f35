/*
 * Sets the activity's stop flag when frame face analysis fails, just as a successful rotation
 * check does.
 */
package com.zenmeto.onboarding.facial.view

import com.huawei.hmf.tasks.OnFailureListener

class FaceAnalysisFailureListener(val owner: FrameAnalysisRunnable) : OnFailureListener {

    override fun onFailure(e: Exception) {
        owner.activity.stop = true
    }

}
