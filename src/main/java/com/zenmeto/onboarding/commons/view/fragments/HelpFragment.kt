/*
 * Shows a help panel for one onboarding capture step: a title and a list of tips chosen by step
 * type, plus a close button. newInstance places the step type in the fragment arguments, and
 * onCreate reads it back. onCreateView then creates ViewUtils, fills in the texts and attaches a
 * HelpAdapter to the list. show() and dismiss() animate the panel down into view and back up out
 * of it. After the exit animation, the host activity gets onDismiss; onAttach requires that host
 * to implement OnVisibleListener.
 */
package com.zenmeto.onboarding.commons.view.fragments

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenmeto.R
import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.bam2.entity.enums.ObBamButton
import com.zenmeto.onboarding.bam2.entity.enums.ObEvents
import com.zenmeto.onboarding.commons.entity.ViewUtils
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.commons.view.adapter.HelpAdapter
import com.zenmeto.textos.OBStrings

class HelpFragment : Fragment(), View.OnClickListener {

    /**
     * The panel that show and dismiss animate. It is assigned in setupView, so both methods need
     * onCreateView to have run first.
     */
    private var helpLayout: FrameLayout? = null
    private var viewUtils: ViewUtils? = null
    private val TAG = HelpFragment::class.java.name
    /**
     * Read from the arguments in onCreate. A null value gives an empty title and no tips.
     */
    private var stepType: ObStep.ObStepType? = null
    private var listener: OnVisibleListener? = null

    private var userId: String? = null
    private val obCore = ObCore

    companion object {
        /**
         * Runs once, when the companion is first initialized, so AppCompat can load vector
         * drawables from resources before any instance is created.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        private const val ARG_STEP_TYPE = "step_type"

        /**
         * The type is stored in the arguments Bundle as well as in the field. This lets onCreate
         * restore it when the system recreates the fragment through its no-argument constructor,
         * which leaves the field null.
         */
        fun newInstance(stepType: ObStep.ObStepType?) :HelpFragment {
            val myFragment = HelpFragment()
            myFragment.stepType = stepType
            val args = Bundle()
            args.putSerializable(ARG_STEP_TYPE, stepType)
            myFragment.arguments = args
            return myFragment
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host must implement OnVisibleListener; otherwise attaching fails at once with a
        // ClassCastException.
        if (context is OnVisibleListener) {
            listener = context
        } else {
            throw ClassCastException(
                    context.toString() + " must implement HelpFragment.OnVisibleListener")
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {}

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        // The cast accepts null, so a missing or null argument leaves stepType null.
        arguments?.let { stepType = it.getSerializable(ARG_STEP_TYPE) as ObStep.ObStepType? }
        userId = obCore.userId
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val contentView = inflater.inflate(R.layout.fragment_help, container, false)

        if (contentView != null) {
            setupVariables()
            // setupTexts runs before setupView, so the title chosen per step type in setupView
            // replaces the one it sets.
            setupTexts(contentView)
            setupView(contentView)

        } else {
            return null
        }
        return contentView
    }


    private fun setupTexts(rootView: View){
        val closeBtn :AppCompatButton = rootView.findViewById(R.id.close_help_region)
        closeBtn.text = OBStrings.view.help.button.text

        val title :TextView = rootView.findViewById(R.id.tv_title_help)
        title.text = OBStrings.view.help.id.title.text
    }

    private fun setupVariables() {
        // Needs an attached activity. It is called from onCreateView, which runs only while the
        // fragment is attached.
        viewUtils = ViewUtils(activity!!)
    }

    private fun setupView(rootView: View) {
        helpLayout = rootView.findViewById(R.id.fl_view_help)

        // Title groups differ from the tip groups: SELFIE and VIDEO_SELFIE share one tip list in
        // HelpAdapter but get separate titles here.
        when (stepType) {
            ObStep.ObStepType.SELFIE -> rootView.findViewById<TextView>(R.id.tv_title_help).text = OBStrings.view.help.selfie.title.text
            ObStep.ObStepType.VIDEO_SELFIE -> rootView.findViewById<TextView>(R.id.tv_title_help).text = OBStrings.view.help.selfieVideo.title.text
            ObStep.ObStepType.ID_FRONT, ObStep.ObStepType.ID_BACK -> rootView.findViewById<TextView>(R.id.tv_title_help).text = OBStrings.view.help.id.title.text
            ObStep.ObStepType.PASSPORT, ObStep.ObStepType.CERTIFICATE -> rootView.findViewById<TextView>(R.id.tv_title_help).text = OBStrings.view.help.passport.title.text
            else -> {
                rootView.findViewById<TextView>(R.id.tv_title_help).text = ""
            }
        }

        val rvTips = rootView.findViewById<RecyclerView>(R.id.help_tips)
        rvTips.layoutManager = LinearLayoutManager(activity)
        rvTips.adapter = HelpAdapter(activity!!, stepType)

        // This is the same button that setupTexts labelled; here it also gets this fragment as its
        // click handler.
        val btnHelp = rootView.findViewById<AppCompatButton>(R.id.close_help_region)
        btnHelp.text = OBStrings.view.help.button.text
        btnHelp.setOnClickListener(this)

    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.close_help_region -> {
                // Records the close click through ObCore.obBAM before the panel starts hiding.
                ObCore.obBAM!!.addEvent(ObEvents.BUTTON_CLICK, ObBamButton.CLOSE_HELP_BUTTON.type())
                dismiss()
            }
            else -> {
            }
        }
    }

    /**
     * Close the help view
     */
    fun dismiss() {
        // onDismiss reaches the listener only when the hide animation reports completion, not at
        // the moment the button is pressed.
        viewUtils!!.hideViewAnimatedUp(helpLayout, object : ViewUtils.AnimationFinish {
            override fun onFinishAnimation() {
                if (listener != null) {
                    listener!!.onDismiss()
                }
            }
        })
    }

    /**
     * show the help view
     */
    fun show() {
        // Shifts the panel upward by the full display height before showViewAnimatedDown runs; for
        // example, a 2340 px tall display gives a translationY of -2340. This needs helpLayout and
        // viewUtils, which onCreateView sets up.
        val display = activity!!.windowManager.defaultDisplay
        val size = DisplayMetrics()
        display.getMetrics(size)

        helpLayout!!.visibility = View.VISIBLE
        helpLayout!!.translationY = (-size.heightPixels).toFloat()

        viewUtils!!.showViewAnimatedDown(helpLayout, object : ViewUtils.AnimationFinish {
            override fun onFinishAnimation() {

            }
        })
    }

    /**
     * Implemented by the host activity, as onAttach checks; dismiss calls onDismiss once the panel
     * has been hidden.
     */
    interface OnVisibleListener{
        fun onShow()
        fun onDismiss()
    }
}
