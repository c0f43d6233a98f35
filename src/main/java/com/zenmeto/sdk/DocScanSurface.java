/*
 * Camera preview surface built on the deprecated android.hardware.Camera API. Creating the surface
 * opens the default camera and binds it as the preview display; a surface change reapplies the
 * parameters and starts the preview; destruction stops and releases the camera. The camera sits in
 * a static field, so all instances share it.
 */
package com.zenmeto.sdk;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class DocScanSurface extends SurfaceView implements SurfaceHolder.Callback{

    static Camera camera;
    SurfaceHolder holder;

    public DocScanSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder=getHolder();
        holder.addCallback(this);
        // Push-buffer surfaces were required for camera preview before HoneyComb; later versions
        // ignore this setting.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        if(camera==null){
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.getSupportedPreviewSizes();

        camera.setParameters(parameters);
        camera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Camera opened=null;
        try{
            opened=Camera.open();
            opened.setPreviewDisplay(holder);
            camera=opened;
        }catch (Exception e){
            e.printStackTrace();
            if(opened!=null){
                opened.release();
            }
            // After any failure the partly opened camera is released and the field cleared, so
            // surfaceChanged and surfaceDestroyed return early.
            camera=null;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if(camera==null){
            return;
        }
        camera.stopPreview();
        camera.release();
        camera=null;
    }
}
