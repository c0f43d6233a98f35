/*
 * Error screen contract: the interactor builds the layout item for an ObErrorCode and returns it
 * through OnFinish.
 */
package com.zenmeto.onboarding.error

import com.zenmeto.onboarding.commons.entity.ObErrorCode
import com.zenmeto.onboarding.error.entity.ObErrorItem

interface ObError {
    interface Interactor {
        fun performLayoutInfo(errorCode: ObErrorCode)

        interface OnFinish {
            fun onPerformLayout(item: ObErrorItem)
        }
    }
}
