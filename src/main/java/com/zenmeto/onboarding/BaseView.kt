/*
 * Display helpers a screen offers: show or hide a view, optionally animated with an end callback,
 * and a centred toast.
 */
package com.zenmeto.onboarding

import android.view.View
import com.zenmeto.onboarding.commons.entity.ViewUtils

interface BaseView {
    fun showView(view: View?)
    fun hideView(view: View?)
    fun showViewAnimatedDown(view: View?, listener: ViewUtils.AnimationFinish?)
    fun hideViewAnimatedUp(view: View?, listener: ViewUtils.AnimationFinish?)
    fun showViewAnimatedBottomUp(view: View?)
    fun showCenterToast(text: String?, duration: Int)
}
