/*
 * Runs the MRZ camera capture screen. onCreate sets the layout and calls createView, which builds
 * the presenter. It then checks camera permission and hardware support and records an event for
 * the outcome. Lifecycle and flash clicks are forwarded to the presenter, and the presenter calls
 * back to switch the flash icon or close the screen. The presenter is lateinit, so createView must
 * run before any other method touches it.
 */
package com.zenmeto.pruebaocr.view

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.widget.ImageView
import com.zenmeto.R
import com.zenmeto.onboarding.OBConfig
import com.zenmeto.onboarding.ObBaseActivity
import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.bam2.entity.enums.ObEvents
import com.zenmeto.onboarding.capturer.entity.Util
import com.zenmeto.onboarding.capturer.entity.mrz.MRZTypes
import com.zenmeto.onboarding.commons.entity.ObErrorCode
import com.zenmeto.onboarding.mrz.presenter.MrzReaderActivityPresenterImp
import com.zenmeto.onboarding.mrz.protocol.MrzContract
import com.zenmeto.onboarding.mrz.view.OverlayMRZCapturerView

/**
 * The activity is both the view and its listener, so it passes itself to the presenter in several
 * argument slots.
 */
class MrzReaderActivity : ObBaseActivity(), MrzContract.View.ViewListener, MrzContract.View {

    private val TAG = "MrzReaderActivity"

    /**
     * Presenter x Activity
     */
    lateinit var presenter: MrzContract.Presenter

    /**
     * Launch activity lifecycle method
     * @savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set content view
        setContentView(R.layout.mrz_reader_activity)

        // Create view
        createView()

        // Any exception in the checks below is only logged, and the activity stays open.
        try {
            // Get capturer permission for Android 6.x & devices < Android 6.x
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // When access is denied, this requests it with code 11 and skips the hardware
                // check. The answer arrives in onRequestPermissionsResult, which does not run the
                // hardware check either.
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                    dobLog?.debug(TAG, "permission denied to camera - requesting it")
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), 11)
                } else if (!Util.hardwareSupported()) {
                    // Unsupported hardware records INVALID_HARDWARE and closes the screen.
                    // Supported hardware records TECHNICAL_REQUIREMENTS_EXCEEDED.
                    ObCore.obBAM?.addEvent(ObEvents.INVALID_HARDWARE)

                    // Finish view
                    finishView()
                } else
                    ObCore.obBAM?.addEvent(ObEvents.TECHNICAL_REQUIREMENTS_EXCEEDED)
            } else {
                // Below API 23 permissions are granted at install, so only the hardware check
                // runs.
                if (!Util.hardwareSupported()) {
                    ObCore.obBAM?.addEvent(ObEvents.INVALID_HARDWARE)

                    // Finish view
                    finishView()
                } else
                    ObCore.obBAM?.addEvent(ObEvents.TECHNICAL_REQUIREMENTS_EXCEEDED)
            }
        } catch (e: Exception) {
            dobLog?.debug(TAG, "Exceptiont $e")
        }
    }

    /**
     * Create view
     */
    fun createView() {

        val displayMetrics = DisplayMetrics()
        // Fills the metrics with the default display's size for the presenter.
        this.windowManager.defaultDisplay.getMetrics(displayMetrics)

        // The presenter must be assigned here, before onResume, onPause or the flash listener use
        // it.
        presenter = MrzReaderActivityPresenterImp(this, this, displayMetrics, this,
                findViewById(R.id.tvPreviewImage),
                findViewById(R.id.flPreviewCamera),
                findViewById(R.id.view_mrz_overlay),
                this)

        // Waiting for preview view dimensions
        findViewById<OverlayMRZCapturerView>(R.id.view_mrz_overlay).post {

            // This block runs after layout, so width and height are the measured overlay size
            // rather than zero.
            val width = findViewById<OverlayMRZCapturerView>(R.id.view_mrz_overlay).width
            val height = findViewById<OverlayMRZCapturerView>(R.id.view_mrz_overlay).height

            // Context.getColor exists only from API 23, so older versions use Resources.getColor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                findViewById<OverlayMRZCapturerView>(R.id.view_mrz_overlay).setGuideColor(getColor(R.color.colorDetectionNormal))
            else
                findViewById<OverlayMRZCapturerView>(R.id.view_mrz_overlay).setGuideColor(resources.getColor(R.color.colorDetectionNormal))

            findViewById<OverlayMRZCapturerView>(R.id.view_mrz_overlay).setMrzType(OBConfig.mrzType)
            findViewById<OverlayMRZCapturerView>(R.id.view_mrz_overlay).setCameraPreviewRect(Rect(0, 0, width, height))
            // getGuideFrame receives the overlay size and a ratio, 1.586 for TD1 and 1.420454
            // otherwise. The guide it returns is applied with rotation 90.
            findViewById<OverlayMRZCapturerView>(R.id.view_mrz_overlay).setGuideAndRotation(presenter.getGuideFrame(width, height,
                    if (OBConfig.mrzType == MRZTypes.TD1) 1.586f else 1.420454f), 90)
        }

        // This runs synchronously, so it happens before the posted overlay setup.
        presenter.onActivityCreate()

        //Acción en cada aplique sobre el botón del Flash
        findViewById<ImageView>(R.id.iv_flash).setOnClickListener {
            presenter.flashButtonClick()
        }

    }

    override fun onResume() {
        super.onResume()
        presenter.onResumeActivity()
    }

    override fun onPause() {
        super.onPause()
        presenter.onPauseActivity()
    }

    /**
     * Presenter callbacks, one per flash state, swap the flash icon.
     */
    override fun onFlashButtonEnabled() {
        findViewById<ImageView>(R.id.iv_flash).setImageResource(R.drawable.ic_flash_on)
    }

    override fun onFlashButtonDisabled() {
        findViewById<ImageView>(R.id.iv_flash).setImageResource(R.drawable.ic_flash_off)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, results: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, results)

        // The screen closes with CAMERA_PERMISSION_REJECTED only when request 11's first result is
        // not PERMISSION_GRANTED, which is 0. An empty results array, as after a cancelled prompt,
        // does nothing.
        if (requestCode == 11 && (results.isNotEmpty() && results[0] != 0))
            presenter.finished(ObErrorCode.CAMERA_PERMISSION_REJECTED)
    }

    override fun onDestroy() {
        // The presenter is released before super.onDestroy, while the activity is still intact.
        presenter.onDestroyActivity()
        super.onDestroy()
    }

    /**
     * Finish activity
     */
    override fun finishView() {
        finish()
    }

}
