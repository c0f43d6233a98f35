/*
 * Shows the face-OK text in the bottom bar, and does nothing when the activity has no bottom bar
 * fragment.
 */
package com.zenmeto.onboarding.facial.view

class SetFaceOkDescriptionRunnable(val owner: ShowFaceOkDescriptionRunnable): Runnable {
    override fun run() {
        if(owner.activity.bottomBarFragment!=null) {
            owner.activity.bottomBarFragment?.setDescription(owner.activity.facialDataObject?.stylesStringsData?.faceOkText)
        }
    }
}
