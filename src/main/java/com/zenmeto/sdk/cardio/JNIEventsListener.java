package com.zenmeto.sdk.cardio;

import com.zenmeto.onboarding.capturer.entity.detector.DetectionInfo;

/**
 * Implementing classes will receive detection updates via the {@link #onEdgeUpdate(DetectionInfo)} method.
 */
public interface JNIEventsListener {
	/**
	 * DetectorNativeMethods.onEdgeUpdate calls this directly, on whatever thread invokes it.
	 */
	void onEdgeUpdate(DetectionInfo info);
}
