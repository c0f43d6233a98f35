/*
 * Binds one onboarding step row. The adapter creates a holder for each inflated row and calls
 * bindStartUpStep with a RowItem. Binding replaces three placeholder drawables with icons chosen
 * by the theme, then fills in the icon, the description text and the tick. A RowItem carries
 * either a literal text or a string resource id, and its equality depends only on its drawable.
 */
package com.zenmeto.onboarding.instructions

import android.content.Context
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zenmeto.R
import com.zenmeto.doblogger.DobLog
import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.commons.entity.step.ObStep

class StartUpHolder(itemView: View, private val baseCount: Int) :
    RecyclerView.ViewHolder(itemView) {

    private val dobLog: DobLog? = ObCore.dobLog
    private val icon: ImageView = itemView.findViewById(R.id.step_icon)
    private val description: TextView = itemView.findViewById(R.id.step_desc)
    private val tickDone: ImageView = itemView.findViewById(R.id.step_done_tick)
    private val context: Context = itemView.context

    companion object {
        private const val TAG = "StartUpHolder"
    }

    /**
     * Generic bind for start up steps
     */
    fun bindStartUpStep(rowItem: RowItem) {
        // Each placeholder id is looked up through an attribute of the AppTheme_Onboarding style,
        // and getResourceId(0, 0) gives 0 if that attribute is unset. The result is written back
        // into rowItem, so binding the same item again no longer matches a placeholder and keeps
        // the resolved id.
        if (rowItem.drawableResId == R.drawable.ic_front_vec) {
            val typedArray = context.theme.obtainStyledAttributes(R.style.AppTheme_Onboarding, intArrayOf(R.attr.iconDocumentFront))
            rowItem.drawableResId = typedArray.getResourceId(0, 0)
            typedArray.recycle()
        } else if (rowItem.drawableResId == R.drawable.ic_back_vec) {
            val typedArray = context.theme.obtainStyledAttributes(R.style.AppTheme_Onboarding, intArrayOf(R.attr.iconDocumentBack))
            rowItem.drawableResId = typedArray.getResourceId(0, 0)
            typedArray.recycle()
        } else if (rowItem.drawableResId == R.drawable.ic_user) {
            val typedArray = context.theme.obtainStyledAttributes(R.style.AppTheme_Onboarding, intArrayOf(R.attr.iconSelfieImage))
            rowItem.drawableResId = typedArray.getResourceId(0, 0)
            typedArray.recycle()
        }

        // API 21 and later use Context.getDrawable, and older versions use Resources.getDrawable.
        // Only NullPointerException is caught and logged here, so other exceptions such as
        // Resources.NotFoundException are thrown to the caller.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                icon.setImageDrawable(context.getDrawable(rowItem.drawableResId))
            } else {
                icon.setImageDrawable(context.resources.getDrawable(rowItem.drawableResId))
            }
        } catch (e: NullPointerException) {
            dobLog!!.error(TAG, e.toString())
        }

        // Text
        try {
            // A textId of 0 (set by the text constructor) or -1 counts as no resource, so the
            // literal text is shown instead. A null text is shown as "null" because toString() is
            // called on a nullable value.
            if (rowItem.textId != -1 && rowItem.textId != 0) {
                description.setText(rowItem.textId)
            } else {
                description.text = rowItem.text.toString()
            }

        } catch (e: NullPointerException) {
            dobLog!!.error(TAG, e.toString())
        }

        // Set the tick visibility
        try {
            // The tick image is made visible on every bind. Whether it actually shows depends on
            // its container, whose visibility the adapter sets from the step type.
            tickDone.visibility = View.VISIBLE
        } catch (e: NullPointerException) {
            dobLog!!.error(TAG, e.toString())
        }
    }

    // Row item with drawable and the identifier of step
    class RowItem {
        val stepType: ObStep.ObStepType
        /**
         * This is a var because bindStartUpStep replaces placeholder ids with themed ones.
         */
        var drawableResId: Int
        val text: String?
        val textId: Int

        // When we have the text
        constructor(stepType: ObStep.ObStepType, drawableResId: Int, text: String?) {
            this.stepType = stepType
            this.drawableResId = drawableResId
            // A textId of 0 makes bindStartUpStep show the literal text.
            textId = 0
            this.text = text
        }

        // When we want to use a translated text
        constructor(stepType: ObStep.ObStepType, drawableResId: Int, text: Int) {
            this.stepType = stepType
            this.drawableResId = drawableResId
            textId = text
            this.text = null
        }

        /**
         * Rows are equal when their drawable ids match, whatever their step type or text. For
         * example, two rows that both use R.drawable.ic_user with different texts are equal.
         */
        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o.javaClass) return false
            val row = o as RowItem
            return !(drawableResId != row.drawableResId)
        }

        /**
         * The hash comes only from drawableResId, which matches equals. Because binding can change
         * that id, the same row can hash differently before and after a bind.
         */
        override fun hashCode(): Int {
            return drawableResId * 31
        }
    }
}
