/*
 * Contract of the start and end instructions screen; its view and interactor declare no members.
 */
package com.zenmeto.onboarding.instructions.startendinstructions.Protocol

interface StartEndInstructionsContract {
    interface View

    interface Presenter {
        fun bindView(view: View)
        fun unbindView()
        fun onViewCreated()
        fun onClickedButton()
    }

    interface Interactor
}
