// Stand-in for the realtimesample camera module (com.suaro.realtimesample, not in the tree nor served; the real one
// drives Camera2): opens the front camera through android.hardware.Camera, turns each NV21 preview frame into a
// Bitmap, finds its faces with Pidroid, hands them to the screen's capturer fragment and the frame to the screen.
package com.suaro.realtimesample.camera.view;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.suaro.pidroid.Pidroid;
import com.suaro.realtimesample.capturer.view.CapturerFragment;

import java.util.List;

public class CameraFragment extends Fragment implements Camera.PreviewCallback {

    public final Camera2 camera2 = new Camera2();

    public static CameraFragment newInstance() {
        return new CameraFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new SurfaceView(inflater.getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        camera2.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        camera2.stop();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!(getActivity() instanceof com.suaro.realtimesample.camera.Camera.View)) return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        Bitmap frame = nv21ToBitmap(data, size.width, size.height);
        List<Rect> faces = Pidroid.detect(frame);
        boolean faceDetection = !faces.isEmpty();
        for (Fragment fragment : requireFragmentManager().getFragments()) {
            if (fragment instanceof CapturerFragment) {
                faceDetection = ((CapturerFragment) fragment).onFaces(faces, size.width, size.height);
            }
        }
        ((com.suaro.realtimesample.camera.Camera.View) getActivity()).onPreviewFrame(frame, faceDetection);
    }

    static Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xff;
                int uv = width * height + (y / 2) * width + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
                int r = clamp(luma + 1.402f * v), g = clamp(luma - 0.344f * u - 0.714f * v), b = clamp(luma + 1.772f * u);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /** The open camera; stop() ends the preview and frees it. */
    public class Camera2 {
        private Camera camera;

        public synchronized Camera getCamera() {
            return camera;
        }

        synchronized void start() {
            if (camera != null) return;
            int id = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) id = i;
            }
            camera = Camera.open(id);
            camera.setPreviewCallback(CameraFragment.this);
            camera.startPreview();
            if (getActivity() instanceof com.suaro.realtimesample.camera.Camera.View) {
                ((com.suaro.realtimesample.camera.Camera.View) getActivity()).onCameraStart();
            }
        }

        public synchronized void stop() {
            if (camera == null) return;
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
