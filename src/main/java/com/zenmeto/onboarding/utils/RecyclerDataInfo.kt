/*
 * Adapter that shows each DataInfo as a row with up to three text views inflated from
 * recycler_data_info. Each text view is hidden when its value is null or empty and filled
 * otherwise, so a row takes only the space of the fields it has.
 */
package com.zenmeto.onboarding.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenmeto.R
import com.zenmeto.onboarding.model.DataInfo

class RecyclerDataInfo(var context: Context, private val listDataInfo: List<DataInfo>) : RecyclerView.Adapter<RecyclerDataInfo.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = mInflater.inflate(R.layout.recycler_data_info, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val dataInfo = listDataInfo[position]

        if (dataInfo.title.isNullOrEmpty() || (dataInfo.title?.length ?: 0) <= 0 ) {
            // Visibility is set in both branches because holders are recycled, and a view hidden
            // for one item would otherwise stay hidden for the next.
            holder.tvTitle.visibility = View.GONE
        } else {
            holder.tvTitle.visibility = View.VISIBLE
            holder.tvTitle.text = dataInfo.title
        }

        if (dataInfo.subtitle.isNullOrEmpty() || (dataInfo.subtitle?.length ?: 0) <= 0 ) {
            holder.tvSubtitle.visibility = View.GONE
        } else {
            holder.tvSubtitle.visibility = View.VISIBLE
            holder.tvSubtitle.text = dataInfo.subtitle
        }

        if (dataInfo.description.isNullOrEmpty() || (dataInfo.description?.length ?: 0) <= 0 ) {
            holder.tvDescription.visibility = View.GONE
        } else {
            holder.tvDescription.visibility = View.VISIBLE
            holder.tvDescription.text = dataInfo.description
        }
    }

    override fun getItemCount(): Int {
        return listDataInfo.size
    }

    /**
     * The three views are looked up once per holder, so binding does not repeat findViewById.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTitle: TextView = itemView.findViewById(R.id.tv_title_info_data)
        var tvSubtitle: TextView = itemView.findViewById(R.id.tv_subtitle_info_data)
        var tvDescription: TextView = itemView.findViewById(R.id.tv_description_info_data)

    }
}
