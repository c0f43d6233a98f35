/*
 * Connects the view to ImageProcessorInteractorImpl. Crop requests pass straight through to the
 * interactor, and its finish and error callbacks are forwarded unchanged to the view. The
 * presenter registers itself as the interactor's listener, so results arrive from the AsyncTask's
 * post-execute step on the main thread.
 */
package com.zenmeto.sdk.cardio;

import android.content.Context;
import android.graphics.Bitmap;

public class ImageProcessorPresenter implements ImageProcessorMVP.Presenter,
        ImageProcessorInteractor.FinishListener {

    public static final String TAG = "ImageProcessorPresenter";

    private final ImageProcessorInteractor interactor;
    private final ImageProcessorMVP.View view;

    public ImageProcessorPresenter(Context context, ImageProcessorMVP.View view) {
        this.view = view;
        interactor = new ImageProcessorInteractorImpl(context, this);
    }

    @Override
    public void cutCapture(Bitmap bitmap, int orientation, int left, int top, int right, int bottom) {
        interactor.cutCapture(bitmap, orientation, left, top, right, bottom);
    }

    @Override
    public void onProccessImageFinish(Bitmap bitmap) {
        view.onProccessImageFinish(bitmap);
    }

    @Override
    public void onProcessImageError(String error) {
        view.onProccessImageError(error);
    }
}
