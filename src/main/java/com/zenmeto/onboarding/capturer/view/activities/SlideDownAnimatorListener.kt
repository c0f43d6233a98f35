/*
 * Hides the view when its animation ends, then resets alpha and vertical offset so it appears
 * normally when shown again.
 */
package com.zenmeto.onboarding.capturer.view.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class SlideDownAnimatorListener(private val view: View) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        view.visibility = View.GONE
        view.alpha = 1f
        view.translationY = 0f
    }
}
