/*
 * Shows a step-by-step instruction carousel before NFC reading. Each slide pairs an animated GIF
 * URI with a text, and the list is built for the ID or passport mode. The current slide, chosen by
 * countImage, is drawn into an image view with Glide, and the Continue and Back buttons step
 * through the slides. Every slide change disables both buttons and starts a background thread that
 * fills a progress bar over about 20 seconds before enabling them again. Moving past the last
 * slide asks the activity stored by newInstance to start NFC reading. A ViewPager fed the same
 * slide list advances separately, through the adapter's video-finished callback.
 */
package com.zenmeto.onboarding.nfc.view.fragments

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.zenmeto.R
import com.zenmeto.onboarding.commons.entity.ImageUtils
import com.zenmeto.onboarding.commons.entity.ResourcesUtils
import com.zenmeto.onboarding.nfc.entity.NFCInstructionsMode
import com.zenmeto.onboarding.nfc.entity.NfcInstructionsObject
import com.zenmeto.onboarding.nfc.view.activities.NFCIcaoActivity
import com.zenmeto.onboarding.nfc.view.adapter.NfcInstructionsViewPagerAdapter
import com.zenmeto.onboarding.resources.styles.ObStyles
import com.zenmeto.textos.OBStrings
import java.lang.ref.WeakReference

/**
 * Acts as its own pager adapter's listener: the adapter reports finished videos through
 * onVideofinish, which moves the ViewPager on.
 */
class NfcInstructionsFragment : Fragment(),
    NfcInstructionsViewPagerAdapter.onVideoFinish {

    companion object {
        /**
         * Held in the companion, so one reference is shared by every instance of this fragment,
         * and each newInstance call replaces it. The weak reference lets the activity be
         * collected, after which the getter returns null and the NFC start calls are skipped.
         */
        private var activityNfcRef: WeakReference<NFCIcaoActivity>? = null
        private var activityNfc: NFCIcaoActivity?
            get() = activityNfcRef?.get()
            set(value) {
                // Assigning null clears the reference instead of wrapping null.
                activityNfcRef = value?.let { WeakReference(it) }
            }

        init {
            // Runs once, when the companion object is first initialized, before any instance is
            // created.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        /**
         * Stores the activity in the shared static reference before building the fragment, and
         * passes the mode through the arguments bundle under the "mode" key so it is restored when
         * the framework recreates the fragment.
         */
        fun newInstance(
            mode: NFCInstructionsMode?,
            activityNfc: NFCIcaoActivity
        ): NfcInstructionsFragment {
            this.activityNfc = activityNfc
            val myFragment = NfcInstructionsFragment()
            val args = Bundle()
            args.putSerializable("mode", mode)
            myFragment.arguments = args
            return myFragment
        }
    }

    private var vpInstructions: ViewPager? = null
    private var ivCarousel: AppCompatImageView? = null
    private var llPoints: LinearLayout? = null
    private var mode: NFCInstructionsMode? = null
    private var items: ArrayList<NfcInstructionsObject>? = null
    /**
     * Index of the slide shown in ivCarousel. It runs from 0 to items.size, where items.size means
     * the user has moved past the last slide. As a field it keeps its value when the view is
     * rebuilt.
     */
    var countImage: Int = 0
    private var btnBack: AppCompatButton? = null
    var btnContinue: AppCompatButton? = null
    private var progressBar: ProgressBar? = null
    private var tvInfo: TextView? = null

    /**
     * Page the ViewPager last advanced to, or -1 before any advance. It is tracked apart from
     * countImage, so the pager and the button-driven carousel can show different slides.
     */
    private var videoPosition = -1

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Default used only when no arguments bundle is present, because onCreate runs after
        // onAttach and overwrites it.
        mode = NFCInstructionsMode.ID

    }

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        // Takes the mode that newInstance serialized, replacing the ID default.
        if (arguments != null) mode = arguments!!.getSerializable("mode") as NFCInstructionsMode

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_nfc_instructions, container, false)
        // Both setup steps need the inflated views, so they run only when inflation returned a
        // view.
        if (rootView != null) {
            setupView(rootView)
            setupTexts(rootView)
        }
        return rootView
    }

    private fun setupTexts(rootView: View) {
        val tvInfo = rootView.findViewById<AppCompatTextView>(R.id.tv_instructions)
        // This local tvInfo is the title view tv_instructions. It shadows the field tvInfo, which
        // holds tv_info_carousel and receives the per-slide text.
        tvInfo.text = OBStrings.view.nfcInfo.title.text
    }

    private fun setupView(view: View) {

        btnChangeText(OBStrings.view.nfcInfo.dialogInfo.buttonStart.text)

        this.vpInstructions = view.findViewById(R.id.vp_instructions)
        this.ivCarousel = view.findViewById(R.id.iv_carousel)
        this.llPoints = view.findViewById(R.id.ll_points)
        // getItems always returns a list, which is empty for a null mode, so the items!! uses
        // below do not fail on a missing list.
        this.items = getItems(mode)
        if (vpInstructions != null) {
            // The adapter gets the same list as the carousel and this fragment as its
            // video-finished listener.
            vpInstructions!!.adapter =
                NfcInstructionsViewPagerAdapter(requireActivity(), items!!, this)
        }
        this.progressBar = view.findViewById(R.id.pb_animation_nfc)
        this.btnContinue = view.findViewById(R.id.btn_add_carousel_new)
        this.btnBack = view.findViewById(R.id.btn_add_carousel_previous)
        this.tvInfo = view.findViewById(R.id.tv_info_carousel)

        btnBack?.text = OBStrings.view.nfcInfo.dialogInfo.buttonBack.text

        //Assign the image in the carousel
        uploaderImageGif()

        //Assign the spinner
        uploaderSpinner()

        // Label for the restored position: with 5 ID slides and countImage 4 the button reads
        // Start, and at 0 to 3 it reads Continue.
        if (countImage == items!!.size - 1) {
            btnChangeText(OBStrings.view.nfcInfo.dialogInfo.buttonStart.text)
        } else {
            btnChangeText(OBStrings.view.nfcInfo.dialogInfo.buttonContinue.text)
        }

        btnContinue!!.setOnClickListener(object : View.OnClickListener {
            override
            fun onClick(v: View) {
                // Trace with 5 slides. At countImage 3 a click moves to 4, sets Start and loads
                // slide 4. The next click moves to 5, which is at least size, so NFC starts and no
                // slide loads. Later clicks find 5 equal to size and start NFC again. With an
                // empty list, 0 equals size on the first click, so NFC starts at once.
                if (countImage < items!!.size) {
                    ++countImage
                    //Go to the next slide
                    if (countImage >= items!!.size) {
                        //Last slide passed: start the NFC reading
                        if (activityNfc != null) {
                            activityNfc!!.startNFC(false)
                        }
                    } else {
                        if (countImage != items!!.size) {
                            // Reaching the final slide switches the label to Start, so the next
                            // click is the one that starts NFC.
                            if (countImage == (items!!.size - 1)) {
                                btnChangeText(OBStrings.view.nfcInfo.dialogInfo.buttonStart.text)
                            }
                        } else {
                            btnChangeText(OBStrings.view.nfcInfo.dialogInfo.buttonStart.text)
                        }

                        //Assign the image in the carousel
                        uploaderImageGif()

                        //Assign the spinner
                        uploaderSpinner()
                    }

                } else if (countImage == items!!.size) {
                    // Reached on repeat clicks after the last slide was passed: countImage stays
                    // at items.size, so each further click asks for NFC again.
                    if (activityNfc != null) {
                        activityNfc!!.startNFC(false)
                    }
                }
            }
        })

        btnBack!!.setOnClickListener(object : View.OnClickListener {
            override
            fun onClick(v: View) {
                // Back does nothing on the first slide. Otherwise it always sets the label to
                // Continue, because stepping back leaves at least one slide ahead, then shows the
                // previous slide and restarts the progress wait.
                if (countImage > 0) {
                    btnChangeText(OBStrings.view.nfcInfo.dialogInfo.buttonContinue.text)
                    --countImage
                    //Update the image
                    uploaderImageGif()

                    //Assign the spinner
                    uploaderSpinner()
                }
            }
        })

    }

    private fun uploaderImageGif() {
        items?.let {
            // Only a valid index loads a slide. When countImage equals items.size after the last
            // Continue, neither the GIF nor the info text changes.
            if (countImage < it.size && countImage >= 0) {
                // With the disk cache off and the memory cache skipped, every visit to a slide
                // decodes the GIF again from its URI.
                val myOptions = RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .priority(Priority.HIGH)
                    .dontTransform()
                Glide.with(this)
                    .asGif()
                    .load(items?.get(countImage)!!.videoViewPath)
                    .listener(object : RequestListener<GifDrawable> {
                        // Returning false leaves failure handling to Glide, so any error drawable
                        // set on the request is still applied.
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<GifDrawable>?,
                            isFirstResource: Boolean
                        ): Boolean = false

                        // Returning false lets Glide put the GIF into ivCarousel itself.
                        override fun onResourceReady(
                            resource: GifDrawable?,
                            model: Any?,
                            target: Target<GifDrawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean = false
                    })
                    .apply(myOptions)
                    .into(ivCarousel!!)

                //Add the info text
                tvInfo?.text = items?.get(countImage)!!.instructionsText
            }
        }

    }

    /**
     * Uploads the spinner when starting or changing the image
     */
    private fun uploaderSpinner() {
        // Posted to the UI thread, so the buttons are off and the bar is visible before the wait
        // begins.
        disableBtn()
        var status = 0
        // Created on the calling thread, which is the main thread from onCreateView or a click, so
        // the posted progress updates run on the UI thread.
        val handler = Handler()
        //Re-enable the buttons once the progress has finished
        Thread(Runnable {
            // 100 steps of 200 ms each, so the bar goes from 1 to 100 in about 20 seconds before
            // the buttons work again.
            while (status < 100) {
                status += 1
                // Try to sleep the thread for 200 milliseconds
                try {
                    // 20000 / 100 gives a 200 ms sleep per step.
                    Thread.sleep(20000 / 100.toLong())
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                    // An interrupt ends the loop early, but control still reaches enableBtn, so
                    // the buttons are not left disabled.
                    break
                }
                // The posted lambda reads status when it runs, which may be a later value than the
                // one just set.
                handler.post { progressBar?.progress = status }
            }

            // Called from the background thread; enableBtn moves the view changes onto the UI
            // thread.
            enableBtn()
        }).start() // Start the operation
    }

    /**
     * Does nothing if the fragment is no longer attached to an activity, since activity is then
     * null.
     */
    fun enableBtn() {
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                btnContinue?.isEnabled = true
                btnBack?.isEnabled = true
                progressBar?.visibility = View.INVISIBLE
            }
        })
    }

    private fun disableBtn() {
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                btnContinue?.isEnabled = false
                btnBack?.isEnabled = false
                progressBar?.visibility = View.VISIBLE
            }
        })
    }

    /**
     * Unlike the enable and disable helpers, this uses requireActivity, which throws
     * IllegalStateException when the fragment is detached.
     */
    fun btnChangeText(text: String) {
        requireActivity().runOnUiThread(object : Runnable {
            override fun run() {
                btnContinue?.text = text
            }
        })
    }

    /**
     * Returns 5 slides for ID and 6 for passport, in animation order, or an empty list for a null
     * or other mode. Each animation must resolve to a non-null URI, or the !! throws a
     * NullPointerException.
     */
    private fun getItems(mode: NFCInstructionsMode?): ArrayList<NfcInstructionsObject> {
        val itemsTemp = ArrayList<NfcInstructionsObject>()
        if (mode != null) {
            when (mode) {
                //ID MODE
                NFCInstructionsMode.ID -> {
                    val uri: Uri = ResourcesUtils.getUri(requireActivity(),  ObStyles.animation.nfc.id!!.animation1)!!
                    itemsTemp.add(

                        NfcInstructionsObject(
                            videoViewPath = uri,
                            instructionsText = OBStrings.view.nfcInfo.id.text1.text
                        )
                    )

                    val uri1: Uri = ResourcesUtils.getUri(requireActivity(),  ObStyles.animation.nfc.id!!.animation2)!!
                    itemsTemp.add(

                        NfcInstructionsObject(
                            videoViewPath = uri1,
                            instructionsText = OBStrings.view.nfcInfo.id.text2.text
                        )
                    )

                    val uri2: Uri = ResourcesUtils.getUri(requireActivity(),  ObStyles.animation.nfc.id!!.animation3)!!
                    itemsTemp.add(

                        NfcInstructionsObject(
                            videoViewPath = uri2,
                            instructionsText = OBStrings.view.nfcInfo.id.text3.text
                        )
                    )

                    val uri3: Uri = ResourcesUtils.getUri(requireActivity(),  ObStyles.animation.nfc.id!!.animation4)!!
                    itemsTemp.add(

                        NfcInstructionsObject(
                            videoViewPath = uri3,
                            instructionsText = OBStrings.view.nfcInfo.id.text4.text
                        )
                    )


                    val uri4: Uri = ResourcesUtils.getUri(requireActivity(),  ObStyles.animation.nfc.id!!.animation5)!!
                    itemsTemp.add(

                        NfcInstructionsObject(
                            videoViewPath = uri4,
                            instructionsText = OBStrings.view.nfcInfo.id.text5.text
                        )
                    )


                }
                //PASSPORT MODE
                NFCInstructionsMode.PASSPORT -> {
                    val uri: Uri =  ResourcesUtils.getUri(requireActivity(),ObStyles.animation.nfc.passport!!.animation1)!!
                    itemsTemp.add(
                        NfcInstructionsObject(
                            videoViewPath =uri ,
                            instructionsText = OBStrings.view.nfcInfo.passport.text1.text
                        )
                    )

                    val uri1: Uri = ResourcesUtils.getUri(requireActivity(),  ObStyles.animation.nfc.passport!!.animation2)!!
                    itemsTemp.add(

                        NfcInstructionsObject(
                            videoViewPath = uri1,
                            instructionsText = OBStrings.view.nfcInfo.passport.text2.text
                        )
                    )

                    val uri2: Uri = ResourcesUtils.getUri(requireActivity(),  ObStyles.animation.nfc.passport!!.animation3)!!
                    itemsTemp.add(

                        NfcInstructionsObject(
                            videoViewPath = uri2,
                            instructionsText = OBStrings.view.nfcInfo.passport.text3.text
                        )
                    )

                    val uri3: Uri = ResourcesUtils.getUri(requireActivity(),  ObStyles.animation.nfc.passport!!.animation4)!!
                    itemsTemp.add(

                        NfcInstructionsObject(
                            videoViewPath = uri3,
                            instructionsText = OBStrings.view.nfcInfo.passport.text4.text
                        )
                    )



                    val uri4: Uri = ResourcesUtils.getUri(requireActivity(),  ObStyles.animation.nfc.passport!!.animation5)!!
                    itemsTemp.add(

                        NfcInstructionsObject(
                            videoViewPath = uri4,
                            instructionsText = OBStrings.view.nfcInfo.passport.text5.text
                        )
                    )

                    val uri5: Uri = ResourcesUtils.getUri(requireActivity(), ObStyles.animation.nfc.passport!!.animation6)!!
                    itemsTemp.add(

                        NfcInstructionsObject(
                            videoViewPath = uri5,
                            instructionsText = OBStrings.view.nfcInfo.passport.text6.text
                        )
                    )

                }
                else -> {
                }
            }
        }
        return itemsTemp
    }

    /**
     * Clears llPoints and adds size dot views with ids 1 to size. Each dot sits in a 21dp square
     * FrameLayout with a 10dp right margin, and the inner dot views, not their containers, are
     * returned.
     */
    private fun getPointViews(size: Int): ArrayList<View> {
        llPoints!!.removeAllViews()
        val views = ArrayList<View>()
        val inflater =
            requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        var id = 1
        for (i in 0 until size) {
            val view = inflater.inflate(R.layout.view_point, null)
            view.id = id
            id++
            //SETTING SPACE BETWEEN POINTS
            val flContainer = FrameLayout(requireActivity())
            val widthAndHeight = ImageUtils.convertDpToPixel(21f, requireActivity()).toInt()
            val layoutParams =
                FrameLayout.LayoutParams(widthAndHeight, widthAndHeight)
            layoutParams.rightMargin = ImageUtils.convertDpToPixel(10f, requireActivity()).toInt()
            flContainer.layoutParams = layoutParams
            flContainer.addView(view)
            views.add(view)
            llPoints!!.addView(flContainer)
        }
        return views
    }

    private fun getPointEnable(): Drawable? {

        // Tints the enabled dot with the theme's colorPrimary. The cast requires the drawable to
        // be a GradientDrawable.
        val imageCircle = ContextCompat.getDrawable(
            requireActivity(),
            R.drawable.viewpager_circle_enable
        ) as GradientDrawable?
        imageCircle?.setColor(ResourcesUtils.getColorAttribute(requireActivity(), R.attr.colorPrimary))
        return imageCircle ?: ContextCompat.getDrawable(
            requireActivity(),
            R.drawable.viewpager_circle_enable
        )
    }

    private fun getPointDisable(): Drawable? {
        // The inactive dot is returned untinted.
        return ContextCompat.getDrawable(requireActivity(), R.drawable.viewpager_circle)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

    }

    // Visibility changes are intentionally ignored
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
    }


    /**
     * The pager only advances when the reported position is the page the last advance moved to;
     * videoPosition starts at -1, so position 0 is expected first.
     */
    override fun onVideofinish(position: Int) {
        vpInstructions?.let {  vp ->
            if (position == maxOf(videoPosition, 0)) {
                // Wraps around after the last page: with 5 pages and currentItem 4, (4 + 1) % 5
                // gives 0, so the pager returns to the first page.
                videoPosition = (vp.currentItem + 1) % vp.adapter!!.count
                vpInstructions?.setCurrentItem(videoPosition)
            }
        }
    }
}
