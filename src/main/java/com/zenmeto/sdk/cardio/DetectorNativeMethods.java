package com.zenmeto.sdk.cardio;

import android.graphics.Rect;
import android.os.Build;

import com.zenmeto.onboarding.capturer.entity.detector.DetectionInfo;
import com.zenmeto.sdk.model.Logger;

import java.io.File;

/**
 * {@code DetectorNativeMethods} loads and calls the native detection libraries.
 */
class DetectorNativeMethods {

	/**
	 * Set only by the static initializer, when a load fails or no supported architecture is
	 * reported; never cleared afterwards.
	 */
	private static boolean manualFallbackForError = false;
	private JNIEventsListener listener;

	// Loads libraries to interact with the framework
	static {
		Logger.getInstance().info("detector", "card.io v3.3.7 11/10/2020 13:08:32 +0100");
		{
			// The nUse* checks run right after the decider loads and before anything else, so they
			// must resolve from it; any UnsatisfiedLinkError in this block lands in the catch and
			// sets the fallback flag.
			try {
				loadLibrary("cardioDecider");
				Logger.getInstance().debug("detector", "Loaded card.io decider library.");
				Logger.getInstance().debug("detector", "    nUseNeon(): " + nUseNeon());
				Logger.getInstance().debug("detector", "    nUseTegra():" + nUseTegra());
				Logger.getInstance().debug("detector", "    nUseX86():  " + nUseX86());
				// A load failure here jumps to the catch, so the recognizer library is then never
				// loaded.
				if (usesSupportedProcessorArch()) {
					loadLibrary("opencv_core");
					Logger.getInstance().debug("detector", "Loaded opencv core library");
					loadLibrary("opencv_imgproc");
					Logger.getInstance().debug("detector", "Loaded opencv imgproc library");
				}

				int nativeLoaded = 0; // 1 = neon, 2 = tegra, 3 = x86
				// Checked in the order NEON, x86, Tegra; NEON and x86 load the same
				// "cardioRecognizer" name, and only the first true check takes effect.
				if (nUseNeon()) {
					loadLibrary("cardioRecognizer");
					nativeLoaded = 1;
					Logger.getInstance().info("detector", "Loaded card.io NEON library");
				} else if (nUseX86()) {
					loadLibrary("cardioRecognizer");
					nativeLoaded = 3;
					Logger.getInstance().info("detector", "Loaded card.io x86 library");
				} else if (nUseTegra()) {
					loadLibrary("cardioRecognizer_tegra2");
					nativeLoaded = 2;
					Logger.getInstance().info("detector", "Loaded card.io Tegra2 library");

				}
				if (nativeLoaded == 0) {
					Logger.getInstance().warn("detector", "unsupported processor - card.io scanning requires ARMv7 or x86 architecture");
					manualFallbackForError = true;
				}
			} catch (UnsatisfiedLinkError e) {
				String message = "Failed to load native library: " + e.getMessage();
				Logger.getInstance().error("detector", message);
				manualFallbackForError = true;
			}
		}
	}

	/**
	 * Constructs a new {@code DetectorNativeMethods}.
	 *
	 * @param listener
	 *            the {@link #onEdgeUpdate(DetectionInfo)} listener
	 */
	DetectorNativeMethods(JNIEventsListener listener) {
		this.listener = listener;
	}

	/**
	 * Loads the specified natives libraries.
	 *
	 * @param library
	 *            the library name
	 * @throws UnsatisfiedLinkError
	 *             if the library can't be loaded
	 */
	private static void loadLibrary(String library) throws UnsatisfiedLinkError {
		// Tries the default search path first, then the configured directory plus the CPU ABI,
		// e.g. "/data/libs" and "cardioDecider" give "/data/libs/armeabi-v7a/libcardioDecider.so".
		try {
			System.loadLibrary(library);
		} catch (UnsatisfiedLinkError e) {
			String libPath = CardIONativeLibsConfig.getLibraryPath();
			// With no configured directory, the original error propagates unchanged.
			if (libPath == null || libPath.length() == 0) {
				throw e;
			}
			if (!File.separator.equals(Character.valueOf(libPath.charAt(libPath.length() - 1)))) {
				libPath += File.separator;
			}
			libPath += Build.CPU_ABI + File.separator + System.mapLibraryName(library);
			Logger.getInstance().debug("detector", "loadLibrary failed for library " + library + ". Trying " + libPath);
			System.load(libPath);
		}
	}

	// Forwards detection updates to the listener
	void onEdgeUpdate(DetectionInfo info) {
		// listener must be non-null, since it is dereferenced without a check.
		listener.onEdgeUpdate(info);
	}

	/**
	 * Gets if the processor of the device is compatible with the native libraries.
	 *
	 * @return {@code true} if the device is compatible or {@code false} in other case
	 */
	static boolean processorSupported() {
		// The flag is tested first so the native nUse* methods are not called after a failed load,
		// where they would throw UnsatisfiedLinkError.
		return !manualFallbackForError && usesSupportedProcessorArch();
	}

	/**
	 * Gets if the native libraries in the device use some of the supported processor architectures.
	 *
	 * @return {@code true} if the device native libraries use some supported processor architecture, or {@code false} in other case
	 */
	private static boolean usesSupportedProcessorArch() {
		return nUseNeon() || nUseTegra() || nUseX86();
	}

	// Native methods defined in native library
	public static native boolean nUseNeon();
	public static native boolean nUseTegra();
	public static native boolean nUseX86();
	public native void nPreConfig(int frameW, int frameH, int rotation, int sdkV);
	public native void nSetup(boolean debug, float minFocusScore);
	public native void nCleanup();
	public native void nScanCard(byte[] frameData, int frameWidth, int frameHeight, int rotation, DetectionInfo detectionInfo);
	public native void nScanPassport(byte[] frameData, int frameWidth, int frameHeight, int rotation, DetectionInfo detectionInfo);
	public native void nGetGuideFrame(int desiredWidth, int desiredHeight, int orientation, Rect out_guide, float topLimitScale);
}
