/*
 * Feeds a RecyclerView with help strings, one row per string. The list is either passed in
 * directly or built by helpTips from a step type through the secondary constructor.
 * onCreateViewHolder inflates an item_help row, and onBindViewHolder hands the string at that
 * row's position to HelpHolder. The row count is the list size, so an empty list shows no rows.
 */
package com.zenmeto.onboarding.commons.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zenmeto.R
import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.commons.view.holder.HelpHolder
import com.zenmeto.textos.OBStrings

/**
 * listHelp is stored as the given reference, not a copy, so the rows come from whatever that list
 * holds when the RecyclerView asks for them.
 */
class HelpAdapter constructor(private var listHelp: MutableList<String>) : RecyclerView.Adapter<HelpHolder>() {


    companion object {
        private const val TAG = "ErrorAdapter"

        /**
         * Create the help list to show
         * @param stepType type of the step
         * @return a list of help texts
         */
        fun helpTips(context: Context, stepType : ObStep.ObStepType?) : MutableList<String>{
            // Selfie and video selfie yield five tips, ID front and back four, and passport and
            // certificate four. Any other type, or a null type, returns an empty list. The texts
            // are read from OBStrings each time this runs.
            val errorsHelp: MutableList<String> = mutableListOf()
            if(stepType != null) {
                when (stepType) {
                    ObStep.ObStepType.SELFIE, ObStep.ObStepType.VIDEO_SELFIE -> {
                        errorsHelp.add(OBStrings.view.help.selfieVideo.description1.text)
                        errorsHelp.add(OBStrings.view.help.selfieVideo.description2.text)
                        errorsHelp.add(OBStrings.view.help.selfieVideo.description3.text)
                        errorsHelp.add(OBStrings.view.help.selfieVideo.description4.text)
                        errorsHelp.add(OBStrings.view.help.selfieVideo.description5.text)
                    }
                    ObStep.ObStepType.ID_FRONT, ObStep.ObStepType.ID_BACK -> {
                        errorsHelp.add(OBStrings.view.help.id.description1.text)
                        errorsHelp.add(OBStrings.view.help.id.description2.text)
                        errorsHelp.add(OBStrings.view.help.id.description3.text)
                        errorsHelp.add(OBStrings.view.help.id.description4.text)
                    }
                    ObStep.ObStepType.PASSPORT, ObStep.ObStepType.CERTIFICATE -> {
                        errorsHelp.add(OBStrings.view.help.passport.description1.text)
                        errorsHelp.add(OBStrings.view.help.passport.description2.text)
                        errorsHelp.add(OBStrings.view.help.passport.description3.text)
                        errorsHelp.add(OBStrings.view.help.passport.description4.text)
                    }
                    else -> {
                    }
                }
            }
            return errorsHelp
        }
    }

    /**
     * Builds the list with helpTips, so HelpAdapter(ctx, ObStep.ObStepType.PASSPORT) starts with
     * four rows and HelpAdapter(ctx, null) starts with none.
     */
    constructor(context: Context, stepType: ObStep.ObStepType?) : this(helpTips(context, stepType = stepType))

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HelpHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row's layout params are resolved against it.
        val viewLayout = layoutInflater.inflate(R.layout.item_help, parent, false)
        viewLayout.findViewById<TextView>(R.id.tv_textHelp).text = OBStrings.view.help.id.description3.text
        return HelpHolder(viewLayout)
    }


    override fun onBindViewHolder(holder: HelpHolder, position: Int) {
        // position always lies in 0 until getItemCount(), so it can index listHelp directly.
        holder.bindView(listHelp[position])
    }

    override fun getItemCount(): Int {
        // Reports listHelp.size. If a NullPointerException is raised, it logs the exception
        // through ObCore.dobLog and reports zero rows.
        return try {
            listHelp.size
        } catch (e: NullPointerException) {
            ObCore.dobLog!!.error(TAG, e.toString())
            0
        }

    }
}
