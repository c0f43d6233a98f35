/*
 * Shows the error screen for a failed step. onCreate maps the incoming code and asks
 * ObErrorInteractor for the layout. onPerformLayout fills the title, tip list and button from the
 * returned ObErrorItem. The button's action then either reruns the step through ObRouter or
 * reports a workflow error to ObCore's listener.
 */
package com.zenmeto.onboarding.error.view.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenmeto.R
import com.zenmeto.onboarding.ObBaseActivity
import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.commons.entity.ObErrorCode
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.commons.entity.step.process.ObErrorStep
import com.zenmeto.onboarding.commons.entity.workflow.ObWorkflowError
import com.zenmeto.onboarding.commons.router.ObRouter
import com.zenmeto.onboarding.error.ObError
import com.zenmeto.onboarding.error.entity.ObErrorActions
import com.zenmeto.onboarding.error.entity.ObErrorItem
import com.zenmeto.onboarding.error.interactor.ObErrorInteractor
import com.zenmeto.onboarding.model.DataInfo
import com.zenmeto.onboarding.utils.RecyclerDataInfo

/**
 * The error screen of a failed step: its title, what went wrong with tips, and one button. RETRY
 * runs the failed step again; GO_INIT ends the flow with the error.
 */
class ObErrorActivity : ObBaseActivity(), ObError.Interactor.OnFinish {

    /**
     * Kept so that GO_INIT can report its name; it stays UNKNOWN_ERROR when the extra is missing.
     */
    private var errorCode = ObErrorCode.UNKNOWN_ERROR

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ob_error_step)
        val data = intent.getParcelableExtra<ObErrorStep.ObErrorStepDataObject>("error_step_dataobject")
        // A missing extra, or a code that matches no ObErrorCode, becomes UNKNOWN_ERROR; 112 gives
        // DOC_FATAL_ERROR.
        errorCode = data?.let { ObErrorCode.fromValue(it.errorCode) } ?: ObErrorCode.UNKNOWN_ERROR
        ObErrorInteractor(this, this).performLayoutInfo(errorCode)
    }

    override fun onPerformLayout(item: ObErrorItem) {
        findViewById<TextView>(R.id.tv_error_title).text = item.title
        // Each error type becomes one row: its description, and its tips joined one per line. A
        // null list gives no rows.
        val rows = item.errorTypeList.orEmpty().map { DataInfo(it.desc, it.tips?.joinToString("\n")) }
        findViewById<RecyclerView>(R.id.rv_error_tips).apply {
            layoutManager = LinearLayoutManager(this@ObErrorActivity)
            adapter = RecyclerDataInfo(this@ObErrorActivity, rows)
        }
        findViewById<AppCompatButton>(R.id.bt_error_action).apply {
            text = item.buttonText
            setOnClickListener { onAction(item.action) }
        }
    }

    private fun onAction(action: ObErrorActions?) {
        // The screen closes first, whichever action follows.
        finish()
        if (action == ObErrorActions.RETRY) {
            // Reports the ERROR step as succeeded through ObRouter, which passes it to ObCore so
            // the failed step runs again.
            ObRouter().next(ObErrorStep.ObErrorStepResult(true), true, ObStep.ObStepType.ERROR, null)
        } else {
            // Any action other than RETRY, null included, ends the workflow with
            // UNKNOWN_ERROR_ON_FINISH_SDK and the code's name; with no listener set, nothing is
            // reported.
            ObCore.workflowListener?.onWorkFlowError(ObWorkflowError.UNKNOWN_ERROR_ON_FINISH_SDK, errorCode.name)
        }
    }
}
