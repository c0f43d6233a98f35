/*
 * Screen calls shared by steps: cancel dialog, bar hiding and progress.
 */
package com.zenmeto.onboarding.commons

interface ObBase {
    interface View {
        fun showCancelProcessdialog()
        fun hideBar()
        fun showProgress(text: String?)
        fun dismissProgress()
    }
}
