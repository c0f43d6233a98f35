/*
 * Reads an identity-document chip over NFC and shows the progress on screen. onStart opens a card
 * service on the tag and asks NFCPresenter for access control with the BAC key. Each success
 * callback stores its part in one NFCDataRequest and asks for the next step, in this order: access
 * control, personal data, facial image, chip authentication. After the last step the whole request
 * goes to the NFCResultListener. Any error callback stops the loops, dismisses the dialog and
 * reports that step's NFCErrorCode. While the steps run, a background thread blinks five circles
 * in turn, percentage threads count up a shared counter, and a dialog shows an animated image.
 */
package com.zenmeto.onboarding.nfc.view.fragments

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.media.MediaPlayer
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.zenmeto.R
import com.zenmeto.onboarding.nfc.NFCResultListener
import com.zenmeto.onboarding.nfc.NFCStepsListener
import com.zenmeto.onboarding.nfc.entity.NFCBACKey
import com.zenmeto.onboarding.nfc.entity.NFCChipAuthenticationResult
import com.zenmeto.onboarding.nfc.entity.NFCDataRequest
import com.zenmeto.onboarding.nfc.entity.NFCErrorCode
import com.zenmeto.onboarding.nfc.entity.NFCExecutionInfo
import com.zenmeto.onboarding.nfc.entity.NFCPersonalData
import com.zenmeto.onboarding.nfc.entity.NFCPhotoFacial
import com.zenmeto.onboarding.nfc.presenter.NFCPresenter
import com.zenmeto.onboarding.resources.styles.ObStyles
import com.zenmeto.textos.OBStrings

import net.sf.scuba.smartcards.CardService

import org.jmrtd.protocol.EACCAResult as ChipAuthenticationResult

class NfcReaderFragment : Fragment, NFCStepsListener.View {

    /**
     * Progress bar and its label, found in startLoaderSquare; spinnerPercentage updates them only
     * through posts to the main thread.
     */
    internal var progressBarPercentage: ProgressBar? = null
    internal var txtProgress: TextView? = null
    /**
     * Shared percentage counter that is never reset, so each spinnerPercentage call continues from
     * where the last one stopped: after spinnerPercentage(33) leaves it at 34,
     * spinnerPercentage(100) counts from 34.
     */
    var pStatuss = 0
    /**
     * Kept so onFacialSucess can interrupt it, which breaks the blink loop.
     */
    var thread: Thread? = null
    /**
     * Loop condition for the blink thread and for every percentage thread: true keeps them
     * running, and the error callbacks set it to false to end them.
     */
    var stopThread = true
    private var tag: Tag? = null
    private var listener: NFCResultListener? = null
    /**
     * Created once in onStart; a non-null value also means the read chain has already started.
     */
    private var nfcPresenter: NFCPresenter? = null
    /**
     * Collects each step's result until onChipAuthenticationSucess hands it to the listener.
     */
    private var nfcDataRequest: NFCDataRequest? = null
    private var nfcbacKey: NFCBACKey? = null
    private var textInfoNfc: AppCompatTextView? = null
    private var alertDialog: AlertDialog? = null

    /**
     * Content view of alertDialog, kept so onFacialSucess can change the title and animation of
     * the dialog that is already open.
     */
    private var dialogView: View? = null

    /**
     * Leaves tag, key and listener null, but onStart needs the tag and the key and every callback
     * uses the listener with !!, so all three must be set before the chain runs.
     */
    constructor() {
        tag = null
        listener = null
        nfcbacKey = null
    }

    /**
     * Takes the key for access control, the tag the card service is opened on, and the listener
     * that gets the final request or an error code.
     */
    constructor(nfcbacKey: NFCBACKey?, tag: Tag?, listener: NFCResultListener?) {
        this.tag = tag
        this.listener = listener
        this.nfcbacKey = nfcbacKey
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        // Access control starts the chain, once: coming back to the screen does not start it
        // again. Each success callback stores its result in nfcDataRequest and asks the presenter
        // for the next step.
        if (nfcPresenter != null) return
        // The card service talks to the chip over the tag's IsoDep (ISO 14443-4) channel.
        val ctrl = CardService.getInstance(IsoDep.get(tag))
        nfcDataRequest = NFCDataRequest()
        // activity!! needs the fragment to be attached, which holds during onStart.
        nfcPresenter = NFCPresenter(this, activity!!)
        nfcPresenter!!.doAccessControl(ctrl, nfcbacKey!!)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_nfc_reader, container, false)
        val parent = rootView ?: return null

        // setupView opens the dialog and starts the blinking before the texts are set.
        setupView(parent)
        setupTexts(parent)
        return parent
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    }

    fun onVisible() {}
    fun onInVisible() {}

    private fun setupTexts(rootView: View) {
        val titleTv = rootView.findViewById<AppCompatTextView>(R.id.tv_instructions)
        titleTv.text = OBStrings.view.nfcCapture.title.text
        // The description view is kept so the error callbacks can replace its text.
        textInfoNfc = rootView.findViewById<AppCompatTextView>(R.id.tv_nfc_reader_description)
        textInfoNfc!!.text = OBStrings.view.nfcCapture.description.text
    }

    private fun setupView(view: View) {
        startLoaderSquare(view)
    }

    private fun startLoaderSquare(view: View) {

        // The dialog opens as soon as the view is created and stays up while the chip is read.
        progressBarPercentage = view.findViewById(R.id.progressBar)
        txtProgress = view.findViewById(R.id.txtProgress)
        openDialog(view)
        // Flags that record which circles have had their turn; stop1 starts true because circle 1
        // blinks first.
        var stop1 = true
        var stop2 = false
        var stop3 = false
        var stop4 = false
        var stop5 = false

        val circlei = view.findViewById<View>(R.id.circle)
        // Each animator fades backgroundColor from white to black and back in 1000 ms.
        // ArgbEvaluator blends each colour channel separately rather than the packed int, and
        // INFINITE with RESTART repeats the fade until it is cancelled; only this first one is
        // started here.
        val colorAnim1 = ObjectAnimator.ofInt(circlei, "backgroundColor", Color.WHITE, Color.BLACK, Color.WHITE)
        colorAnim1.duration = 1000
        colorAnim1.setEvaluator(ArgbEvaluator())
        colorAnim1.repeatMode = ValueAnimator.RESTART
        colorAnim1.repeatCount = ValueAnimator.INFINITE
        colorAnim1.start()

        val circle2 = view.findViewById<View>(R.id.circle2)
        val colorAnim2 = ObjectAnimator.ofInt(circle2, "backgroundColor", Color.WHITE, Color.BLACK, Color.WHITE)
        colorAnim2.duration = 1000
        colorAnim2.setEvaluator(ArgbEvaluator())
        colorAnim2.repeatMode = ValueAnimator.RESTART
        colorAnim2.repeatCount = ValueAnimator.INFINITE

        val circle3 = view.findViewById<View>(R.id.circle3)
        val colorAnim3 = ObjectAnimator.ofInt(circle3, "backgroundColor", Color.WHITE, Color.BLACK, Color.WHITE)
        colorAnim3.duration = 1000
        colorAnim3.setEvaluator(ArgbEvaluator())
        colorAnim3.repeatMode = ValueAnimator.RESTART
        colorAnim3.repeatCount = ValueAnimator.INFINITE

        val circle4 = view.findViewById<View>(R.id.circle4)
        val colorAnim4 = ObjectAnimator.ofInt(circle4, "backgroundColor", Color.WHITE, Color.BLACK, Color.WHITE)
        colorAnim4.duration = 1000
        colorAnim4.setEvaluator(ArgbEvaluator())
        colorAnim4.repeatMode = ValueAnimator.RESTART
        colorAnim4.repeatCount = ValueAnimator.INFINITE

        val circle5 = view.findViewById<View>(R.id.circle5)
        val colorAnim5 = ObjectAnimator.ofInt(circle5, "backgroundColor", Color.WHITE, Color.BLACK, Color.WHITE)
        colorAnim5.duration = 1000
        colorAnim5.setEvaluator(ArgbEvaluator())
        colorAnim5.repeatMode = ValueAnimator.RESTART
        colorAnim5.repeatCount = ValueAnimator.INFINITE

        var pStatus = 0
        var handler = Handler()
        // Cycles the blinking animation through the five circles in turn
        thread = Thread(Runnable {
            while (stopThread) {

                // Each pass moves the blink one circle on, and the first false flag after stop1
                // picks the next circle. With an 800 ms sleep, going from circle 1 through 5 and
                // back takes five passes, about 4 s.
                if (stop1 && stop2.not() && stop3.not() && stop4.not() && stop5.not()) {
                    starObjectAnimator(colorAnim2)
                    stopObjectAnimator(colorAnim1)
                    stop2 = true
                } else if (stop1 && stop2 && stop3.not() && stop4.not() && stop5.not()) {
                    starObjectAnimator(colorAnim3)
                    stopObjectAnimator(colorAnim2)
                    stop3 = true
                } else if (stop1 && stop2 && stop3 && stop4.not() && stop5.not()) {
                    starObjectAnimator(colorAnim4)
                    stopObjectAnimator(colorAnim3)
                    stop4 = true
                } else if (stop1 && stop2 && stop3 && stop4 && stop5.not()) {
                    starObjectAnimator(colorAnim5)
                    stopObjectAnimator(colorAnim4)
                    stop5 = true
                } else if (stop1 && stop2 && stop3 && stop4 && stop5) {
                    starObjectAnimator(colorAnim1)
                    stopObjectAnimator(colorAnim5)
                    stop1 = true
                    stop2 = false
                    stop3 = false
                    stop4 = false
                    stop5 = false
                }
                handler.post(Runnable {
                })
                // An interrupt ends the loop, as stopThread = false does.
                try {
                    Thread.sleep(800)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                    break
                }

                pStatus++
            }
        })

        // Handler() made on the main thread posts this start 800 ms after the view is built.
        Handler().postDelayed({
            thread!!.start()
        }, 800)

    }


    // Spinner Loader por Percentage

    private fun spinnerPercentage(numMax: Int) {
        // Counts pStatuss up to numMax inclusive on a new thread and posts each value to the main
        // thread, with 100 ms per step below 75 and 150 ms from 75 on. Starting from 0,
        // spinnerPercentage(100) takes 75 steps of 100 ms and 26 of 150 ms, about 11.4 s. An
        // interrupt here is only printed and the loop goes on.
        var handler = Handler()
        Thread(Runnable {
            while (pStatuss <= numMax && stopThread) {
                handler.post {
                    // setProgress with animation exists only from API 24, so older devices get
                    // only the text.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        progressBarPercentage?.setProgress(pStatuss, true)
                    }
                    // The posted block reads pStatuss when it runs on the main thread, not when it
                    // was posted.
                    txtProgress?.setText("" + pStatuss + " %")
                }
                try {

                    if (pStatuss < 75) {
                        Thread.sleep(100)
                    } else {
                        Thread.sleep(150)
                    }
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                pStatuss++
            }
        }).start()

    }

    fun openDialog(view: View){
        // Builds the dialog with the MyDialog style around an inflated view_dialog_nfc layout.
        val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(view.context, R.style.MyDialog)
        val container = view.findViewById<ViewGroup>(android.R.id.content)
        dialogView = LayoutInflater.from(view.context).inflate(R.layout.view_dialog_nfc, container, false)
        dialogBuilder.setView(dialogView)
        alertDialog = dialogBuilder.create()

        val dialogButton: Button = dialogView!!.findViewById(R.id.close_help_nfc)
        dialogButton.setText(OBStrings.view.nfcCapture.buttonDialog.text)
        // The close button stays hidden; the error callbacks dismiss the dialog.
        dialogButton.visibility = View.GONE

        val title_help_nfc: TextView = dialogView!!.findViewById(R.id.tv_title_help_nfc)
        title_help_nfc.text = OBStrings.view.nfcCapture.descriptionDialog2.text

        val dv = dialogView!!.findViewById<AppCompatImageView>(R.id.iv_dialog_nfc)
        // With disk and memory caching both off, Glide loads the animation from its source each
        // time.
        val requestOptions = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)

        Glide.with(this)
            .load(ObStyles.animation.nfc.nfcInfo.animation2)
            .apply(requestOptions)
            .into(dv)

        alertDialog!!.show()
    }


    /**
     * Animators must be started and cancelled on the UI thread, so the blink thread goes through
     * runOnUiThread; nothing happens when the fragment has no activity.
     */
    private fun starObjectAnimator(anim: ObjectAnimator) {
        activity?.runOnUiThread { anim.start() }
    }

    private fun stopObjectAnimator(anim: ObjectAnimator) {
        activity?.runOnUiThread { anim.cancel() }
    }

    private fun showProgressBar(progressBar: ProgressBar?) {
        progressBar!!.visibility = View.VISIBLE
    }

    /**
     * INVISIBLE hides the bar but keeps its space in the layout, unlike GONE.
     */
    private fun hideProgressBar(progressBar: ProgressBar?) {
        progressBar!!.visibility = View.INVISIBLE
    }

    private fun showCheckIv(imageView: ImageView?) {
        imageView!!.visibility = View.VISIBLE
    }

    private fun hideCheckIv(imageView: ImageView) {
        imageView.visibility = View.INVISIBLE
    }

    /**
     * Swaps the image to the cancel drawable.
     */
    private fun setIvCheckToFail(imageView: ImageView?) {
        imageView!!.setImageResource(R.drawable.ic_cancel)
    }

    /**
     * First step done: the counter heads toward 33, the loops keep running, and personal data is
     * requested next.
     */
    override fun onAccessControlSuccess(result: Boolean) {
        spinnerPercentage(33)
        stopThread = true
        nfcDataRequest!!.setAccessControl(result)
        nfcPresenter!!.doPersonalData()
    }

    /**
     * Each error callback shows the error text, ends the loops, closes the dialog and reports the
     * failed step to the listener.
     */
    override fun onAccessControlError(errorCode: Int) {
        textInfoNfc?.setText(OBStrings.view.nfcCapture.descriptionError.text)
        stopThread = false
        alertDialog?.dismiss()
        listener!!.onNFCFailed(NFCErrorCode.ACCESS_CONTROL)
    }

    /**
     * Counts on toward 100, stores the personal data and asks for the facial image.
     */
    override fun onPersonalDataSuccess(nfcPersonalData: NFCPersonalData?) {
        spinnerPercentage(100)
        nfcDataRequest!!.setPersonalData(nfcPersonalData)
        nfcPresenter!!.doFacialImage()
    }

    override fun onPersonalDataError(errorCode: Int) {
        textInfoNfc?.setText(OBStrings.view.nfcCapture.descriptionError.text)
        stopThread = false
        alertDialog?.dismiss()
        listener!!.onNFCFailed(NFCErrorCode.PERSONAL_DATA)
    }

    /**
     * Plays the ring sound, switches the dialog title and animation to the success ones, shows the
     * dialog again and interrupts the blink thread. It then stores the photo and asks for chip
     * authentication.
     */
    override fun onFacialSucess(nfcPhotoFacial: NFCPhotoFacial?) {
        spinnerPercentage(100)
        val mp = MediaPlayer.create(activity!!, R.raw.ring)
        mp.start()

        val title_help_nfc: TextView = dialogView!!.findViewById(R.id.tv_title_help_nfc)
        title_help_nfc.text = OBStrings.view.nfcCapture.readerModal.success.text

        val dv = dialogView!!.findViewById<AppCompatImageView>(R.id.iv_dialog_nfc)
        val requestOptions = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)

        Glide.with(this)
            .load(ObStyles.animation.nfc.nfcInfo.animation3)
            .apply(requestOptions)
            .into(dv)

        alertDialog!!.show()
        thread?.interrupt()
        nfcDataRequest!!.setNfcPhotoFacial(nfcPhotoFacial)
        nfcPresenter!!.doChipAuthentication()
    }

    override fun onFacialError(errorCode: Int) {
        textInfoNfc?.setText(OBStrings.view.nfcCapture.descriptionError.text)
        stopThread = false
        alertDialog?.dismiss()
        listener!!.onNFCFailed(NFCErrorCode.FACIAL)
    }

    /**
     * Last step: records the execution info, wraps the chip result only when there is one
     * (otherwise stores null), and hands the full request to the listener.
     */
    override fun onChipAuthenticationSucess(chipAuthenticationResult: ChipAuthenticationResult?) {
        spinnerPercentage(100)
        nfcDataRequest!!.setNfcExecutionInfo(NFCExecutionInfo(0, "OK", true))
        nfcDataRequest!!.setChipAuthenticationResult(if (chipAuthenticationResult != null) NFCChipAuthenticationResult(chipAuthenticationResult) else null)
        listener!!.onNFCSuccess(nfcDataRequest)
    }

    /**
     * Unlike the other error callbacks, this one leaves the description text unchanged.
     */
    override fun onChipAuthenticationError(errorCode: Int) {
        stopThread = false
        alertDialog?.dismiss()
        listener!!.onNFCFailed(NFCErrorCode.CHIP_VERIFICATION)
    }

    companion object {

        /**
         * Runs once when the class is first used and turns on AppCompat's loading of vector
         * drawables from resources.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

}
