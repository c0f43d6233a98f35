/*
 * Crops and rotates a captured bitmap on a background AsyncTask and reports back once it is done.
 * cutCapture builds and executes a fresh task. doInBackground may swap the box's right and bottom,
 * crops with BitmapCropper, then rotates by orientation. onPostExecute hands the bitmap, or a
 * localised error text, to the FinishListener.
 */
package com.zenmeto.sdk.cardio;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.zenmeto.sdk.model.Logger;
import com.zenmeto.sdk.utils.ObStrings;
import com.zenmeto.sdk.utils.Util;

import java.lang.ref.WeakReference;

public class ImageProcessorInteractorImpl implements ImageProcessorInteractor {

    public static final String TAG = "ImageProcessorInteractorImpl";

    private final FinishListener finishListener;
    private final Context context;

    public ImageProcessorInteractorImpl(Context context, FinishListener finishListener) {
        this.context = context;
        this.finishListener = finishListener;
    }

    @Override
    public void cutCapture(Bitmap bitmap, int orientation, int left, int top, int right, int bottom) {
        // A new task is created on each call because an AsyncTask instance can be executed only
        // once.
        new CutCaptureTask(context, finishListener, bitmap, orientation, left, top, right, bottom).execute();
    }

    private static class CutCaptureTask extends AsyncTask<Void, Bitmap, Bitmap> {

        /**
         * Held weakly so a pending task does not keep the context alive. If the context is cleared
         * first, get() yields null, and that null is what reaches BitmapCropper and ObStrings.
         */
        private final WeakReference<Context> contextRef;
        private final ImageProcessorInteractor.FinishListener finishListener;
        private final Bitmap bitmap;
        private final int orientation;
        private final int cropLeft;
        private final int cropTop;
        /**
         * Not final because doInBackground may swap these two.
         */
        private int cropRight;
        private int cropBottom;


        public CutCaptureTask(Context context, FinishListener finishListener, Bitmap bitmap,
                              int orientation, int cropLeft, int cropTop,
                              int cropRight, int cropBottom) {
            this.contextRef = new WeakReference<>(context);
            this.finishListener = finishListener;
            this.bitmap = bitmap;
            this.orientation = orientation;
            this.cropLeft = cropLeft;
            this.cropTop = cropTop;
            this.cropRight = cropRight;
            this.cropBottom = cropBottom;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                // Orientations 1 and 2 keep the box as given. Any other value swaps right and bottom,
                // e.g. right=400, bottom=300 becomes right=300, bottom=400. Changing the fields is
                // fine because an AsyncTask executes only once.
                if (orientation != 1 && orientation != 2) {   // swap right and bottom unless the turn keeps the sides
                    int tempW = cropRight;
                    cropRight = cropBottom;
                    cropBottom = tempW;
                }
                // This local shadows the field: this.bitmap is the source, while the local holds
                // the crop and, after the switch, the rotated result.
                Bitmap bitmap = BitmapCropper.crop(contextRef.get(), this.bitmap, cropLeft, cropTop, cropRight, cropBottom);
                // Orientation 1 and any unlisted value get no rotation. 3 and 4 rotate a box
                // already swapped above, e.g. a 400x300 crop becomes 300x400 before turning.
                switch (orientation) {
                    case 2:
                        bitmap = Util.rotateBitmap(bitmap, 180.0f);
                        break;
                    case 3:
                        bitmap = Util.rotateBitmap(bitmap, -90.0f);
                        break;
                    case 4:
                        bitmap = Util.rotateBitmap(bitmap, 90.0f);
                        break;
                }
                return bitmap;
            } catch (Exception e) {
                Logger.getInstance().error(TAG, "onPictureTaken(): " + e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                finishListener.onProccessImageFinish(bitmap);
            } else {
                ObStrings obStrings = new ObStrings(contextRef.get());
                finishListener.onProcessImageError(obStrings.getText("zenmeto_error_processing_image"));
            }
        }
    }
}
