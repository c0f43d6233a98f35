/*
 * Crops, rotates and post-processes a captured bitmap off the main thread, then reports through a
 * FinishListener. Each cutCardioCapture call starts a fresh AsyncTask that crops via
 * CardioImageUtils, rotates according to the orientation code via Util, and runs processBitmap.
 * Any exception becomes a null result, which onPostExecute turns into a localized error message
 * only while the context is still reachable.
 */
package com.zenmeto.cardio;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.zenmeto.R;
import com.zenmeto.sdk.model.Logger;
import com.zenmeto.sdk.utils.Util;

import java.lang.ref.WeakReference;

public class ImageProcessorInteractorImpl implements ImageProcessorInteractor {

    public static final String TAG = "ImageProcessorInteractorImpl";

    private final Context context;
    private final ImageProcessorInteractor.FinishListener finishListener;

    public ImageProcessorInteractorImpl(Context context, FinishListener finishListener) {
        this.context = context;
        this.finishListener = finishListener;
    }

    @Override
    public void cutCardioCapture(Bitmap bitmap, int orientation, int x, int y, int cropW, int cropH) {
        // A new task is built on every call because an AsyncTask instance can only be executed
        // once.
        new ProcessImageTask(context, finishListener, bitmap, orientation, x, y, cropW, cropH).execute();
    }


    private static class ProcessImageTask extends AsyncTask<Void, Bitmap, Bitmap> {

        /**
         * Held weakly so a pending task does not keep the context alive, which means get() may
         * return null during cropping or when the task finishes.
         */
        private final WeakReference<Context> contextRef;
        private final int orientation, x, y;
        private final Bitmap bitmap;
        private final ImageProcessorInteractor.FinishListener finishListener;
        /**
         * Not final because doInBackground swaps them when the orientation is not 1 or 2.
         */
        private int cropW, cropH;

        public ProcessImageTask(Context context, ImageProcessorInteractor.FinishListener finishListener, Bitmap bitmap, int orientation, int x, int y, int cropW, int cropH) {
            this.contextRef = new WeakReference<>(context);
            this.finishListener = finishListener;
            this.bitmap = bitmap;
            this.orientation = orientation;
            this.x = x;
            this.y = y;
            this.cropW = cropW;
            this.cropH = cropH;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap rotatedBitmap;
            try {
                // Any orientation other than 1 or 2 swaps the crop dimensions
                if (orientation != 1 && orientation != 2) {
                    int aux = cropW;
                    cropW = cropH;
                    cropH = aux;
                }
                // Cropping comes before rotation, so x, y and the sizes refer to the unrotated
                // bitmap; for orientation 3 with cropW 300 and cropH 400, the region cut is 400
                // wide and 300 high, then it is rotated by -90 degrees.
                rotatedBitmap = CardioImageUtils.cropBitmap(
                        contextRef.get(), bitmap, x, y, cropW, cropH);
                // Orientation 1 and any unlisted value get no rotation here, though any value but
                // 1 or 2 still swapped the sizes above.
                switch (orientation) {
                    case 2:
                        rotatedBitmap = Util.rotateBitmap(rotatedBitmap, 180f);
                        break;
                    case 3:
                        rotatedBitmap = Util.rotateBitmap(rotatedBitmap, -90f);
                        break;
                    case 4:
                        rotatedBitmap = Util.rotateBitmap(rotatedBitmap, 90f);
                        break;
                }
                // Applied after every crop and rotation, whatever the orientation.
                rotatedBitmap = CardioImageUtils.processBitmap(rotatedBitmap);
            } catch (Exception ex) {
                // A failure in cropping, rotating or processing is logged and turned into a null
                // result, which onPostExecute reports as an error.
                Logger.getInstance().logError(TAG, "onPictureTaken(): " + ex.toString());
                rotatedBitmap = null;

            }
            return rotatedBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread; null here comes from the catch block or from a helper
            // returning null.
            if (result != null)
                finishListener.onProccessImageFinish(result);
            else {
                Context context = contextRef.get();
                // When the context has been collected no message can be built, so the listener
                // hears nothing in that case.
                if (context != null)
                    finishListener.onProcessImageError(context.getString(R.string.zenmeto_error_processing_image));
            }

        }


    }
}
