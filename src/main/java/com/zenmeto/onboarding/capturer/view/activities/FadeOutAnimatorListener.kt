/*
 * Animator listener that sets the given view to GONE when an animation ends, removing it from
 * layout after a fade.
 */
package com.zenmeto.onboarding.capturer.view.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class FadeOutAnimatorListener( private val viewToFadeOut : View) : AnimatorListenerAdapter(){
    override fun onAnimationEnd(animation: Animator) {
        viewToFadeOut.visibility = View.GONE
    }
}
