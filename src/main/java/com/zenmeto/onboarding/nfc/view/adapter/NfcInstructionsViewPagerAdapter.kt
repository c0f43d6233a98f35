/*
 * Supplies the pages of a ViewPager from a list of NfcInstructionsObject items. Each page inflates
 * view_instructions_object, loads the item's videoViewPath into an ImageView through Glide and
 * sets the item's instructions text in the configured font. The page's root view is added to the
 * container and also returned as the page key. That is why isViewFromObject compares by identity
 * and destroyItem can cast the key straight back to a View.
 */
package com.zenmeto.onboarding.nfc.view.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.zenmeto.R
import com.zenmeto.onboarding.nfc.entity.NfcInstructionsObject
import com.zenmeto.onboarding.resources.styles.ObStyles
import java.util.ArrayList

/**
 * A class that defines the content of the adapter linked to the view pager.
 */
class NfcInstructionsViewPagerAdapter(private val mContext: Context, private val items: ArrayList<NfcInstructionsObject>, private val listener: onVideoFinish) : PagerAdapter() {

    interface onVideoFinish {
        fun onVideofinish(position: Int)
    }

    /**
     * The layout is inflated with attachToRoot false and then added by hand, because a
     * PagerAdapter must attach each page to the container itself and return the key that
     * identifies it.
     */
    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val itemObject = items[position]
        val inflater = LayoutInflater.from(mContext)
        val layout = inflater.inflate(R.layout.view_instructions_object, collection, false) as ViewGroup
        performLayout(layout, position)
        collection.addView(layout)

        return layout
    }

    /**
     * Loads the instructions animation and text of the item at [position] into [layout].
     */
    private fun performLayout(layout: View, position: Int) {
        val nfcInfoItem = items[position]

        // Both the disk cache and the memory cache are turned off, so every bound page loads its
        // resource again instead of reusing an earlier one.
        val options1: RequestOptions = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
        val requestManager1: RequestBuilder<Drawable> = Glide.with(layout.context).load(nfcInfoItem.videoViewPath).apply(options1)
        requestManager1.into(layout.findViewById<ImageView>(R.id.vv_instructions))

        /*
         * Load the font for the description and set the text.
         */
        val tvNfcReaderDescription = layout.findViewById<TextView>(R.id.tv_instructions)
        // ResourcesCompat.getFont resolves the font resource id held in ObStyles.nfcInfoFont and
        // throws if that resource does not exist.
        tvNfcReaderDescription.typeface = ResourcesCompat.getFont(mContext, ObStyles.nfcInfoFont)
        tvNfcReaderDescription.text = nfcInfoItem.instructionsText
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        val layout = view as View
        collection.removeView(layout)
    }

    /**
     * The page count reads the list held by reference, so if items changes, the pager only sees it
     * after notifyDataSetChanged.
     */
    override fun getCount(): Int {
        return items.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

}
