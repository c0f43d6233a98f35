/*
 * Shows a fixed list of RowItems in a RecyclerView, inflating an item_intro row for each and
 * passing it to StartUpHolder for binding. The step type given at construction decides whether
 * each row's tick container is shown. The baseCount constructor leaves the type null, which hides
 * it.
 */
package com.zenmeto.onboarding.instructions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zenmeto.R
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.instructions.StartUpHolder.RowItem
import com.zenmeto.textos.OBStrings

class StartUpStepsAdapter(private var rowItems: List<RowItem>, private var stepType: ObStep.ObStepType?) :
    RecyclerView.Adapter<StartUpHolder>() {

    /**
     * -1 means no count was supplied. Only the secondary constructor sets it, and the value is
     * passed to every holder.
     */
    private var baseCount: Int = -1

    constructor(rowItems: List<RowItem>, baseCount: Int) : this(rowItems, null) {
        this.baseCount = baseCount
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StartUpHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.item_intro, parent, false)
        val descriptionTextView = view.findViewById<TextView>(R.id.step_desc)
        // This default text is replaced when the holder binds its RowItem.
        descriptionTextView.text = OBStrings.steps.selfieVideo.text

        // Only END_INSTRUCTIONS shows the tick container. INITIAL_INSTRUCTIONS, every other type
        // and null hide it.
        when (stepType) {
            ObStep.ObStepType.INITIAL_INSTRUCTIONS -> {
                view.findViewById<FrameLayout>(R.id.fl_step_done_tick).visibility = View.GONE
            }

            ObStep.ObStepType.END_INSTRUCTIONS -> view.findViewById<FrameLayout>(R.id.fl_step_done_tick).visibility =
                View.VISIBLE
            else -> view.findViewById<FrameLayout>(R.id.fl_step_done_tick).visibility = View.GONE
        }


        return StartUpHolder(view, this.baseCount)
    }

    override fun onBindViewHolder(holder: StartUpHolder, position: Int) {
        val rowItem = rowItems[position]
        if (rowItem != null) {
            holder.bindStartUpStep(rowItem)
        }
    }

    override fun getItemCount(): Int {
        return rowItems.size
    }
}
