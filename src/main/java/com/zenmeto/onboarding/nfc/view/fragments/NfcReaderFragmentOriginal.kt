/*
 * Drives an NFC document read as four steps in a fixed chain: access control, personal data,
 * facial image and chip authentication. Each step is shown as a row with a progress bar and a
 * check icon. onStart opens the tag through IsoDep and CardService and starts access control with
 * the BAC key. Each success callback from the presenter stores its result in a shared
 * NFCDataRequest, moves its row from spinner to check, and starts the next presenter call, so a
 * step only begins after the one before it succeeds. An error callback marks its row with a cancel
 * icon and reports a step-specific NFCErrorCode to the listener, which ends the chain. The last
 * success hands the collected request to onNFCSuccess.
 */
package com.zenmeto.onboarding.nfc.view.fragments

import android.content.Context
import android.content.res.Configuration
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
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
import com.zenmeto.textos.OBStrings
import net.sf.scuba.smartcards.CardService
import org.jmrtd.ChipAuthenticationResult

/**
 * Fragment that makes possible read the Nfc data.
 */
class NfcReaderFragmentOriginal : Fragment, NFCStepsListener.View {

    /**
     * The NFC tag given to the second constructor; onStart reads it to open the IsoDep channel.
     */
    private var tag: Tag? = null

    /**
     * The key passed to doAccessControl; onStart dereferences it with !!, so it must be non-null
     * when the fragment starts.
     */
    private var nfcbacKey: NFCBACKey? = null
    private var nfcPresenter: NFCPresenter? = null
    private var listener: NFCResultListener? = null
    /**
     * Created fresh in each onStart and filled one field per successful step, so it carries data
     * from the current run only.
     */
    private var nfcDataRequest: NFCDataRequest? = null

    /**
     * The progress bars and check icons are bound in setupView from onCreateView; the show and
     * hide helpers use !!, so they must be bound before onStart or any presenter callback.
     */
    private var progressBarAccessControl: ProgressBar? = null
    private var progressBarPersonalData: ProgressBar? = null
    private var progressBarFacial: ProgressBar? = null
    private var progressBarChipAuthentication: ProgressBar? = null

    private var ivCheckAccessControl: ImageView? = null
    private var ivCheckPersonalData: ImageView? = null
    private var ivCheckFacial: ImageView? = null
    private var ivCheckChipAuthentication: ImageView? = null


    /**
     * The companion init block runs once, when the class is first loaded, so AppCompat can load
     * vector drawables from resources for every instance.
     */
    companion object {
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

    /**
     * Empty Constructor.
     */
    constructor() {
        // This form leaves the tag, key and listener null; the key and listener must still be
        // non-null once onStart and the callbacks dereference them.
        this.tag = null
        this.listener = null
        this.nfcbacKey = null
    }

    /**
     * Creates a instance of NfcReaderFragmentOriginal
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

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()

        // IsoDep.get returns null for a tag that does not support ISO-DEP, and that result is
        // passed on to CardService unchecked.
        val rawStream = CardService.getInstance(IsoDep.get(this.tag))

        // Resetting the request and building a new presenter on every start means a restart begins
        // the whole chain again from access control.
        nfcDataRequest = NFCDataRequest()
        showProgressBar(progressBarAccessControl)
        // activity!! requires the fragment to be attached, which holds during onStart.
        nfcPresenter = NFCPresenter(this, activity!!)
        nfcPresenter!!.doAccessControl(rawStream, nfcbacKey!!)
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * The views are bound here, before onStart runs, so the first showProgressBar call finds
     * progressBarAccessControl set.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_nfc_reader, container, false)

        if (view != null) {
            setupView(view)
            setupTexts(view)
        }

        return view
    }

    /**
     * Setups the texts of the [rootView]
     */
    private fun setupTexts(rootView: View) {

        /*
         * Instructions of the scan, shown as the title.
         */
        val instructions = rootView.findViewById<AppCompatTextView>(R.id.tv_instructions)
        instructions.text = OBStrings.view.nfcCapture.title.text

        /*
         * Description of the scan.
         */
        val description = rootView.findViewById<AppCompatTextView>(R.id.tv_nfc_reader_description)
        description.text = OBStrings.view.nfcCapture.description.text

        /*
         * Texts of the reading steps.
         */
        val accessControlRowIv = rootView.findViewById<AppCompatTextView>(R.id.tv_access_control)
        // The four row labels follow the order in which the presenter steps run.
        accessControlRowIv.text = OBStrings.view.nfcCapture.nfcSteps.accessControl.text

        val personalDataRowIv = rootView.findViewById<AppCompatTextView>(R.id.tv_personal_data)
        personalDataRowIv.text = OBStrings.view.nfcCapture.nfcSteps.personalData.text

        val facialImageRowIv = rootView.findViewById<AppCompatTextView>(R.id.tv_facial_image)
        facialImageRowIv.text = OBStrings.view.nfcCapture.nfcSteps.facePicture.text

        val checkAutenticationRowIv = rootView.findViewById<AppCompatTextView>(R.id.tv_chip_authentication)
        checkAutenticationRowIv.text = OBStrings.view.nfcCapture.nfcSteps.chipVerify.text

    }

    /**
     * Binds all the views in the layout with this fragment.
     */
    private fun setupView(view: View) {
        progressBarAccessControl = view.findViewById(R.id.pg_access_control)
        progressBarPersonalData = view.findViewById(R.id.pg_personal_data)
        progressBarFacial = view.findViewById(R.id.pg_facial_image)
        progressBarChipAuthentication = view.findViewById(R.id.pg_chip_verification)

        ivCheckAccessControl = view.findViewById(R.id.iv_access_control_check)
        ivCheckPersonalData = view.findViewById(R.id.iv_personal_data_check)
        ivCheckFacial = view.findViewById(R.id.iv_facial_image_check)
        ivCheckChipAuthentication = view.findViewById(R.id.iv_chip_authentication_check)
    }


    /**
     * Makes ProgressBar visible
     * @param progressBar The [ProgressBar] to make visible
     */
    private fun showProgressBar(progressBar: ProgressBar?) {
        progressBar!!.visibility = View.VISIBLE
    }

    /**
     * Hide the ProgressBar
     */
    private fun hideProgressBar(progressBar: ProgressBar?) {
        // INVISIBLE rather than GONE keeps the row's space, so the check icon appears without the
        // layout shifting.
        progressBar!!.visibility = View.INVISIBLE
    }

    private fun showCheckIv(imageView: ImageView?) {
        imageView!!.visibility = View.VISIBLE
    }

    private fun hideCheckIv(imageView: ImageView) {
        imageView.visibility = View.INVISIBLE
    }

    /**
     * The error handlers call this before showCheckIv, so the icon becomes visible already showing
     * the cancel mark instead of the success check.
     */
    private fun setIvCheckToFail(imageView: ImageView?) {
        imageView!!.setImageResource(R.drawable.ic_cancel)
    }

    /**
     * AccessControl Success & Error:
     *      On success, starts reading the personal data on the presenter.
     */
    override fun onAccessControlSuccess(result: Boolean) {
        // Order matters: the finished step's spinner gives way to its check, the result is stored,
        // and only then does the next row's spinner show and the next presenter call start.
        hideProgressBar(progressBarAccessControl)
        showCheckIv(ivCheckAccessControl)
        nfcDataRequest!!.accessControl = result
        showProgressBar(progressBarPersonalData)
        nfcPresenter!!.doPersonalData()
    }

    /**
     * The numeric errorCode is not passed on; the listener only learns which step failed, here
     * NFCErrorCode.ACCESS_CONTROL.
     */
    override fun onAccessControlError(errorCode: Int) {
        setIvCheckToFail(ivCheckAccessControl)
        hideProgressBar(progressBarAccessControl)
        showCheckIv(ivCheckAccessControl)
        listener!!.onNFCFailed(NFCErrorCode.ACCESS_CONTROL)
    }

    /**
     * PersonalData Success & Error:
     *      On success, starts reading the facial image on the presenter.
     */
    override fun onPersonalDataSuccess(nfcPersonalData: NFCPersonalData?) {
        // Stores the personal data, which may be null, as given, then starts the facial image
        // read.
        hideProgressBar(progressBarPersonalData)
        showCheckIv(ivCheckPersonalData)
        nfcDataRequest!!.personalData = nfcPersonalData
        showProgressBar(progressBarFacial)
        nfcPresenter!!.doFacialImage()
    }

    override fun onPersonalDataError(errorCode: Int) {
        setIvCheckToFail(ivCheckPersonalData)
        hideProgressBar(progressBarPersonalData)
        showCheckIv(ivCheckPersonalData)
        listener!!.onNFCFailed(NFCErrorCode.PERSONAL_DATA)
    }

    /**
     * Facial Success & Error:
     *      On success, starts the chip authentication on the presenter.
     */
    override fun onFacialSucess(nfcPhotoFacial: NFCPhotoFacial?) {
        // Stores the facial photo as given, then starts chip authentication, the last step in the
        // chain.
        hideProgressBar(progressBarFacial)
        showCheckIv(ivCheckFacial)
        nfcDataRequest!!.nfcPhotoFacial = nfcPhotoFacial
        showProgressBar(progressBarChipAuthentication)
        nfcPresenter!!.doChipAuthentication()
    }

    override fun onFacialError(errorCode: Int) {
        setIvCheckToFail(ivCheckFacial)
        hideProgressBar(progressBarFacial)
        showCheckIv(ivCheckFacial)
        listener!!.onNFCFailed(NFCErrorCode.FACIAL)
    }

    /**
     * ChipAuthentication Success & Error:
     *      On success, hands the collected data to the listener.
     */
    override fun onChipAuthenticationSucess(chipAuthenticationResult: ChipAuthenticationResult?) {
        hideProgressBar(progressBarChipAuthentication)
        showCheckIv(ivCheckChipAuthentication)
        // Records a fixed execution info of 0, "OK" and true, since reaching this callback means
        // all four steps succeeded.
        nfcDataRequest!!.nfcExecutionInfo = NFCExecutionInfo(0, "OK", true)
        // A null chip result is stored as null rather than wrapped, so NFCChipAuthenticationResult
        // is only built from a non-null jmrtd result.
        nfcDataRequest!!.setChipAuthenticationResult(if (chipAuthenticationResult == null) null else NFCChipAuthenticationResult(chipAuthenticationResult))
        // The same request object filled across all the steps is handed to the listener.
        listener!!.onNFCSuccess(nfcDataRequest)
    }

    override fun onChipAuthenticationError(errorCode: Int) {
        setIvCheckToFail(ivCheckChipAuthentication)
        hideProgressBar(progressBarChipAuthentication)
        showCheckIv(ivCheckChipAuthentication)
        // Chip authentication failure reports CHIP_VERIFICATION after the other three rows have
        // already shown success checks.
        listener!!.onNFCFailed(NFCErrorCode.CHIP_VERIFICATION)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
    }

    /**
     * Hook for actions when the fragment is visible.
     */
    fun onVisible() {

    }

    /**
     * Hook for actions when the fragment is not visible.
     */
    fun onInVisible() {

    }

}
