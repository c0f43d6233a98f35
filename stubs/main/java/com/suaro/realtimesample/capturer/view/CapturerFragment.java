// Stand-in for the realtimesample capturer module (com.suaro.realtimesample, not in the tree nor served): takes in the
// face the camera found and gives its overlap (intersection over union) with the guide's face area, a centred box
// 60% of the frame wide and 1.3 times as tall as wide.
package com.suaro.realtimesample.capturer.view;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.suaro.realtimesample.capturer.Capturer;

import java.util.List;

public class CapturerFragment extends Fragment {

    private static final String MODE = "mode";

    private CanvasView canvasView;
    private volatile double iou;

    public static CapturerFragment newInstance(int mode) {
        CapturerFragment fragment = new CapturerFragment();
        Bundle args = new Bundle();
        args.putInt(MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        canvasView = new CanvasView(inflater.getContext());
        return canvasView;
    }

    public CanvasView getCanvasView() {
        return canvasView;
    }

    public double getIou() {
        return iou;
    }

    /** Takes in the first face (the camera hands them largest first); false when none is taken in. */
    public boolean onFaces(List<Rect> faces, int frameWidth, int frameHeight) {
        if (canvasView == null || canvasView.getStopFaceTransmit()) return false;
        if (faces.isEmpty()) {
            iou = 0;
            return false;
        }
        Rect face = faces.get(0);
        int gw = frameWidth * 6 / 10, gh = Math.min(frameHeight, gw * 13 / 10);
        Rect guide = new Rect((frameWidth - gw) / 2, (frameHeight - gh) / 2, (frameWidth + gw) / 2, (frameHeight + gh) / 2);
        Rect both = new Rect();
        long inter = both.setIntersect(face, guide) ? (long) both.width() * both.height() : 0;
        long union = (long) face.width() * face.height() + (long) gw * gh - inter;
        iou = (double) inter / union;
        canvasView.setFace(face, frameWidth);
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() instanceof Capturer.View) ((Capturer.View) getActivity()).onCapturerFinish();
    }
}
