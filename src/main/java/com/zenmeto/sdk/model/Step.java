package com.zenmeto.sdk.model;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zenmeto.sdk.BaseActivity;
import com.zenmeto.sdk.activities.FinishOBActivity;
import com.zenmeto.sdk.activities.InstructionsActivity;
import com.zenmeto.sdk.activities.ManualActivity;
import com.zenmeto.sdk.activities.SelectActivity;
import com.zenmeto.sdk.activities.StartActivity;
import com.zenmeto.sdk.cardio.DocumentScanBuilder;
import com.zenmeto.sdk.exceptions.StepNotHandledException;
import com.zenmeto.sdk.facerecognition.gvision.FaceDetectorActivity;
import com.zenmeto.sdk.facerecognition.webrtc.FaceRecognitionActivity;
import com.zenmeto.sdk.facerecognition.webrtc.WebRtcListener;
import com.zenmeto.sdk.facerecognition.webrtc.WebRtcManager;

/**
 * Representation of each step in the workflow
 */
public class Step {

    /**
     * Codes are compared by value in equals and hashCode. fromCode accepts only the codes declared
     * here, so no step has code 4.
     */
    public static final int START_INSTRUCTIONS_CODE = 0;
    public static final int SELFIE_CODE = 1;
    public static final int DOC_FRONT_CODE = 2;
    public static final int DOC_BACK_CODE = 3;
    public static final int VIDEO_SELFIE_CODE = 5;
    public static final int NFC_CODE = 6;
    public static final int PASSPORT_CODE = 7;
    public static final int SELECT_DOCUMENTS_STEP = 8;
    public static final int MANUAL_DATA_CODE = 9;
    public static final int FACIAL_INSTRUCTIONS_CODE = 10;
    public static final int DOC_FRONT_INSTRUCTIONS_CODE = 11;
    public static final int FINISH_INSTRUCTIONS_CODE = 12;

    /**
     * This is the only field used by equals and hashCode. The two flags below never affect
     * identity.
     */
    private int code;

    /**
     * The {@link Step#requiresAction} field represents if an action associated to this Step (take a selfie)
     * is required or not
     */
    private boolean requiresAction = false;
    /**
     * Determines if in this step, the {@link BaseActivity} should continue its normal flow to send data to SaaS or not
     */
    private boolean interactWithSaas = false;

    /**
     * Both flags stay false, so Workflow.nextStep skips a step built this way.
     */
    public Step(int code) {
        this.code = code;
    }

    /**
     * Unlike the single-argument constructor, this one sets interactWithSaas to true.
     */
    public Step(int code, boolean requiresAction) {
        this(code, requiresAction, true);
    }

    public Step(int code, boolean requiresAction, boolean interactWithSaas) {
        this.code = code;
        this.requiresAction = requiresAction;
        this.interactWithSaas = interactWithSaas;
    }

    /**
     * The following factory method is used for building the
     * {@link com.zenmeto.sdk.model.Step} that is being represented through the step code.
     *
     * @param stepCode The code which represents the step being constructed.
     * @return An instance of {@link com.zenmeto.sdk.model.Step} that represents the step code passed as a parameter.
     * @throws StepNotHandledException If the {@link Step} is not handled by the {@link Workflow} an
     *                                 exception is thrown
     */
    public static Step fromCode(int stepCode) throws StepNotHandledException {
        // Any code not listed, including 4 or a negative value, throws StepNotHandledException.
        // The returned step has requiresAction and interactWithSaas both false.
        switch (stepCode) {

            case START_INSTRUCTIONS_CODE:
            case SELFIE_CODE:
            case DOC_FRONT_CODE:
            case DOC_BACK_CODE:
            case VIDEO_SELFIE_CODE:
            case NFC_CODE:
            case PASSPORT_CODE:
            case SELECT_DOCUMENTS_STEP:
            case MANUAL_DATA_CODE:
            case FACIAL_INSTRUCTIONS_CODE:
            case FINISH_INSTRUCTIONS_CODE:
            case DOC_FRONT_INSTRUCTIONS_CODE:
                return new Step(stepCode);

            default:
                throw new StepNotHandledException(stepCode);
        }
    }

    /**
     * The following factory method is used for building the
     * {@link com.zenmeto.sdk.model.Step} that is being represented through the step code.
     * <p>
     * This method will create a {@link Step} and default its interactWithSaas param to TRUE
     *
     * @param stepCode       The code which represents the step being constructed.
     * @param requiresAction The flag which represents if the step being constructed requires an action.
     * @return An instance of {@link com.zenmeto.sdk.model.Step} that represents the step code passed as a parameter.
     * @throws StepNotHandledException If the {@link Step} is not handled by the {@link Workflow} an
     *                                 exception is thrown
     */
    public static Step fromCode(int stepCode, boolean requiresAction) throws StepNotHandledException {
        // Accepts the same codes as fromCode(int). Here interactWithSaas is true and
        // requiresAction comes from the caller.
        switch (stepCode) {

            case START_INSTRUCTIONS_CODE:
            case SELFIE_CODE:
            case DOC_FRONT_CODE:
            case DOC_BACK_CODE:
            case VIDEO_SELFIE_CODE:
            case NFC_CODE:
            case PASSPORT_CODE:
            case SELECT_DOCUMENTS_STEP:
            case MANUAL_DATA_CODE:
            case FACIAL_INSTRUCTIONS_CODE:
            case FINISH_INSTRUCTIONS_CODE:
            case DOC_FRONT_INSTRUCTIONS_CODE:
                return new Step(stepCode, requiresAction);

            default:
                throw new StepNotHandledException(stepCode);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The classes must match exactly, so a subclass instance never equals a Step, even when
        // the code is the same.
        if (o == null || Step.class != o.getClass()) return false;

        Step step = (Step) o;

        // Workflow.isStepDone relies on this, because it searches the list with a new Step that
        // carries only the code.
        return code == step.code;
    }


    /**
     * Start the activity for this step
     */
    public void execute(final BaseActivity activity) throws StepNotHandledException {
        execute(activity, null);
    }

    public int getCode() {
        return code;
    }

    @Override
    public int hashCode() {
        // Equal codes give equal hashes, which matches equals.
        return code;
    }

    public boolean interactWithSaas() {
        return interactWithSaas;
    }

    public boolean requiresAction() {
        return requiresAction;
    }

    /**
     * Changing the code changes equals and hashCode. A Step already stored in a hash-based
     * collection would then no longer be found.
     */
    public void setCode(int stepCode) {
        this.code = stepCode;
    }

    public void setInteractWithSaas(boolean interactWithSaas) {
        this.interactWithSaas = interactWithSaas;
    }

    public void setRequiresAction(boolean requiresAction) {
        this.requiresAction = requiresAction;
    }

    /**
     * Start the activity for this step
     */
    public void execute(final BaseActivity activity, Bundle extras) throws StepNotHandledException {

        // Camera and scanner steps start for a result with request codes 400, 500, 600 and 800,
        // and selfie and video selfie share 400. Instruction, selection, manual and finish screens
        // start without a result.
        switch (code) {
            case SELFIE_CODE: {
                Intent intent = new Intent(activity, FaceDetectorActivity.class);
                intent.putExtra("interactWithSaas", interactWithSaas);
                activity.startActivityForResult(intent, 400);
                break;
            }

            case DOC_FRONT_CODE: {
                // The request code 500 goes both to the scan intent builder and to
                // startActivityForResult, so the two values must stay equal.
                Intent intent = DocumentScanBuilder.getScanCardIntent(activity, 500, Session.get().showTorch());
                intent.putExtra("interactWithSaas", interactWithSaas);
                activity.startActivityForResult(intent, 500);
                break;

            }
            case DOC_BACK_CODE: {
                // The request code 600 is passed twice here as well and must match.
                Intent intent = DocumentScanBuilder.getScanCardIntent(activity, 600, Session.get().showTorch());
                intent.putExtra("interactWithSaas", interactWithSaas);
                activity.startActivityForResult(intent, 600);
                break;

            }
            case VIDEO_SELFIE_CODE: {
                // Posting through a main-looper Handler runs the UI work on the main thread,
                // whatever thread calls onInitialized.
                final Handler handler = new Handler(Looper.getMainLooper());
                // The progress indicator is hidden only inside onInitialized, just before the
                // activity starts.
                activity.showProgress();
                WebRtcManager.init(new WebRtcListener() {
                    @Override
                    public void onInitialized() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                activity.hideProgress();
                                Intent intent = new Intent(activity, FaceRecognitionActivity.class);
                                intent.putExtra("interactWithSaas", interactWithSaas);
                                activity.startActivityForResult(intent, 400);
                            }
                        });

                    }
                });
                // This returns before any activity is started. The launch happens later, once
                // WebRtcManager reports initialization.
                break;

            }
            case NFC_CODE: {
                // fromCode accepts NFC_CODE and Workflow adds it when hasNfc is set, but executing
                // it always throws.
                throw new StepNotHandledException(this.code);

            }
            case PASSPORT_CODE: {
                Intent intent = DocumentScanBuilder.getScanPassportIntent(activity, Session.get().showTorch());
                intent.putExtra("interactWithSaas", interactWithSaas);
                activity.startActivityForResult(intent, 800);
                break;
            }
            case SELECT_DOCUMENTS_STEP: {
                Intent intent = new Intent(activity, SelectActivity.class);
                activity.startActivity(intent);
                break;
            }
            case START_INSTRUCTIONS_CODE: {
                Intent intent = new Intent(activity, StartActivity.class);
                activity.startActivity(intent);
                break;

            }
            case MANUAL_DATA_CODE: {
                Intent intent = new Intent(activity, ManualActivity.class);
                activity.startActivity(intent);
                break;
            }

            case DOC_FRONT_INSTRUCTIONS_CODE: {
                Intent intent = new Intent(activity, InstructionsActivity.class);
                // 2 is the value of DOC_FRONT_CODE.
                intent.putExtra("STEP_CODE", 2);
                activity.startActivity(intent);
                break;
            }

            case FACIAL_INSTRUCTIONS_CODE: {
                Intent intent = new Intent(activity, InstructionsActivity.class);
                // 1 is the value of SELFIE_CODE.
                intent.putExtra("STEP_CODE", 1);
                activity.startActivity(intent);
                break;
            }

            case FINISH_INSTRUCTIONS_CODE: {
                Intent intent = new Intent(activity, FinishOBActivity.class);
                activity.startActivity(intent);
                break;
            }
            default: {
                throw new StepNotHandledException(this.code);
            }
        }

    }
}
