// Stand-in for the Pidroid face library (com.suaro.pidroid, not in the tree nor served; the real one is native):
// finds the faces in a frame (stubs.face.FaceFinder) as set up: faces whose width is under qthreshold percent of the
// frame's are dropped, and with prominentFaceOnly only the largest is kept.
package com.suaro.pidroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.suaro.pidroid.core.PidroidConfig;

import java.util.ArrayList;
import java.util.List;

import stubs.face.FaceFinder;

public class Pidroid {

    private static PidroidConfig config = new PidroidConfig();

    public static void setup(Context context, PidroidConfig pidroidConfig) {
        config = pidroidConfig;
    }

    /** The face boxes in the frame, the largest first. */
    public static List<Rect> detect(Bitmap frame) {
        List<Rect> faces = new ArrayList<>();
        for (FaceFinder.Face face : FaceFinder.find(frame)) {
            if (100f * face.box.width() / frame.getWidth() >= config.getQthreshold()) faces.add(face.box);
        }
        faces.sort((a, b) -> b.width() * b.height() - a.width() * a.height());
        return config.isProminentFaceOnly() && faces.size() > 1 ? faces.subList(0, 1) : faces;
    }
}
