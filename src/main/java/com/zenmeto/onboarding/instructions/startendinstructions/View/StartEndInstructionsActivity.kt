/*
 * Shows either the initial or the final instructions screen of the onboarding workflow. onCreate
 * reads the step object from the intent extras, and its stepTypeValue resolves lazily into
 * stepType. initView uses that type to fill a title and description list, set the button text,
 * fire delegate events and load the workflow's step guide. onCreate then builds the presenter with
 * the same stepType. Button clicks go to the presenter, which finishes the activity.
 */
package com.zenmeto.onboarding.instructions.startendinstructions.View

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenmeto.R
import com.zenmeto.onboarding.ObBaseActivity
import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.commons.entity.ResourcesUtils
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.commons.entity.step.process.InitialEndInstructionsStep
import com.zenmeto.onboarding.commons.entity.workflow.OBEventsDelegate
import com.zenmeto.onboarding.instructions.StartUpStepsAdapter
import com.zenmeto.onboarding.instructions.startendinstructions.Presenter.StartEndInstructionsPresenter
import com.zenmeto.onboarding.instructions.startendinstructions.Protocol.StartEndInstructionsContract
import com.zenmeto.onboarding.model.DataInfo
import com.zenmeto.onboarding.utils.RecyclerDataInfo
import com.zenmeto.textos.OBStrings

class StartEndInstructionsActivity : ObBaseActivity(), StartEndInstructionsContract.View {

    val STARTEND_INSTRUCTIONS_OBJECT = "start_instructions_object"

    lateinit var presenter : StartEndInstructionsPresenter

    var initialEndInstructionObject : InitialEndInstructionsStep.InitialEndInstructionObject ?= null

    val stepType : ObStep.ObStepType? by lazy {
        initialEndInstructionObject?.stepTypeValue?.let { ObStep.ObStepType.getFromValue(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_start_end)

        userId = ObCore.userId
        val intent = intent
        // The cast targets a non-null type, so a missing extra throws here instead of leaving the
        // field null.
        initialEndInstructionObject = intent.extras?.get(STARTEND_INSTRUCTIONS_OBJECT) as InitialEndInstructionsStep.InitialEndInstructionObject

        initView()

        presenter =
            StartEndInstructionsPresenter(
                this,
                this,
                stepType
            )
        // onViewCreated runs before bindView; the presenter's onViewCreated only touches analytics
        // and status, not the view.
        presenter.onViewCreated()
        presenter.bindView(this)
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on every resume so ObCore holds this activity as the current context while it
        // is in front.
        ObCore.startActivityContext = this
    }

    override fun startActivity(intent: Intent?) {
        // Links with the "privacy" scheme are redirected to the configured privacy URL
        if (intent != null && intent.scheme != null && intent.scheme == "privacy") {
            intent.data =
                Uri.parse(ResourcesUtils.getStringAttribute(this, R.attr.privacyUrl))
            // Re-enters this override with the replaced data, so the scheme of the configured URL
            // decides which branch runs next.
            startActivity(intent)
        } else {
            super.startActivity(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.unbindView()
    }

    fun initView() {
        val infoList = ArrayList<DataInfo>()

        // INITIAL_INSTRUCTIONS fires ON_PROCCESS_START then INITIAL_INSTRUCTIONS_OPEN.
        // END_INSTRUCTIONS fires OBVERSE_INSTRUCTIONS_OPEN. A null or any other type shows a
        // single "Not init" row and button label and fires no events.
        when (stepType) {
            ObStep.ObStepType.INITIAL_INSTRUCTIONS -> {
                val infoName = OBStrings.view.start.title.text
                val infoData =
                    Html.fromHtml(OBStrings.view.start.description.text)

                infoList.add(DataInfo(infoName, infoData))
                findViewById<AppCompatButton>(R.id.bt_init_finish).text =
                    OBStrings.view.start.button.text
                ObCore.OBEventsDelegateListener?.currentEvent(OBEventsDelegate.CurrentEvent.ON_PROCCESS_START)
                ObCore.OBEventsDelegateListener?.currentEvent(
                    OBEventsDelegate.CurrentEvent.INITIAL_INSTRUCTIONS_OPEN
                )
            }
            ObStep.ObStepType.END_INSTRUCTIONS -> {
                val infoName = OBStrings.view.end.title.text
                val infoData =
                    Html.fromHtml(OBStrings.view.end.description.text)

                infoList.add(DataInfo(infoName, infoData))
                findViewById<AppCompatButton>(R.id.bt_init_finish).text =
                    OBStrings.view.end.button.text
                ObCore.OBEventsDelegateListener
                    ?.currentEvent(OBEventsDelegate.CurrentEvent.OBVERSE_INSTRUCTIONS_OPEN)
            }
            else -> {
                val infoName = "Not init"
                val infoData =
                    Html.fromHtml("")
                infoList.add(DataInfo(infoName, infoData))
                findViewById<AppCompatButton>(R.id.bt_init_finish).text =
                    "Not init"

            }
        }

        // The listener refers to the lateinit presenter before onCreate assigns it, which works
        // because a click can only arrive after onCreate has returned.
        findViewById<AppCompatButton>(R.id.bt_init_finish).setOnClickListener {
            presenter.onClickedButton()
        }

        findViewById<RecyclerView>(R.id.rv_data_info).layoutManager =
            LinearLayoutManager(this)

        findViewById<RecyclerView>(R.id.rv_data_info).isNestedScrollingEnabled = false

        findViewById<RecyclerView>(R.id.rv_data_info).adapter = RecyclerDataInfo(this, infoList)

        findViewById<RecyclerView>(R.id.steps_guide).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.steps_guide).isNestedScrollingEnabled = false

        // The step guide gets an adapter only when a workflow is present and returns its start-up
        // steps; otherwise the list keeps just its layout manager and shows nothing.
        val rowItems = ObCore.workflow?.getStepsOnStartUp()
        if (rowItems != null) {
            val adapter = StartUpStepsAdapter(rowItems, stepType)
            findViewById<RecyclerView>(R.id.steps_guide).adapter = adapter
        }
    }
}
