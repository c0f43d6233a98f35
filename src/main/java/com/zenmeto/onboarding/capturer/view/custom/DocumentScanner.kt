package com.zenmeto.onboarding.capturer.view.custom

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.Camera
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.WindowManager

import com.zenmeto.R
import com.zenmeto.doblogger.DobLog
import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.capturer.Capturer
import com.zenmeto.sdk.cardio.ImageProcessorMVP as ImageProcessor
import com.zenmeto.sdk.cardio.JNIEventsListener
import com.zenmeto.onboarding.capturer.entity.detector.DetectionInfo
import com.zenmeto.onboarding.capturer.entity.detector.DetectorNativeMethods
import com.zenmeto.sdk.cardio.ImageProcessorPresenter
import com.zenmeto.onboarding.commons.entity.ImageUtils
import com.zenmeto.onboarding.commons.entity.ResourcesUtils

import java.io.IOException

/**
 * This class handles the communication with the Camera and the Preview,
 * and reports the detection events to the Capturer view.
 */
class DocumentScanner(private val context: Context, private val capturerListener: Capturer.View, currentFrameOrientation: Int, private val documentType:Int) : Camera.PreviewCallback, Camera.AutoFocusCallback, SurfaceHolder.Callback, ImageProcessor.View, Camera.PictureCallback, JNIEventsListener{

    private var mPreviewBuffer: ByteArray? = null
    private var processingInProgress: Boolean = false
    private var mAutoFocusStartedAt: Long = 0
    private var mAutoFocusCompletedAt: Long = 0
    private var mSuppressScan: Boolean = false
    var isRepeat : Boolean = false
    private val dobLog: DobLog?
    private val optimalPreview: Camera.Size?
    private val optimalCapture: Camera.Size?
    var mPreviewWidth: Int = 0
    var mPreviewHeight: Int = 0
    protected var useCamera: Boolean = true
    var mCaptureWidth: Int = 0
    var mCaptureHeight: Int = 0
    private var mCamera: Camera? = null
    var documentWidth: Int = 0
    var documentHeight: Int = 0
    private var min_focus_score: Float = 6.0f
    private var currentTimesDetection = 0
    private var currentTimesAlmostDetection = 0
    private var currentTimesNoDetection = 0
    private var previewSize: Camera.Size? = null
    private val detectorNativeMethods: DetectorNativeMethods
    private var mFirstPreviewFrame: Boolean = true
    var deviceOrientation: Int = 0
    private var isSurfaceValid: Boolean = false
    @Volatile
    var keepScanning: Boolean = true

    var documentTargetWidth: Int
    var documentTargetHeight: Int

    private var previewInitialWidth: Int
    private var previewInitialHeight: Int

    init {

        dobLog = ObCore.dobLog
        detectorNativeMethods = DetectorNativeMethods(this)

        /* This params allows us to tune the detection frame better taking the screen proportion */

        if (documentType == 800 || documentType == 850) {
            documentTargetWidth = PASSPORT_TARGET_INITIAL_WIDTH
            documentTargetHeight = PASSPORT_TARGET_INITIAL_HEIGHT
            previewInitialWidth = PREVIEW_INITIAL_WIDTH_PASSPORT
            previewInitialHeight = PREVIEW_INITIAL_HEIGHT_PASSPORT
        } else {
            documentTargetWidth = DNI_TARGET_INITIAL_WIDTH
            documentTargetHeight = DNI_TARGET_INITIAL_HEIGHT
            previewInitialWidth = PREVIEW_INITIAL_WIDTH_DNI
            previewInitialHeight = PREVIEW_INITIAL_HEIGHT_DNI
        }

        // Both sizes are read before prepareScanner opens mCamera, because getOptimalSize opens
        // and releases the camera itself. Camera.open on a camera this process already holds
        // throws.
        optimalPreview = getOptimalSize(previewInitialWidth, previewInitialHeight, true)
        optimalCapture = getOptimalSize(previewInitialWidth, previewInitialHeight, false)

        mPreviewWidth = optimalPreview!!.width
        mPreviewHeight = optimalPreview.height
        mCaptureWidth = optimalCapture!!.width
        mCaptureHeight = optimalCapture.height
        // Scales the guide size from the reference preview to the chosen preview, multiplying
        // before the integer division. Example: DNI at 1280x720 gives 428*1280/865 = 633 and
        // 270*720/539 = 360.
        documentWidth = documentTargetWidth * mPreviewWidth / previewInitialWidth
        documentHeight = documentTargetHeight * mPreviewHeight / previewInitialHeight
        detectorNativeMethods.nPreConfig(mPreviewWidth, mPreviewHeight, documentWidth, documentHeight)
        deviceOrientation = currentFrameOrientation

        prepareScanner()
        // mCamera must be non-null here; the constructor has no path for a camera that failed to
        // connect.
        val parameters = mCamera!!.parameters
        val size = parameters.pictureSize
        // Integer division in megapixel-like units: anything under 6,144,000 pixels qualifies.
        // Example: 2592x1944 = 5,038,848 gives 4, so the threshold drops to 4.0. 3264x2448 gives 7
        // and keeps 6.0.
        if (size.height * size.width / 1024000 <= 5) {
            min_focus_score = 4.0f
        }
        detectorNativeMethods.nSetup(mSuppressScan, min_focus_score)

    }

    /**
     * Try to open the Camera.
     * @param sleepInterval The sleep time between retries.
     * @param timeoutMs The maximum time spent trying to open the camera.
     */
    private fun connectToCamera(sleepInterval: Int, timeoutMs: Int): Camera? {
        val startTime = System.currentTimeMillis()

        if (useCamera) {
            do {
                try {
                    // Camera.open throws RuntimeException while the camera is busy. That case is
                    // retried every 50 ms for up to 5000 ms, about 100 attempts. Any other
                    // exception stops at once.
                    return Camera.open()
                }
                catch (e: RuntimeException) {
                    try {

                        dobLog!!.warning(TAG, "Wasn't able to connect to camera service. Waiting and trying again...")
                        Thread.sleep(sleepInterval.toLong())
                    } catch (ex: InterruptedException) {
                        dobLog!!.error(TAG, "Interrupted while waiting for camera$ex")
                    }
                } catch (e: Exception) {
                    dobLog!!.error(TAG, "Unexpected exception. $e")
                    break
                }

            } while (System.currentTimeMillis() - startTime < timeoutMs)
        }

        // Reached on timeout, after an unexpected exception, or when useCamera is false.
        dobLog!!.warning(TAG, "camera connect timeout")
        return null
    }


    /**
     * Get the camera ready.
     */
    fun prepareScanner() {
        dobLog!!.debug(TAG, "prepareScanner()")
        mFirstPreviewFrame = true
        mAutoFocusStartedAt = 0
        mAutoFocusCompletedAt = 0

        // The camera is opened and configured only once; later calls with a camera already held
        // change nothing.
        if (useCamera && mCamera == null) {
            mCamera = connectToCamera(CAMERA_CONNECT_RETRY_INTERVAL, CAMERA_CONNECT_TIMEOUT)

            if (mCamera == null) {
                dobLog.error(TAG, "prepare scanner couldn't connect to camera!")
                return
            }

            dobLog.verbose(TAG, "camera is connected")

            setCameraDisplayOrientation(mCamera!!)

            val parameters = mCamera!!.parameters

            val sizes = parameters.supportedPreviewSizes
            if (sizes != null) {
                for (size in sizes) {
                    if (size.width == mPreviewWidth && size.height == mPreviewHeight) {
                        previewSize = size
                        break
                    }
                }
                if (previewSize == null) {
                    dobLog.warning(TAG,
                            "Didn't find a supported " + mPreviewWidth + "," + mPreviewHeight
                                    + " resolution, so forcing")
                    try {
                        // Camera.Size fields are mutable, so this rewrites the first supported
                        // entry in place to the requested dimensions.
                        previewSize = sizes[0]
                        previewSize!!.width = mPreviewWidth
                        previewSize!!.height = mPreviewHeight
                    } catch (e: IndexOutOfBoundsException) {
                        dobLog.error(TAG, e.toString())
                        previewSize = sizes[sizes.size - 1]
                    }

                }
            }

            if (isRepeat) {
                // Requests a picture 150 pixels smaller in each dimension; onPictureTaken adds the
                // 150 back.
                mCaptureWidth -= 150
                mCaptureHeight -= 150
            }

            parameters.setPreviewSize(mPreviewWidth, mPreviewHeight)
            parameters.setPictureSize(mCaptureWidth, mCaptureHeight)

            dobLog.debug(TAG, "- parameters: $parameters")
            dobLog.info(
                    TAG, "- parameters size: " + parameters.previewSize.width + "," + parameters.previewSize
                    .height)

            try {
                // Devices may reject the sizes. Failure is only logged, and the camera keeps its
                // previous parameters.
                mCamera!!.parameters = parameters
            } catch (e: Exception) {
                dobLog.debug(TAG, "- parameters: $parameters")
            }


        } else if (!useCamera) {
            dobLog.warning(TAG, "useCamera is false!")
        } else if (mCamera != null) {
            dobLog.verbose(TAG, "we already have a camera instance: $mCamera")
        }


    }

    fun setDeviceOrientation1(deviceOrientation: Int) {
        this.deviceOrientation = deviceOrientation
    }

    /**
     * Resume the scanning operation, after the camera was released.
     * Should connect to the camera and set the callbacks for the preview and surface.
     * @param previewDisplay The surface where the preview frames are set.
     * @return true if we are ready to scan, or false if the camera wouldn't initialize
     */
    fun resumeScanning(previewDisplay: SurfaceHolder?): Boolean {

        dobLog!!.verbose(TAG, "resumeScanning($previewDisplay)")
        if (mCamera == null) {
            dobLog.verbose(TAG, "preparing the scanner...")
            prepareScanner()
            dobLog.verbose(TAG, "preparations complete")
        }

        if (useCamera && mCamera == null) {
            dobLog.info(TAG, "null camera. failure")
            return false
        }

        if (useCamera && mPreviewBuffer == null) {
            dobLog.verbose(TAG, "- mCamera:$mCamera")
            val parameters = mCamera!!.parameters
            val previewFormat = parameters.previewFormat
            dobLog.verbose(TAG, "- preview format: $previewFormat")
            val pixelSize = ImageFormat.getBitsPerPixel(previewFormat) / 8
            dobLog.verbose(TAG, "- bytes per pixel: $pixelSize")
            // With the default NV21 format, getBitsPerPixel returns 12, which integer-divides to 1
            // byte, so this allocates 3 bytes per pixel. Example: 1280x720 gives 2,764,800 bytes.
            val bufsize = mPreviewWidth * mPreviewHeight * pixelSize * 3
            dobLog.verbose(TAG, "- buffer size: $bufsize")
            mPreviewBuffer = ByteArray(bufsize)
            // Only this one buffer is registered, so at most one frame is in flight. Every path
            // through onPreviewFrame must hand it back with addCallbackBuffer, or frames stop
            // arriving.
            mCamera!!.addCallbackBuffer(mPreviewBuffer)
        }

        previewDisplay!!.addCallback(this)
        // Required only on old Android versions; the type is ignored from API 11.
        previewDisplay.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)

        if (useCamera) {
            mCamera!!.setPreviewCallbackWithBuffer(this)
        }

        // If the surface already exists, preview starts now; otherwise surfaceCreated starts it
        // later.
        if (isSurfaceValid) {
            makePreviewGo(previewDisplay)
        }

        setFlashOn(false)

        return true
    }

    /**
     * Stop the scanning operation as being suspended. Releases the camera.
     */
    fun pauseScanning() {
        setFlashOn(false)

        if (mCamera != null) {
            try {
                mCamera!!.stopPreview()
                mCamera!!.setPreviewDisplay(null)
            } catch (e: IOException) {
                dobLog!!.warning(TAG, "can't stop preview display$e")
            }

            mCamera!!.setPreviewCallback(null)
            mCamera!!.release()
            // Cleared so that resumeScanning allocates a buffer and registers it with the next
            // Camera instance.
            mPreviewBuffer = null
            dobLog!!.debug(TAG, "- released camera")
            mCamera = null
        }
        dobLog!!.info(TAG, "scan paused")
    }

    /**
     * End the scanning operation by cleaning up.
     */
    fun endScanning() {
        if (mCamera != null) {
            pauseScanning()
        }
        // Native cleanup runs after the camera is released.
        detectorNativeMethods.nCleanup()
        mPreviewBuffer = null
    }

    /**
     * Start the preview on the camera
     * @param previewDisplay The surface where the preview will be displayed.
     * @return True if the operations has succeded, or false in case of exceptions.
     */
    private fun makePreviewGo(previewDisplay: SurfaceHolder): Boolean {
        previewDisplay.surface
        dobLog!!.debug(TAG, "surfaceFrame: " + previewDisplay.surfaceFrame.toString())
        mFirstPreviewFrame = true
        if (useCamera) {


            try

            {
                mCamera!!.setPreviewDisplay(previewDisplay)
            } catch (e: IOException) {
                dobLog.error(TAG, "can't set preview display$e")
                return false
            }


            try {
                mCamera!!.startPreview()
                // autoFocus is only valid while preview is active, so it follows startPreview.
                mCamera!!.autoFocus(this)
                dobLog.debug(TAG, "startPreview success")
            } catch (e: RuntimeException) {
                dobLog.error(TAG, "startPreview failed on camera. Error: $e")
                return false
            }

        }
        return true
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        dobLog!!.debug(TAG, "Preview.surfaceCreated()")
        // Leaves isSurfaceValid false, so this surface gets no preview until surfaceCreated runs
        // again.
        if (mCamera == null && useCamera) {
            dobLog.warning(TAG, "DocumentScanner.surfaceCreated() - camera is null!")
            return
        }
        isSurfaceValid = true
        makePreviewGo(holder)
        dobLog.debug(TAG, "Preview.surfaceCreated(), surface is valid")
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        dobLog!!.debug(TAG, String.format("Preview.surfaceChanged(holder?:%b, f:%d, w:%d, h:%d )",
                holder != null, format, width, height))
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        dobLog!!.debug(TAG, "surfaceDestroyed()")
        // Only stops the preview; the camera stays held until pauseScanning.
        if (mCamera != null) {
            try {
                mCamera!!.stopPreview()
            } catch (e: Exception) {
                dobLog.error(TAG, "error stopping camera$e")
            }
        }
        isSurfaceValid = false
    }

    /**
     * This method updates the image buffer with the new frame.
     * Also it updates the times that we have received no detecion, yes detection or almost detection.
     */
    override fun onPreviewFrame(data: ByteArray, camera: Camera) {

        // Drops a frame that arrives while one is being scanned, but still returns its buffer to
        // the camera.
        if (processingInProgress) {
            dobLog!!.error(TAG, "processing in progress.... dropping frame")
            camera.addCallbackBuffer(data)
            return
        }

        processingInProgress = true

        if (mFirstPreviewFrame) {
            dobLog!!.debug(TAG, "mFirstPreviewFrame")
            mFirstPreviewFrame = false
            // The first frame always forces ROTATION_90, overriding the orientation passed to the
            // constructor.
            deviceOrientation = Surface.ROTATION_90
            capturerListener.onFirstFrame(Surface.ROTATION_90)
        }

        val dInfo = DetectionInfo()

        detectorNativeMethods.nScanCard(data, mPreviewWidth, mPreviewHeight, deviceOrientation, dInfo)

        if (dInfo.focusScore >= min_focus_score) {

            if (dInfo.numberOfSidesDetected() <= 2) {// 0-2

                // Once the threshold is hit the counter stops growing, so the message repeats on
                // every following frame of this class.
                if (currentTimesNoDetection >= TIMES_SCAN_FOR_NO_DETECTION) {
                    capturerListener.setUiInteractiveMessages(1)
                } else {
                    updateTimesForDetection(true, false, false)
                }
            } else if(dInfo.numberOfSidesDetected() > 2 && dInfo.numberOfSidesDetected() < 4) {

                if (currentTimesAlmostDetection >= TIMES_SCAN_FOR_ALMOST_DETECTION) {
                    capturerListener.setUiInteractiveMessages(3)
                } else {
                    updateTimesForDetection(false, true, false)
                }
            } else { // 4 sides detected

                // Types 800 and 850, with the passport guide, need the bottom, left and right edges
                // but not the top. Types 600 and 500 need detected(). Any other type falls to the
                // no-detection branch.
                if(((documentType == 800 || documentType == 850) && (dInfo.bottomEdge && dInfo.leftEdge && dInfo.rightEdge))
                    || (
                            (documentType == 600
                                    || documentType == 500)
                                    && dInfo.detected())){

                    // The counter reaches 5 after five consecutive qualifying frames, so the sixth
                    // one captures. While keepScanning is false the counter stays at 5, and
                    // capture fires on the next qualifying frame after it turns true.
                    if (currentTimesDetection >= TIMES_SCAN_FOR_DETECTION) {

                        if (keepScanning) {
                            capturePicture()
                        }
                    } else {
                        capturerListener.setUiInteractiveMessages(4)
                        updateTimesForDetection(false, false, true)
                    }

                } else { // not detected yet, same message as with two or fewer sides

                    if (currentTimesNoDetection >= TIMES_SCAN_FOR_NO_DETECTION) {
                        capturerListener.setUiInteractiveMessages(1)
                    } else {
                        updateTimesForDetection(true, false, false)
                    }

                }

            }
        } else {
            // A frame below the focus threshold counts as no detection and resets the other two
            // counters.
            triggerAutoFocus(false)
            capturerListener.setUiInteractiveMessages(2)
            updateTimesForDetection(true, false, false)
        }

        camera.addCallbackBuffer(data)
        processingInProgress = false
    }

    /**
     * Capture the picture.
     */
    fun capturePicture() {
        capturerListener.processingImage()
        mCamera!!.takePicture(null, null, this)
    }

    /**
     * Update the values that keep track of the correct detections
     * @param result If the detection was 'no detection'.
     * @param almost If the detection was 'almost detection'
     * @param detection If the detection was correct
     */
    private fun updateTimesForDetection(result: Boolean, almost: Boolean, detection: Boolean) {
        // At most one flag is passed as true, so only one counter grows and the others reset. Each
        // counter therefore counts consecutive frames of one class.
        currentTimesNoDetection = if (result) currentTimesNoDetection + 1 else 0
        currentTimesAlmostDetection = if (almost) currentTimesAlmostDetection + 1 else 0
        currentTimesDetection = if (detection) currentTimesDetection + 1 else 0

    }

    fun resetTimesForDetection() {
        currentTimesNoDetection = 0
        currentTimesAlmostDetection = 0
        currentTimesDetection = 0

    }

    override fun onProccessImageFinish(bitmap: Bitmap?) {
        capturerListener.setUiToDetectionSuccess()
        // Delayed 1500 ms on the main thread so the success state is shown before the result is
        // delivered.
        Handler(Looper.getMainLooper()).postDelayed({ capturerListener.onCardDetected(bitmap) }, 1500)
    }

    override fun onProccessImageError(errorMessage: String?) {
        capturerListener.onCardDetectedError(errorMessage)
    }

    override fun onEdgeUpdate(dInfo: DetectionInfo?) {
        capturerListener.onEdgeUpdate(dInfo)
    }

    fun getGuideFrame(orientation: Int, width: Int, hight: Int, isDocument: Boolean): Rect? {

        var rect: Rect? = null
        // Returns null when the processor is unsupported; callers must handle that.
        if (DetectorNativeMethods.processorSupported()) {
            rect = Rect()
            var con_factor = TYPE_DNI_CONT_FACTOR
            // isDocument selects the 1.586 factor, otherwise 1.420454.
            if (isDocument) {
                con_factor = TYPE_WALLET_CONT_FACTOR
            }
            detectorNativeMethods.nGetGuideFrame(orientation, width, hight, rect, con_factor)
        }
        return rect
    }

    /**
     * Get the guide frame depending on the card size
     * @param width The width of the screen on where the camera preview is set
     * @param hight The height of the screen on where the camera preview is set
     * @param isDocument Selects the 1.586 frame proportion instead of 1.420454
     */
    fun getGuideFrame(width: Int, hight: Int, isDocument : Boolean): Rect? {
        return getGuideFrame(deviceOrientation, width, hight, isDocument)
    }


    /**
     * The auto focus has ended. Update the clock.
     */
    override fun onAutoFocus(success: Boolean, camera: Camera) {

        mAutoFocusCompletedAt = System.currentTimeMillis()
    }

    fun isAutoFocusing(): Boolean {
        // True while the last start is later than the last completion. Both are 0 after
        // prepareScanner, which reads as not focusing.
        return mAutoFocusCompletedAt < mAutoFocusStartedAt
    }

    /**
     * Trigger the auto focus.
     */
    fun triggerAutoFocus(isManual: Boolean) {

        // Skips the request while a previous autofocus is still running, so at most one is
        // pending.
        if (useCamera && !isAutoFocusing()) {
            try {
                mAutoFocusStartedAt = System.currentTimeMillis()
                mCamera!!.autoFocus(this)
            } catch (e: RuntimeException) {
                dobLog!!.warning(TAG, "could not trigger auto focus: $e")
            }

        }

    }

    fun isFlashOn(): Boolean {
        if (!useCamera) {
            return false
        }
        val parameters = mCamera!!.parameters
        return parameters.flashMode == android.hardware.Camera.Parameters.FLASH_MODE_TORCH
    }

    /**
     * Turn the flash led on or off.
     * @param on True to attempt to turn the LED on, false to turn it off.
     * @return True if the flash mode was set, false otherwise.
     */
    fun setFlashOn(on: Boolean): Boolean {
        if (mCamera == null) {
            return false
        }

        dobLog!!.debug(TAG, "setFlashOn: $on")
        try {
            val parameters = mCamera!!.parameters
            parameters.flashMode = if (on)
                android.hardware.Camera.Parameters.FLASH_MODE_TORCH
            else
                android.hardware.Camera.Parameters.FLASH_MODE_OFF
            mCamera!!.parameters = parameters
            return true
        } catch (e: RuntimeException) {
            dobLog.warning(TAG, "Could not set flash mode: $e")
            return false
        }

    }

    /**
     * Set the camera display orientation to 90 degrees.
     */
    fun changeCameraPosition() {
        mCamera!!.setDisplayOrientation(90)
    }

    /**
     * Set the camera display orientation from the camera sensor orientation and the screen rotation.
     */
    private fun setCameraDisplayOrientation(camera: Camera) {
        val displayOrientation: Int
        displayOrientation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(0, info)
            val screenAbsoluteRotation = getRotationalOffset()
            (info.orientation - screenAbsoluteRotation + 360) % 360
        } else {
            // Before Lollipop, a fixed 90 degrees is used.
            90
        }
        camera.setDisplayOrientation(displayOrientation)
    }

    /**
     * Current rotation of the display, in degrees.
     */
    fun getRotationalOffset(): Int {

        val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = manager.defaultDisplay
        val rotation = display.rotation
        // An unrecognised rotation value yields 0.
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }

        return degrees
    }

    /**
     * Get optimal preview/picture size
     * @param w target width
     * @param h target height
     * @param needPreview true to pick among the preview sizes, false among the picture sizes
     */
    private fun getOptimalSize(w: Int, h: Int, needPreview: Boolean): Camera.Size? {
        var optimalSize: Camera.Size? = null
        // Unlike connectToCamera, this does not retry; it throws if the camera is unavailable.
        val camera = Camera.open() // get current camera parameters
        val parameters = camera.parameters
        val allSizes: List<Camera.Size>?
        var currentMaxResolution = 99999
        if (needPreview) {
            allSizes = parameters.supportedPreviewSizes
        } else {

            allSizes = parameters.supportedPictureSizes
            currentMaxResolution =
                ResourcesUtils.getDimenAttributeInPixels(context, R.dimen.melririx_max_width)
        }
        camera.release()
        val targetRatio = w.toDouble() / h


        if (allSizes == null)
            return null

        var optimalArea = 0
        /*
		 * Keep the largest size whose ratio is within 0.2 of the target
		 * ratio and whose width does not exceed the maximum.
		 */
        for (size in allSizes) {
            val ratio = size.width.toDouble() / size.height.toDouble()

            // Example: the DNI target 865/539 ≈ 1.605 accepts 1280x720 (1.778, off by 0.173) and
            // rejects 4:3 (1.333, off by 0.27).
            if (Math.abs(ratio - targetRatio) > 0.2)
                continue
            val pixels = size.width * size.height
            if (pixels <= optimalArea)
                continue
            // For preview sizes the cap is 99999, which lets every width through; picture sizes
            // are capped by the melririx_max_width dimension.
            if (size.width > currentMaxResolution)
                continue

            optimalArea = pixels
            optimalSize = size
        }

        if (optimalSize == null) {
            dobLog!!.warning(TAG, "getOptimalSize(): optimal size not found")

            var minDiff = Double.MAX_VALUE

            for (size in allSizes) {
                // Fallback ignores the ratio and takes the height closest to h within the width
                // cap; on a tie the earlier entry wins.
                if (Math.abs(size.height - h) < minDiff && size.width
                    <= currentMaxResolution) {
                    optimalSize = size
                    minDiff = Math.abs(size.height - h).toDouble()
                }
            }
        }

        return optimalSize
    }

    /**
     * Receives the captured picture, crops it around the document and ends the scanning.
     */
    override fun onPictureTaken(pictureData: ByteArray, camera: Camera) {

        capturerListener.vibrate()

        // Computed from the capture size the camera was set to, before the 150 pixels are added
        // back below.
        val documentWidth = documentTargetWidth * mCaptureWidth / previewInitialWidth
        val documentHeight = documentTargetHeight * mCaptureHeight / previewInitialHeight

        // Adds back the 150 pixels that prepareScanner subtracts when isRepeat is set.
        if (isRepeat) {
            mCaptureWidth += 150
            mCaptureHeight += 150
        }

        val detectorComp = ImageProcessorPresenter(context, this)

        detectorComp.cutCapture(ImageUtils.pictureFrameDataToBitmap(pictureData, camera.parameters), deviceOrientation,
                mCaptureWidth, mCaptureHeight, documentWidth + 250, documentHeight + 250)

        // Posted rather than called directly, so the camera is not released from inside its own
        // picture callback. Handler() binds to the calling thread's looper, which must exist.
        Handler().post { endScanning() }

    }

    companion object {

        private val TAG = "DocumentScanner"
        /**
         * The counts are consecutive preview frames.
         */
        private val TIMES_SCAN_FOR_ALMOST_DETECTION = 5
        private val TIMES_SCAN_FOR_DETECTION = 5
        private val TIMES_SCAN_FOR_NO_DETECTION = 10
        private val CAMERA_CONNECT_RETRY_INTERVAL = 50
        private val CAMERA_CONNECT_TIMEOUT = 5000
        private val TYPE_DNI_CONT_FACTOR = (1.420454f)
        private val TYPE_WALLET_CONT_FACTOR = (1.586f)

        /*
    * Sizes specification to get the target (ovals frame) set properly in the preview and capture screens.
    */
        var DNI_TARGET_INITIAL_WIDTH: Int = 428
        var DNI_TARGET_INITIAL_HEIGHT: Int = 270
        const val PREVIEW_INITIAL_WIDTH_DNI: Int = 865
        const val PREVIEW_INITIAL_HEIGHT_DNI: Int = 539
        var PASSPORT_TARGET_INITIAL_WIDTH: Int = 500
        var PASSPORT_TARGET_INITIAL_HEIGHT: Int = 352
        const val PREVIEW_INITIAL_WIDTH_PASSPORT: Int = 965
        const val PREVIEW_INITIAL_HEIGHT_PASSPORT: Int = 589
    }

}
