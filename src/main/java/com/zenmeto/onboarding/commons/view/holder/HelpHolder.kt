/*
 * Recycler view holder for one help row; bindView writes the string into its text view.
 */
package com.zenmeto.onboarding.commons.view.holder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenmeto.R

class HelpHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bindView(text: String) {
        itemView.findViewById<TextView>(R.id.tv_textHelp).text = text
    }
}
