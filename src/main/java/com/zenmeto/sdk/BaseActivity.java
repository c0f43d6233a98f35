/*
 * Abstract base activity for the workflow screens, turning Android callbacks into hooks that
 * subclasses override. onActivityResult routes capture results by result code to the scan,
 * passport, facial or error hooks, and permission answers go to onRequestCamera or
 * onRequestRecordAudio. Navigation goes through the Session singleton: next and previous run the
 * neighbouring step, while the cancel and exception paths call finishSDKActivities and then
 * invokeWorkflowCallback, which sends BAM events, notifies listeners and resets the session. It
 * also holds a progress dialog built in onCreate, view animation and toast helpers, and a flag
 * saying whether fragment transactions are safe.
 */
package com.zenmeto.sdk;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.PermissionChecker;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.zenmeto.R;
import com.zenmeto.sdk.activities.ActivityPresenter;
import com.zenmeto.sdk.activities.ObErrorActivity;
import com.zenmeto.sdk.bam.BAM;
import com.zenmeto.sdk.bam.BamButton;
import com.zenmeto.sdk.bam.BamTypes;
import com.zenmeto.sdk.exceptions.HeadOfStepsListReached;
import com.zenmeto.sdk.exceptions.StepNotHandledException;
import com.zenmeto.sdk.exceptions.StepOutOfBoundsInWorkFlow;
import com.zenmeto.sdk.exceptions.StepsNotFoundException;
import com.zenmeto.sdk.exceptions.WorkFlowNotFoundException;
import com.zenmeto.sdk.model.Logger;
import com.zenmeto.sdk.model.ObWorkflowError;
import com.zenmeto.sdk.model.Session;
import com.zenmeto.sdk.utils.ObStrings;
import com.zenmeto.sdk.utils.Util;

/**
 * Class BaseActivity.
 */
public abstract class BaseActivity extends AppCompatActivity implements SdkActivityListener,
        ScanEventListener, ScanResultListener {

    /**
     * Fixed to the base class name, so log lines written from any subclass also carry this tag.
     */
    private static final String logTag = BaseActivity.class.getSimpleName();
    /**
     * Built in onCreate and reused by showProgress and hideProgress, which assume onCreate has
     * already run.
     */
    private ProgressDialog progressDialog;
    /**
     * The Fragment active.
     */
    protected volatile String fragmentActive = null;
    /**
     * The Is safe to commit transaction.
     */
    protected volatile boolean isSafeToCommitTransaction = true;

    /**
     * The Start activity presenter.
     */
    protected ActivityPresenter startActivityPresenter = null;


    static {

        // Runs once when the class loads, before any instance exists, so every subclass screen can
        // load vector drawables from resources through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

    }


    /**
     * Builds a toast from a custom layout, centred on screen, with a single-line text box sized
     * from the display width.
     */
    private Toast makeCenterToast(String message) {

        //getting the view for displaying custom toast
        View view = getLayoutInflater().inflate(R.layout.center_toast, null);

        //getting the text view and setting the message to it
        AppCompatTextView textView = (AppCompatTextView) view.findViewById(R.id.customToastText);
        textView.setTextColor(getResources().getColor(R.color.colorCenterText));
        textView.setText(message);
        textView.setMaxLines(1);


        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // Width is two thirds of the screen and height a fifth of that, both truncated: a
        // 1080-pixel-wide display gives 723 px (1080 × 0.67 = 723.6) by 144 px (723 / 5.0 =
        // 144.6).
        int new_width = (int) (width * 0.67);
        textView.setHeight((int) (new_width / 5.0));

        textView.setWidth(new_width);

        Toast toast = new Toast(getApplicationContext());
        toast.setView(view);

        //setting gravity
        toast.setGravity(Gravity.CENTER, 0, 0);

        return toast;
    }

    /**
     * Acquire google play services.
     */
    public void acquireGooglePlayServices() {
        // The dialog opens only for a user-resolvable error; success and unrecoverable errors
        // return without showing anything.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int errorCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (apiAvailability.isUserResolvableError(errorCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(errorCode);
        }
    }

    /**
     * Finish sdk activities.
     */
    public void finishSDKActivities() {
        // With a workflow in progress this returns to the activity that started it: CLEAR_TOP
        // removes the activities above an existing instance of that class in the task, and
        // SINGLE_TOP hands the intent to that instance instead of creating a new one. Without a
        // workflow only this activity closes.
        if (Session.get().getWorkflow() != null) {

            // Needs a non-null starter context; showCancelProcessDialog checks for one before it
            // calls here.
            Intent intent = new Intent(this, Session.get().getWorkflow().getStarterContext().getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            finish();
        }

    }

    /**
     * Handle exception.
     *
     * @param pException                the p exception
     * @param pWorkFlowReturnErrorCause the p work flow return error cause
     */
    public void handleException(Exception pException, ObWorkflowError pWorkFlowReturnErrorCause) {
        // Logs, unwinds to the starter activity, then reports failure. The cause must be non-null
        // because its description is read for the callback.
        Logger.getInstance().error(logTag, pException.toString());

        finishSDKActivities();

        this.invokeWorkflowCallback(false, pWorkFlowReturnErrorCause, pWorkFlowReturnErrorCause.description());
    }

    /**
     * Has camera permission result.
     * @return the if is has camera permission boolean result
     */
    public boolean hasCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // True only when the permission is granted. From API 23 the activity's own check is
            // used; below that, the androidx PermissionChecker is used.
            return checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ? false : true;
        }

        return PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ? false : true;
    }

    /**
     * Has record audio permission result.
     * @return the if is has record permission boolean result
     */
    public boolean hasRecordAudioPermission() {
        // Same API split and grant test as hasCameraPermission, applied to the microphone
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ? false : true;
        }

        return PermissionChecker.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ? false : true;
    }

    /**
     * Hide progress.
     */
    public void hideProgress() {
        // Cancels the dialog built in onCreate; calling this before onCreate finds no dialog.
        progressDialog.cancel();
    }

    /**
     * Hide view.
     *
     * @param view the view
     */
    public void hideView(final View view) {
        try {
            // On HoneyComb and later the view fades out over the system short animation time and
            // becomes GONE only when the fade ends, so it keeps its layout space while fading.
            // Older versions hide it at once. Any exception is only logged.
            if (Util.checkHoneyCombGreater()) {
                // Use the system short animation time.
                int mShortAnimationDuration = Util.getIntResource(
                        android.R.integer.config_shortAnimTime, this);

                view.animate().setDuration(mShortAnimationDuration).alpha(0.0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                view.setVisibility(View.GONE);
                            }
                        });
            } else {
                view.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Logger.getInstance().error(logTag, e.toString());
        }
    }

    /**
     * Hide view animated up.
     *
     * @param view     the view
     * @param callback the callback
     */
    public void hideViewAnimatedUp(final View view, final AnimationEndCallback callback) {
        try {
            if (Util.checkHoneyCombGreater()) {

                // Slides the view up by its own height while fading it out over 500 ms. At the end
                // it becomes GONE and the optional callback runs. The fallback path hides it at
                // once and does not call the callback.
                view.animate().setDuration(500).translationY(-view.getHeight()).alpha(0.0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                view.setVisibility(View.GONE);

                                if (callback != null) {
                                    callback.onComplete();
                                }

                            }
                        });
            } else {
                view.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Logger.getInstance().error(logTag, e.toString());
        }
    }

    /**
     * Invisible view.
     *
     * @param view the view
     */
    public void invisibleView(final View view) {
        try {
            // Same fade as hideView, but it ends INVISIBLE, so the view keeps its place in the
            // layout afterwards.
            if (Util.checkHoneyCombGreater()) {
                // Use the system short animation time.
                int mShortAnimationDuration = Util.getIntResource(
                        android.R.integer.config_shortAnimTime, this);

                view.animate().setDuration(mShortAnimationDuration).alpha(0.0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                view.setVisibility(View.INVISIBLE);
                            }
                        });
            } else {
                view.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            Logger.getInstance().error(logTag, e.toString());
        }
    }


    /**
     * Invoke workflow callback.
     *
     * @param pSuccess           the p success
     * @param pWorkflowError     the p workflow error
     * @param pWorkflowErroCause the p workflow erro cause
     */
    public void invokeWorkflowCallback(boolean pSuccess, ObWorkflowError pWorkflowError, String pWorkflowErroCause) {
        // The error event is sent only when an error is given. The end-of-process event is sent on
        // every call, success or not.
        if (pWorkflowError != null) {
            BAM.sendEvent(BamTypes.ERROR_PROCESO_APP, pWorkflowErroCause);
        }
        BAM.sendEvent(BamTypes.FIN_PROCESO_APP, null);

        // Both listener kinds may be registered, and each one present is notified. The plain
        // listener gets the success flag; the other gets either finish, or the error and its
        // cause.
        if (Session.get().getWorkflowListener() != null) {
            Session.get().getWorkflowListener().onWorkFlowFinish(pSuccess);
        }
        if (Session.get().getObWorkflowListener() != null) {
            if (pSuccess) {
                Session.get().getObWorkflowListener().onWorkFlowFinish();
            } else {
                Session.get().getObWorkflowListener().onWorkFlowError(pWorkflowError, pWorkflowErroCause);
            }
        }

        // Reset comes last, after every registered listener has been notified.
        Session.get().reset();
    }

    /**
     * Next.
     *
     * @throws StepsNotFoundException      the steps not found exception
     * @throws WorkFlowNotFoundException   the work flow not found exception
     * @throws StepOutOfBoundsInWorkFlow   the step out of bounds in work flow
     * @throws StepNotHandledException the step not handled exception
     */
    public void next() throws StepsNotFoundException, WorkFlowNotFoundException, StepOutOfBoundsInWorkFlow, StepNotHandledException {
        // Advances the session's step position and runs the new step with this activity as host.
        // The declared workflow exceptions pass to the caller unhandled.
        Session.get().stepForwardInWorkFlow().execute(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.getInstance().debug(logTag, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");

        byte[] capture_byte = null;
        Bitmap ima_hd;
        int stepCode;
        // Dispatch is by result code, not request code, so a result from any child activity a
        // subclass starts for result ends up in this switch.
        switch (resultCode) {
            case 10020:
            case 10021:
                // The step code tells whether a document step or a facial step failed
                stepCode = data != null ? data.getIntExtra("extra_step_code", 2) : 2;
                // For 10020 and 10021, step codes 2, 3 and 7 go to the document error hook, 1 and
                // 5 go to the facial error hook, and any other value is ignored. With null data
                // the step code defaults to 2, so resultCode 10020 and no intent calls
                // onScanDocError(10020, 700).
                if (stepCode == 2 || stepCode == 3 || stepCode == 7) {
                    onScanDocError(resultCode, data != null ? data.getIntExtra("scan_side_extra", 500) : 700);
                } else if (stepCode == 1 || stepCode == 5) {
                    onFacialScanError(resultCode);
                }
                break;

            case 400:
                try {
                    // Decodes the HD bitmap from the intent and compresses it to JPEG at quality
                    // 100. It then recycles the bitmap to free its pixel memory before handing the
                    // bytes to onFacialScan. A NullPointerException along the way, such as from
                    // null data, is reported as facial error 10003.
                    ima_hd = Util.getHDImage(data, "image_hd");
                    capture_byte = Util.bitmapToJPEGByteArray(ima_hd, 100);
                    ima_hd.recycle();
                    onFacialScan(capture_byte);
                } catch (NullPointerException e) {
                    onFacialScanError(10003);
                }
                break;

            case 500:
            case 600:
            case 800:
                // Without data the byte array stays null, and the front, back or passport hook
                // still runs, receiving null.
                if (data != null) {
                    ima_hd = Util.getHDImage(data, "image_hd");
                    capture_byte = Util.bitmapToJPEGByteArray(ima_hd, 100);
                    ima_hd.recycle();
                }
                if (resultCode == 500) {
                    onScanFront(capture_byte);
                } else if (resultCode == 600) {
                    onScanBack(capture_byte);
                } else if (resultCode == 800) {
                    onScanPassport(capture_byte);
                }
                break;

            case 900:
                // Result 900 is passed to retryStep, which does nothing unless a subclass
                // overrides it.
                retryStep();
                break;

            case 10001:
            case 10005:
            case 10006:
            case 10009:
            case 10012:
                // Document errors report the scanned side: 500 when the intent lacks the side
                // extra, 700 when no intent came back at all.
                onScanDocError(resultCode, data != null ? data.getIntExtra("scan_side_extra", 500) : 700);
                break;

            case 10002:
            case 10003:
            case 10004:
            case 10007:
            case 10008:
            case 10010:
            case 10011:
            case 10018:
                // Facial capture errors are passed on with the result code unchanged.
                onFacialScanError(resultCode);
                break;

            // Any other code, including RESULT_OK (-1) and RESULT_CANCELED (0), is ignored here.
            default:

                break;
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        try {
            // Asks Google Play services to update the security provider. Both failure kinds are
            // printed and startup continues.
            ProviderInstaller.installIfNeeded(getApplicationContext());
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }


        ObStrings strings = new ObStrings(this);
        // The progress dialog is built once here, non-cancelable, with its wait message read
        // through ObStrings.
        progressDialog = new ProgressDialog(this, R.style.AppTheme_Onboarding_AlertDialog);
        progressDialog.setMessage(strings.getText("zenmeto_wait_please"));
        progressDialog.setCancelable(false);


    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Maps the first grant result to the Activity result constants: -1 (RESULT_OK) when
        // granted, 0 (RESULT_CANCELED) when denied or when the array is empty, as it is for an
        // interrupted request.
        final int RESULT = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ? -1
                : 0;

        // Codes 1001 and 1002 match the ones requestCamera and requestRecordAudio send. Any other
        // code is only logged.
        switch (requestCode) {

            case 1001:
                onRequestCamera(RESULT);
                break;

            case 1002:
                onRequestRecordAudio(RESULT);
                break;

            default:
                Logger.getInstance().warn(logTag, "onActivityResult(): requestCode not handled for: " + requestCode);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Committing a fragment transaction after onSaveInstanceState throws
        // IllegalStateException. The flag is therefore true from resume until the next state save,
        // and subclasses can check it before committing.
        isSafeToCommitTransaction = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Cleared once the state has been saved; onResume sets it back to true.
        isSafeToCommitTransaction = false;
    }

    /**
     * Previous.
     *
     * @throws StepsNotFoundException      the steps not found exception
     * @throws WorkFlowNotFoundException   the work flow not found exception
     * @throws HeadOfStepsListReached      the head of steps list reached
     * @throws StepOutOfBoundsInWorkFlow   the step out of bounds in work flow
     * @throws StepNotHandledException the step not handled exception
     */
    public void previous() throws StepsNotFoundException, WorkFlowNotFoundException, HeadOfStepsListReached, StepOutOfBoundsInWorkFlow, StepNotHandledException {
        // Moves the session back one step and runs that step. The declared exceptions, including
        // HeadOfStepsListReached, pass to the caller.
        Session.get().stepBackInWorkFlow().execute(this);
    }


    /**
     * Request camera.
     */
    public void requestCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The answer arrives asynchronously in onRequestPermissionsResult under request code
            // 1001.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1001);
        } else {
            // Before API 23 permissions are granted at install, so after 100 ms the request is
            // answered as granted.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Sends RESULT_OK (-1), the same value the API 23 path produces for a grant,
                    // so subclasses handle both paths alike.
                    onRequestCamera(Activity.RESULT_OK);
                }
            }, 100);
        }
    }

    /**
     * Request record audio.
     */
    public void requestRecordAudio() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Answered in onRequestPermissionsResult under request code 1002.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1002);
        } else {
            // Same pre-API 23 path as requestCamera.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // RESULT_OK, matching what onRequestPermissionsResult passes for a grant.
                    onRequestRecordAudio(Activity.RESULT_OK);
                }
            }, 100);
        }
    }

    /**
     * Show cancel process dialog.
     */
    protected void showCancelProcessDialog() {
        // Records the back press before asking. Each dialog button then sends its own BAM event.
        BAM.sendEvent(BamTypes.BOTON_PULSADO, BamButton.BOTON_ATRAS.value());
        final ObStrings strings = new ObStrings(this);
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(strings.getText("zenmeto_message_cancel"))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        BAM.sendEvent(BamTypes.BOTON_PULSADO, BamButton.BOTON_ATRAS_DIALOG_OK.value());

                        Logger.getInstance().debug(logTag, "Se ha cancelado el proceso");

                        // if Worlflow already exist
                        if (Session.get().getWorkflow() != null && Session.get().getWorkflow().getStarterContext() != null) {
                            // Unwinds to the starter activity first, then reports the cancellation
                            // so listeners fire and the session resets. With no starter recorded,
                            // only this activity closes.
                            finishSDKActivities();
                            invokeWorkflowCallback(false, ObWorkflowError.USER_CANCEL_FLOW, ObWorkflowError.USER_CANCEL_FLOW.description());
                        } else {
                            finish();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        BAM.sendEvent(BamTypes.BOTON_PULSADO, BamButton.BOTON_ATRAS_DIALOG_CANCEL.value());
                    }
                })
                .show();
        // The dialog window exists only after show(), so its background is set afterwards.
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.background_light);

    }

    /**
     * Show center toast.
     *
     * @param message  the message
     * @param duration the duration
     */
    public void showCenterToast(final String message, final int duration) {

        // Shows the toast again on every one-second tick so it stays visible for duration
        // milliseconds; 3000 shows it about once a second until onFinish cancels it.
        // CountDownTimer needs a looper thread, normally the main thread.
        final Toast t = makeCenterToast(message);
        new CountDownTimer(duration, 1000) {

            public void onTick(long millisUntilFinished) {
                t.show();
            }

            public void onFinish() {
                t.cancel();
            }

        }.start();
    }

    /**
     * Show error.
     *
     * @param pErrorCode the p error code
     */
    public void showError(int pErrorCode) {
        // Opens the error screen for result with request code 900, passing the code to display in
        // the errorCode extra.
        Intent intent = new Intent(this, ObErrorActivity.class);
        intent.putExtra("errorCode", pErrorCode);
        startActivityForResult(intent, 900);
    }

    /**
     * Show google play services availability error dialog.
     *
     * @param connectionStatusCode the connection status code
     */
    public void showGooglePlayServicesAvailabilityErrorDialog(int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // The error dialog's resolution flow reports back to this activity under request code
        // 1003.
        Dialog dialog = apiAvailability.getErrorDialog(
                this, connectionStatusCode, 1003);
        dialog.show();
    }

    /**
     * Shows the progress dialog.
     */
    public void showProgress() {
        // Needs the dialog that onCreate builds.
        progressDialog.show();
    }


    /**
     * Show toast.
     *
     * @param idMessage the id message
     * @param longTime  the long time
     */
    public void showToast(int idMessage, boolean longTime) {
        if (longTime) {
            // Only the two platform durations exist, and the flag picks between LONG and SHORT.
            Toast.makeText(this, idMessage, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, idMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fades the view to full opacity over the system short animation time and marks it VISIBLE
     * when the fade ends. Exceptions are only logged.
     */
    public void showView(final View view) {
        try {
            if (Util.checkHoneyCombGreater()) {
                // Use the system short animation time.
                int mShortAnimationDuration = Util.getIntResource(
                        android.R.integer.config_shortAnimTime, this);

                view.animate().setDuration(mShortAnimationDuration).alpha(1.0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                view.setVisibility(View.VISIBLE);
                            }
                        });
            } else {
                view.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Logger.getInstance().error(logTag, e.toString());
        }
    }

    /**
     * Show view animated bottom up.
     *
     * @param view the view
     */
    public void showViewAnimatedBottomUp(final View view) {
        try {
            if (Util.checkHoneyCombGreater()) {

                // Moves the view back to its resting position (translationY 0) while fading it in
                // over 500 ms, then marks it VISIBLE.
                view.animate().setDuration(500).translationY(0).alpha(1.0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                view.setVisibility(View.VISIBLE);
                            }
                        });
            } else {
                view.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Logger.getInstance().error(logTag, e.toString());
        }
    }

    /**
     * Show view animated down.
     *
     * @param view     the view
     * @param callback the callback
     */
    public void showViewAnimatedDown(final View view, final AnimationEndCallback callback) {
        try {
            if (Util.checkHoneyCombGreater()) {
                // The view is made visible before animating, so the slide back to translationY 0
                // and the fade-in can be seen; the callback runs at the end. The older-version
                // path shows the view at once and skips the callback.
                view.setVisibility(View.VISIBLE);

                view.animate().setDuration(500).translationY(0).alpha(1.0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                if (callback != null) {
                                    callback.onComplete();
                                }
                            }
                        });
            } else {
                view.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Logger.getInstance().error(logTag, e.toString());
        }
    }


    /**
     * Show toast.
     *
     * @param message  the message
     * @param longTime the long time
     */
    public void showToast(String message, boolean longTime) {
        if (longTime) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Show toast.
     *
     * @param idMessage the id message
     * @param longTime  the long time
     * @param duration  the duration
     */
    public void showToast(int idMessage, boolean longTime, int duration) {

        // Uses the same repeated-show countdown as showCenterToast, but with a plain short toast
        // built from a resource id.
        final Toast t = Toast.makeText(this, idMessage, Toast.LENGTH_SHORT);
        new CountDownTimer(duration, 1000) {

            public void onTick(long millisUntilFinished) {
                t.show();
            }

            public void onFinish() {
                t.cancel();
            }

        }.start();
    }


    /**
     * Show toast.
     *
     * @param message  the message
     * @param longTime the long time
     * @param duration the duration
     */
    public void showToast(String message, boolean longTime, int duration) {

        // String-message counterpart of the timed resource-id showToast.
        final Toast t = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        new CountDownTimer(duration, 1000) {

            public void onTick(long millisUntilFinished) {
                t.show();
            }

            public void onFinish() {
                t.cancel();
            }

        }.start();
    }


    /**
     * Hide view.
     *
     * @param view     the view
     * @param duration the duration
     */
    public void hideView(final View view, int duration) {
        try {
            if (Util.checkHoneyCombGreater()) {

                // Same fade-out as hideView, but over a duration in milliseconds chosen by the
                // caller instead of the system short time.
                view.animate().setDuration(duration).alpha(0.0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                view.setVisibility(View.GONE);
                            }
                        });
            } else {
                view.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Logger.getInstance().error(logTag, e.toString());
        }
    }


    /**
     * Execute current.
     */
    public void executeCurrent() {

    }


    /**
     * Gets description error by code.
     *
     * @param code the code
     * @return the description error by code
     */
    public String getDescriptionErrorByCode(int code) {
        // Maps capture error codes to fixed Spanish descriptions. A code with no case, such as
        // 10001, falls to the default text, so the result is never null.
        String description = null;
        switch (code) {
            case 10002:
                description = "El usuario ha interrumpido el flujo de captura facial";
                break;
            case 10003:
                description = "Se ha excedido el tiempo de captura facial";
                break;
            case 10005:
                description = "Se ha excedido el tiempo de escaneo de documentos";
                break;
            case 10006:
                description = "El usuario ha interrumpido el flujo de captura";
                break;

            case 10004:
                description = "No hay tokenAuth v\u00e1lido o userId para iniciar webRTC";
                break;

            case 10007:
                description = "Hubo un error durante la conexi\u00f3n WebRTC";
                break;

            case 10008:
                description = "Se ha interrumpido la comunicaci\u00f3n WebRTC. Habitualmente por cambio de red.";
                break;

            case 10009:
                description = "Hubo un error enviando la evidencia. Habitualmente p\u00e9rdida de conexi\u00f3n.";
                break;

            case 10010:
                description = "Hubo un error enviando el selfie. Habitualmente por la red.";
                break;

            case 10011:
                description = "El v\u00eddeo tiene una tasa de bps muy por debajo del umbral.";
                break;

            case 10012:
                description = "Hubo un error en la llamada uploadAndCheck";
                break;

            case 10018:
                description = "Detecci\u00f3n facial no disponible debido a la versi\u00f3n de Google Play Service";
                break;
            default:
                description = "Code not handle";
                break;
        }
        return description;
    }


    /**
     * On facial scan.
     *
     * @param pFaceImage the p face image
     */
    public void onFacialScan(byte[] pFaceImage) {

    }

    /**
     * On facial scan error.
     *
     * @param errorCode the error code
     */
    public void onFacialScanError(int errorCode) {

    }

    /**
     * Hook for the camera permission outcome: -1 when granted, 0 otherwise. It does nothing unless
     * a subclass overrides it.
     */
    public void onRequestCamera(int resultCode) {

    }

    /**
     * Hook for the microphone permission outcome, with the same -1 and 0 values as
     * onRequestCamera.
     */
    public void onRequestRecordAudio(int resultCode) {

    }

    /**
     * On scan back.
     *
     * @param byteArray the byte array
     */
    public void onScanBack(byte[] byteArray) {

    }

    /**
     * On scan doc error.
     *
     * @param errorCode the error code
     * @param side      the side
     */
    public void onScanDocError(int errorCode, int side) {

    }

    /**
     * On scan front.
     *
     * @param byteArray the byte array
     */
    public void onScanFront(byte[] byteArray) {

    }

    /**
     * On scan passport.
     *
     * @param byteArray the byte array
     */
    public void onScanPassport(byte[] byteArray) {

    }

    /**
     * Retry step.
     */
    public void retryStep() {

    }


    /**
     * The interface Animation end callback.
     */
    public interface AnimationEndCallback {
        /**
         * On complete.
         */
        void onComplete();
    }

}
