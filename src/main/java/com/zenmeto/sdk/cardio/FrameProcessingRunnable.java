package com.zenmeto.sdk.cardio;

import android.annotation.SuppressLint;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.zenmeto.sdk.model.Logger;

import java.nio.ByteBuffer;

/**
 * Hands camera frames to a detector through a single pending slot. A newer frame replaces an
 * unprocessed one, so detection works on the latest frame and frames never queue.
 */
public class FrameProcessingRunnable implements Runnable {

	private static String tag = "FrameProcessingRunnable";

	private Detector<?> detector;
	private long startTime;

	// This lock guards all of the member variables below.
	private final Object lock = new Object();
	private boolean running = true;

	// These pending variables hold the state associated with the new frame awaiting processing.
	private ByteBuffer pendingBuffer;
	/**
	 * Incremented before each new frame is stored, so the first frame gets id 1.
	 */
	private int frameId = 0;
	private int frameWidth;
	private int frameHeight;
	private Camera camera;
	private int rotation;
	private long frameTimestamp;

	private Thread processingThread;

	FrameProcessingRunnable(Detector<?> detector) {
		startTime = SystemClock.elapsedRealtime();
		this.detector = detector;
	}

	/**
	 * Releases the underlying receiver.  This is only safe to do after the associated thread has completed.
	 */
	@SuppressLint("Assert")
	void release() {
		// The assert only runs when assertions are enabled. detector is nulled, so a second call
		// does nothing.
		assert(processingThread.getState() == Thread.State.TERMINATED);
		if (detector != null) {
			detector.release();
			detector = null;
		}
	}

	/**
	 * As long as the processing thread is active, this executes detection on frames continuously.  The next pending frame is either immediately available or
	 * hasn't been received yet.  Once it is available, we transfer the frame info to local variables and run detection on that frame.  It immediately loops
	 * back for the next frame without pausing.
	 */
	@Override
	public void run() {
		Frame outputFrame;
		ByteBuffer data;

		while (true) {
			synchronized (lock) {
				// An interrupt while waiting ends the thread. Once running is false, a frame that
				// is still pending is not processed.
				while (running && (pendingBuffer == null)) {
					try {
						// Wait for the next frame to be received from the camera, since we don't have it yet.
						lock.wait();
					} catch (InterruptedException e) {
						return;
					}
				}

				if (!running) {
					return;
				}

				outputFrame = new Frame.Builder()
						.setImageData(pendingBuffer, frameWidth, frameHeight, ImageFormat.NV21)
						.setId(frameId)
						.setTimestampMillis(frameTimestamp)
						.setRotation(rotation)
						.build();

				// Hold onto the frame data locally, so that we can use this for detection
				// below.
				data = pendingBuffer;
				// Clearing the slot tells setFrame there is nothing stale to hand back to the
				// camera.
				pendingBuffer = null;

			}

			// The code below needs to run outside of synchronization, because this will allow the camera to add pending frame(s) while we are running detection
			// on the current frame.
			try {
				// Detector errors are logged and swallowed so one bad frame does not stop the
				// loop. The finally returns the buffer on every path; without it the camera runs
				// out of callback buffers.
				detector.receiveFrame(outputFrame);
			} catch (Throwable t) {
				Logger.getInstance().error(tag, t.getMessage());
			} finally {
				// When done processing the frame, add the frame back to the camera's buffer pool to eventually be used again.
				camera.addCallbackBuffer(data.array());
			}
		}
	}

	void wake(Thread processor) {
		synchronized (lock) {
			// Wakes the waiting thread. With running still true and no pending frame, it simply
			// waits again.
			lock.notifyAll();
		}
	}

	/**
	 * Sets whether the processor is active or not.
	 *
	 * @param b	Status
	 */
	void setRunning(boolean b) {
		synchronized (lock) {
			// Setting false makes run() return at its next check, even with a frame pending.
			running = b;
			lock.notifyAll();
		}
	}

	/**
	 * Sets the processor frame to work with received from camera.
	 *
	 * @param data			Frame data
	 * @param camera		Camera instance
	 * @param width			Frame width
	 * @param height		Frame height
	 * @param orientation	Frame orientation
	 */
	void setFrame(byte[] data, Camera camera, int width, int height, int orientation) {
		synchronized (lock) {
			this.frameWidth = width;
			this.frameHeight = height;
			this.rotation = orientation;
			this.camera = camera;
			// The frame being replaced was never processed, so its buffer goes straight back to
			// the camera pool.
			if (pendingBuffer != null) {
				camera.addCallbackBuffer(pendingBuffer.array());
				pendingBuffer = null;
			}
			// Milliseconds since this runnable was constructed.
			frameTimestamp = SystemClock.elapsedRealtime() - startTime;
			frameId++;
			pendingBuffer = ByteBuffer.wrap(data);
			lock.notifyAll();
		}
	}
}
