/*
 * Shows a bottom info bar with an icon, a guide text and either indeterminate or percentage
 * progress, and switches among them by a BottomBarMode. newInstance puts a mode and an item into
 * the arguments. onAttach loads defaults only when the host implements
 * OnCameraButtonClickListener, and onCreate then overwrites the mode, icon and text from the
 * arguments. onCreateView inflates the layout, caches the views and applies setMode, which calls
 * reset and then exactly one show helper that sets the icon, the visibilities and the guide text
 * for that mode. The public update, animation and slide methods dereference the cached views with
 * !!, so they must only be called after onCreateView has run.
 */
package com.zenmeto.onboarding.commons.view.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment

import com.zenmeto.R
import com.zenmeto.onboarding.commons.entity.BottomBarItem
import com.zenmeto.onboarding.commons.entity.BottomBarMode
import com.zenmeto.sdk.customviews.ObProgressIndeterminate
import com.zenmeto.sdk.customviews.ObProgressPercent
import com.zenmeto.onboarding.resources.styles.ObStyles
import com.zenmeto.textos.OBStrings

/**
 * The fragment is its own click listener so that the icon view can send taps here; onClick handles
 * only the icon id.
 */
class BottomBarFragment  : Fragment(), View.OnClickListener{

    /**
     * Set only in onAttach when the host context implements the interface; while it is null,
     * camera taps do nothing.
     */
    private var listener: OnCameraButtonClickListener? = null
    /**
     * Public and also reassigned by setMode; updatePercent reads it to decide whether progress
     * updates apply.
     */
    var bottomBarmode: BottomBarMode? = null

    private var tvGuide : TextView? = null

    /**
     * maxPercent becomes 100 only in setDefault; if the host does not implement the listener it
     * stays 0, and updatePercent then sets the bar's max to 0.
     */
    private var percent = 0
    private var maxPercent : Int = 0

    private var tvPercent: TextView? = null
    private var viewColorImage :  View? = null
    private var ivIconInfo: ImageView? = null
    private var progressIndeterminate : ObProgressIndeterminate? = null
    private var progressPercent : ObProgressPercent? = null
    private var description : String? = null
    /**
     * Resource id that reset restores on the icon; getResourceId returns 0 when the theme
     * attribute is missing.
     */
    private var iconId = 0

    private var rlBottomInfoBar: RelativeLayout? = null
    private var flContentGuide: FrameLayout? = null

    companion object {

        /**
         * Runs once when the companion object is initialised and enables vector drawables from
         * resources for the whole process.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        /**
         * Both values are stored as Serializable; onCreate casts them back to non-null types, so
         * passing null for either makes onCreate throw.
         */
        fun newInstance(mode: BottomBarMode?, item: BottomBarItem?): BottomBarFragment {
            val fragment = BottomBarFragment()
            val args = Bundle()
            args.putSerializable("mode", mode)
            args.putSerializable("item", item)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Defaults are applied only for listener hosts, before onCreate reads the arguments.
        if (context is OnCameraButtonClickListener) {
            listener = context
            setDefault()
        }
    }

    /**
     * Sets PROGRESS mode, a 0..100 range, the icon from the theme's front-ID attribute and a
     * fallback description; onCreate replaces the mode, icon and description when arguments exist.
     */
    private fun setDefault() {
        bottomBarmode = BottomBarMode.PROGRESS
        percent = 0
        maxPercent = 100
        val attributes = requireContext().theme.obtainStyledAttributes(R.style.AppTheme_Onboarding, intArrayOf(ObStyles.logo.iconFrontIDImage))
        iconId = attributes.getResourceId(0, 0)
        // Takes the second entry of the text array and its first subtitle, so a shorter array or
        // an empty subtitle list throws here.
        description = OBStrings.view.error.description.documentCheckError.text.toTypedArray()[1].subtitle[0]
    }

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)

        // onCreate runs after onAttach, so argument values take precedence over setDefault's
        // values.
        arguments?.let {
            bottomBarmode = requireArguments().getSerializable("mode") as BottomBarMode
            val item: BottomBarItem = requireArguments().getSerializable("item") as BottomBarItem
            item.let {
                iconId = it.iconId
                description = it.description
            }
        }

    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_bottom_info_bar, container, false)


        root?.let {
            // setupView must run before setMode, because setMode and every show helper dereference
            // the cached views with !!.
            setupVariables()
            setupView(it)
            setMode(bottomBarmode)
            return root
        }

        return null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

    }

    private fun setupVariables() {

    }

    /**
     * Caches the widgets by id; if the layout lacks an id, the field stays null and a later !!
     * access throws.
     */
    private fun setupView(view: View){
        tvGuide = view.findViewById(R.id.guide_text)
        flContentGuide = view.findViewById(R.id.fl_content_guide)
        viewColorImage = view.findViewById(R.id.view_image_background)
        rlBottomInfoBar = view.findViewById(R.id.bottom_info_bar)
        ivIconInfo = view.findViewById(R.id.icon_info)
        tvPercent = view.findViewById(R.id.percent)
        progressIndeterminate = view.findViewById(R.id.progresss_info)
        progressPercent = view.findViewById(R.id.progresss_percent_bar)

    }

    /**
     * Only the icon can carry this listener, and only the PHOTO and PHOTO_SELFIE modes register
     * it, so taps in other modes never reach here.
     */
    override fun onClick(view: View) {
        val id = view.id
        if (id == R.id.icon_info) {
            listener?.let {
                it.onCameraButtonClick()
            }
        }
    }

    /**
     * A null mode is ignored. reset clears the previous mode's visibilities and click listener
     * first, so each helper only has to turn on what its mode needs.
     */
    fun setMode(mode: BottomBarMode?) {
        mode?.let {
            reset()
            // The stored description is shown first; most show helpers then replace it through
            // setDescription, which also updates the stored value.
            tvGuide!!.text = description
            bottomBarmode = it
            when (it) {
                BottomBarMode.PHOTO -> showCameraButton()
                BottomBarMode.PHOTO_SELFIE -> showCameraButtonSelfie()
                BottomBarMode.PROGRESS -> showIndeterminate()
                BottomBarMode.PERCENT -> showPercent()
                BottomBarMode.PROCESSING_FRONT -> showIntermediateCheckFront()
                BottomBarMode.PROCESSING_BACK -> showIntermediateCheckBack()
                BottomBarMode.CHECK -> showFinishCheck()
                BottomBarMode.REC -> rec()
                BottomBarMode.SELFIE -> showSelfie()

                BottomBarMode.DOCUMENT_BACK -> showDocumentBack()
            }
        }
    }

    /**
     * Ignored unless the current mode is PERCENT. For example, 42 sets the bar to 42 of maxPercent
     * and the label to "42%", because %% in the format is a literal percent sign.
     */
    fun updatePercent(percent: Int) {
        if (bottomBarmode == BottomBarMode.PERCENT) {
            this.percent = percent
            progressPercent!!.max = maxPercent
            progressPercent!!.progress = this.percent
            val perc: String = this.percent.toString()
            tvPercent!!.text = String.format("%s%%", perc)
        }
    }

    /**
     * A null item is ignored. The new icon and description are kept in the fields, so a later
     * reset or setMode keeps using them.
     */
    fun updateItem(item: BottomBarItem?) {
        item?.let {
            // The icon resource is set again only when the id changes, and it always goes back
            // onto a white circle background.
            if (it.iconId != this.iconId) {
                this.iconId = it.iconId
                ivIconInfo!!.setImageResource(this.iconId)
                ivIconInfo!!.setBackgroundResource(R.drawable.white_circle)
            }
            // The comparison is by reference, so an equal string held in a different instance is
            // still assigned.
            if (it.description !== this.description) {
                this.description = it.description
                tvGuide!!.text = it.description
            }
        }
    }

    fun getMode(): BottomBarMode? {
        return bottomBarmode
    }

    /**
     * The text is always stored, even before the view exists; in that case only a log line is
     * written, and setMode shows the stored text once onCreateView runs.
     */
    fun setDescription(text : String?) {
        Log.e("pepeeee", "setDescription:  $text")
        description = text
        tvGuide?.let { tvGuide?.text = text } ?: Log.e("pepeeee", "pues se quedo a nulo")
    }

    /**
     * getString needs the fragment to be attached to a context.
     */
    fun setDescription(stringId: Int) {
        setDescription(getString(stringId))
    }



    /**
     * The icon is hidden and reset to iconId on a white circle with no click listener, so only the
     * camera modes make it tappable again; both progress views are hidden.
     */
    private fun reset() {


        ivIconInfo!!.visibility = View.INVISIBLE
        ivIconInfo!!.setImageResource(iconId)
        ivIconInfo!!.setBackgroundResource(R.drawable.white_circle)
        ivIconInfo!!.setOnClickListener(null)
        tvPercent!!.visibility = View.INVISIBLE
        progressIndeterminate!!.visibility = View.INVISIBLE
        progressPercent!!.visibility = View.INVISIBLE

    }

    private fun rec() {
        tvPercent!!.visibility = View.GONE
        progressIndeterminate!!.visibility = View.GONE
        ivIconInfo!!.visibility = View.VISIBLE
        // A transparent image lets the animated flash background show through; the cast to
        // AnimationDrawable needs flash_background to be an animation drawable.
        ivIconInfo!!.setImageResource(R.color.transparent)
        ivIconInfo!!.setBackgroundResource(R.drawable.flash_background)
        val extraFlash = ivIconInfo!!.background as AnimationDrawable
        extraFlash.start()
        setDescription(OBStrings.view.selfieVideo.infoLabel.title.text)
    }

    /**
     * Shows the percentage label and bar with an upload icon; updatePercent fills in the values.
     * Padding is zeroed in case a tick mode set it to 5.
     */
    private fun showPercent() {
        tvPercent!!.visibility = View.VISIBLE
        progressPercent!!.visibility = View.VISIBLE
        progressIndeterminate!!.setColor(R.color.colorPrimary,false)
        ivIconInfo!!.visibility = View.VISIBLE
        ivIconInfo!!.setImageResource(R.drawable.ic_uploader_document)
        ivIconInfo!!.setBackgroundResource(R.drawable.white_circle)
        ivIconInfo!!.setPadding(0, 0, 0, 0)
        setDescription(OBStrings.view.card.infoLabel.upload.text)
    }

    private fun showIndeterminate() {

        progressIndeterminate!!.visibility = View.VISIBLE
        progressIndeterminate!!.setColor(R.color.colorPrimary,false)
        // The typed array is read for the theme's iconDocumentFront resource id and then recycled.
        val attributes = requireContext().theme.obtainStyledAttributes(R.style.AppTheme_Onboarding, intArrayOf(R.attr.iconDocumentFront))
        ivIconInfo!!.setImageResource(attributes.getResourceId(0, 0))
        attributes.recycle()
        ivIconInfo!!.setBackgroundResource(R.drawable.white_circle)
        ivIconInfo!!.visibility = View.VISIBLE
        setDescription(OBStrings.view.card.infoLabel.upload.text)
    }

    private fun showDocumentBack() {

        progressIndeterminate!!.visibility = View.VISIBLE
        progressIndeterminate!!.setColor(R.color.colorPrimary,false)
        // Any exception is only logged, so the progress spinner can stay visible while the icon
        // and text keep the reset state.
        try {
            val attributes = requireContext().theme.obtainStyledAttributes(R.style.AppTheme_Onboarding, intArrayOf(R.attr.iconDocumentBack))
            ivIconInfo!!.setImageResource(attributes.getResourceId(0, 0))
            attributes.recycle()
            ivIconInfo!!.setBackgroundResource(R.drawable.white_circle)
            ivIconInfo!!.visibility = View.VISIBLE
            setDescription(OBStrings.view.card.infoLabel.reverse.text)
        } catch (e: Exception) {
            Log.e("error", e.toString())
        }
    }

    private fun showSelfie() {

        progressIndeterminate!!.visibility = View.VISIBLE
        progressIndeterminate!!.setColor(R.color.colorPrimary,false)
        // Same pattern as showDocumentBack, but with the selfie icon attribute and the selfie
        // title text.
        try {
            val attributes = requireContext().theme.obtainStyledAttributes(R.style.AppTheme_Onboarding, intArrayOf(R.attr.iconSelfieImage))
            ivIconInfo!!.setImageResource(attributes.getResourceId(0, 0))
            attributes.recycle()
            ivIconInfo!!.setBackgroundResource(R.drawable.white_circle)
            ivIconInfo!!.visibility = View.VISIBLE
            setDescription(OBStrings.view.selfie.infoLabel.title.text)
        } catch (e: Exception) {
            Log.e("error", e.toString())
        }
    }

    private fun showIntermediateCheckFront() {

        // A padding of 5 px insets the tick image; no background is set, so the white circle from
        // reset stays.
        ivIconInfo!!.setPadding(5, 5, 5, 5)
        ivIconInfo!!.setImageResource(ObStyles.logo.tickImage)

        ivIconInfo!!.visibility = View.VISIBLE
        setDescription(OBStrings.view.card.infoLabel.frontFinished.text)
    }

    /**
     * Same as showIntermediateCheckFront except for the text shown.
     */
    private fun showIntermediateCheckBack() {
        ivIconInfo!!.setPadding(5, 5, 5, 5)
        ivIconInfo!!.setImageResource(ObStyles.logo.tickImage)
        ivIconInfo!!.visibility = View.VISIBLE
        setDescription(OBStrings.view.card.infoLabel.reverseFinished.text)
    }

    private fun showFinishCheck() {

        // Same tick presentation as the intermediate checks, with the success text.
        ivIconInfo!!.setPadding(5, 5, 5, 5)
        ivIconInfo!!.setImageResource(ObStyles.logo.tickImage)
        ivIconInfo!!.visibility = View.VISIBLE
        setDescription(OBStrings.view.card.infoLabel.success.text)
    }

    /**
     * Turns the icon into a camera button on a primary-colour circle and registers this fragment
     * for taps, which onClick forwards to the host.
     */
    private fun showCameraButton() {

        ivIconInfo!!.setImageResource(R.drawable.ic_camera)
        ivIconInfo!!.setBackgroundResource(R.drawable.primary_circle)
        ivIconInfo!!.visibility = View.VISIBLE
        ivIconInfo!!.setOnClickListener(this)
        ivIconInfo!!.setPadding(0, 0, 0, 0)
        setDescription(OBStrings.view.card.infoLabel.front.text)
    }

    /**
     * Same as showCameraButton, but with the manual selfie text.
     */
    private fun showCameraButtonSelfie() {

        ivIconInfo!!.setImageResource(R.drawable.ic_camera)
        ivIconInfo!!.setBackgroundResource(R.drawable.primary_circle)
        ivIconInfo!!.visibility = View.VISIBLE
        ivIconInfo!!.setOnClickListener(this)
        ivIconInfo!!.setPadding(0, 0, 0, 0)
        setDescription(OBStrings.view.selfie.infoLabel.manual.text)
    }

    /**
     * Decodes the resource at full size and then scales it to the given width and height with
     * filtering.
     */
    private fun changeSizePhoto(image: Int, desWidth: Int, destHeight: Int): Bitmap {
        val imageBitmap = BitmapFactory.decodeResource(resources, image)
        return Bitmap.createScaledBitmap(imageBitmap, desWidth, destHeight, true)
    }

     /**
      * Loads the hold animation onto the icon, starts an animated rotation to the given angle and
      * also sets that rotation directly.
      */
     fun rotateImage(rotate : Float) {
         val myAnim: Animation = AnimationUtils.loadAnimation(context, R.anim.hold)
         ivIconInfo!!.setAnimation(myAnim)
         ivIconInfo!!.animate().rotation(rotate).start()
         ivIconInfo!!.rotation = rotate
    }

    /**
     * The guide text is shown or gone at once, while the guide container's height is animated over
     * 600 ms to the half or the small half dimension, with layout params reapplied on each frame.
     */
    fun visibilityGuide(isVisible : Boolean){
        tvGuide!!.visibility = if (isVisible) View.VISIBLE else View.GONE

        if (isVisible) {

            val animator = ValueAnimator.ofInt(resources.getDimensionPixelSize(R.dimen.melririx_bottom_info_bar_height_half))
            animator.addUpdateListener { valueAnimator ->
                val layoutParams = flContentGuide!!.layoutParams
                layoutParams.height = valueAnimator.animatedValue as Int
                flContentGuide!!.layoutParams = layoutParams

            }
            animator.duration = 600
            animator.start()
        } else {

            val animator = ValueAnimator.ofInt(resources.getDimensionPixelSize(R.dimen.melririx_bottom_info_bar_height_half_small))
            animator.addUpdateListener { valueAnimator ->
                val layoutParams = flContentGuide!!.layoutParams
                layoutParams.height = valueAnimator.animatedValue as Int
                flContentGuide!!.layoutParams = layoutParams

            }
            animator.duration = 600
            animator.start()
        }
    }

    /**
     * Fades alpha from 1 to 0 over 500 ms; at the end it hides both the given view and the guide
     * container with GONE.
     */
    fun fadeOutAnimation(viewToFadeOut: View) {
        val animator = ObjectAnimator.ofFloat(viewToFadeOut, "alpha", 1f,0f)
        animator.duration = 500
        animator.addListener(object : AnimatorListenerAdapter(){
            override fun onAnimationEnd(animation: Animator) {
                viewToFadeOut.visibility = View.GONE
                flContentGuide!!.visibility = View.GONE
            }
        })
        animator.start()
    }

    /**
     * Makes the view visible at alpha 0 when the animation starts, then fades it to fully opaque
     * over 500 ms.
     */
    fun fadeInAnimation(viewToFadeIn: View) {
        val animator = ObjectAnimator.ofFloat(viewToFadeIn, "alpha", 0f,1f)
        animator.duration = 500
        animator.addListener(object : AnimatorListenerAdapter(){
            override fun onAnimationStart(animation: Animator) {
                viewToFadeIn.visibility = View.VISIBLE
                viewToFadeIn.alpha = 0f
            }
        })
        animator.start()
    }

    /**
     * Starts the view one height below its place and animates it up while fading it in; at the end
     * visibility and alpha are set again.
     */
    private fun slideUpNow(view: View) {
        view.translationY = view.height.toFloat()
        view.animate().translationY(0f).alpha(1f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view.visibility = View.VISIBLE
                    view.alpha = 1f
                }
            })

    }

    /**
     * The view and the guide container become visible at alpha 0, so nothing flashes at the
     * resting position before the slide starts.
     */
    fun slideUp(view: View) {
        view.visibility = View.VISIBLE
        flContentGuide!!.visibility = View.VISIBLE
        view.alpha = 0f

        // Height is only known after layout; defer the animation until then
        if (view.height > 0) {
            slideUpNow(view)
        } else {
            view.post { slideUpNow(view)}
        }
    }

    /**
     * Slides the view down by its height while fading it out. At the end it hides the view and the
     * container with INVISIBLE, so layout space is kept, and restores alpha and translation so the
     * next slideUp starts from a clean state.
     */
    fun slideDown(view: View) {
        view.animate().translationY(view.height.toFloat()).alpha(0f).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    flContentGuide!!.visibility = View.INVISIBLE
                    view.visibility = View.INVISIBLE
                    view.alpha = 1f
                    view.translationY = 0f
                }
            })
    }

    /**
     * The host activity implements this; onAttach attaches it only through a type check on the
     * context.
     */
    interface OnCameraButtonClickListener {
        /**
         * Interface for camera button click listener that is used to get the click events.
         */
        fun onCameraButtonClick()
    }

}
