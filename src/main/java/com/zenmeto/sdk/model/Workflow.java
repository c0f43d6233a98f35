package com.zenmeto.sdk.model;

import android.content.Context;

import com.zenmeto.R;
import com.zenmeto.sdk.BaseActivity;
import com.zenmeto.sdk.bam.BAM;
import com.zenmeto.sdk.bam.BamTypes;
import com.zenmeto.sdk.exceptions.HeadOfStepsListReached;
import com.zenmeto.sdk.exceptions.StepNotHandledException;
import com.zenmeto.sdk.exceptions.StepOutOfBoundsInWorkFlow;
import com.zenmeto.sdk.exceptions.StepsNotFoundException;
import com.zenmeto.sdk.exceptions.WorkFlowNotStartedException;
import com.zenmeto.sdk.listeners.ObWorkflowListener;
import com.zenmeto.sdk.listeners.WorkflowListener;
import com.zenmeto.sdk.utils.ObStrings;
import com.zenmeto.sdk.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the basic workflow of the onboarding process.
 * An instance of this {@link Workflow} should be created by the developer and added to the {@link Session}.
 * This object should represent the steps that must be done in the process following its order of execution.
 */
public class Workflow {

    private static final String TAG = "Workflow";

    /**
     * Flag that indicates whether the workflow step is sending the data after
     * complete it or use the default.
     */
    private boolean sendAfterStep = false;
    private boolean hasSelfie = false, hasDocs = false, hasVideo = false, hasSignature = false;
    private boolean hasNfc = false;
    private boolean hasPassport = false;
    private boolean hasManual = false;

    /**
     * The starter context is what will be used in order to navigate back and forth between the host app
     */
    private Context starterContext;
    /**
     * List of the steps defined in the workflow
     */
    private List<Step> steps = null;
    /**
     * Index of the current step in the workflow
     */
    private int stepIndex = -1;

    /**
     * Default constructor of the {@link com.zenmeto.sdk.model.Workflow} class
     */
    public Workflow() {
        // With every flag false, the list holds only START_INSTRUCTIONS_CODE and
        // FINISH_INSTRUCTIONS_CODE.
        buildStepList();
    }


    /**
     * hasNfc, hasPassport and hasManual stay false on this path.
     */
    @Deprecated
    public Workflow(boolean sendAfterStep, boolean hasSelfie, boolean hasDocs, boolean hasVideo, boolean hasSignature) {
        this.sendAfterStep = sendAfterStep;
        this.hasSelfie = hasSelfie;
        this.hasDocs = hasDocs;
        this.hasVideo = hasVideo;
        this.hasSignature = hasSignature;
        buildStepList();
    }

    public Workflow(boolean sendAfterStep, boolean hasSelfie, boolean hasDocs, boolean hasVideo, boolean hasNfc, boolean hasPassport) {
        this.sendAfterStep = sendAfterStep;
        this.hasSelfie = hasSelfie;
        this.hasDocs = hasDocs;
        this.hasVideo = hasVideo;
        this.hasNfc = hasNfc;
        this.hasPassport = hasPassport;
        buildStepList();
    }

    public Workflow(boolean sendAfterStep, boolean hasSelfie, boolean hasDocs, boolean hasVideo, boolean hasNfc, boolean hasPassport, boolean hasManual) {
        this.sendAfterStep = sendAfterStep;
        this.hasSelfie = hasSelfie;
        this.hasDocs = hasDocs;
        this.hasVideo = hasVideo;
        this.hasNfc = hasNfc;
        this.hasPassport = hasPassport;
        this.hasManual = hasManual;
        buildStepList();
    }

    private synchronized void startWorkflow(BaseActivity activity, String customerName) throws StepOutOfBoundsInWorkFlow, StepsNotFoundException, StepNotHandledException, WorkFlowNotStartedException {

        // Moves stepIndex from -1 to the first step that requires an action. Without it,
        // getCurrentStep below would throw WorkFlowNotStartedException.
        nextStep();
        BAM.sendEvent(BamTypes.INICIO_PROCESO_APP, Util.getDeviceInfo());
        // The context and customer name are stored before execute launches the first step's
        // activity.
        this.setStarterContext(activity);
        Session.get().setCustomerName(customerName);
        this.getCurrentStep().execute(activity);

    }

    /**
     * Init the steps order list based on the enabled features
     */
    private synchronized void buildStepList() {
        // Replaces the previous list, including one set through setSteps, but leaves stepIndex
        // unchanged. A rebuild during a run therefore keeps the old position in the new list.
        steps = new ArrayList<>();
        // Every code used in this method is listed in fromCode, so none of these catch blocks is
        // reached. Every step is built with requiresAction true, so nextStep visits all of them.
        try {      //Select step should be first one of the list always
            // True when at least two of passport, docs and manual are enabled; the first clause is
            // already covered by the second. For example, docs plus passport puts a selection step
            // first, while docs alone adds none.
            if ((hasPassport() && hasDocs() && hasManual()) || (hasPassport() && hasDocs()) || (hasManual() && hasDocs()) || (hasManual() && hasPassport())) {
                steps.add(Step.fromCode(Step.SELECT_DOCUMENTS_STEP, true));
            }
        } catch (StepNotHandledException snhe) {
            Logger.getInstance().error(TAG, "Step not recognized for docs");
        }
        try {       //Welcome step comes next
            steps.add(Step.fromCode(Step.START_INSTRUCTIONS_CODE, true));
        } catch (StepNotHandledException snhe) {
            Logger.getInstance().error(TAG, "Step not recognized for docs");
        }
        try {
            if (hasPassport()) {
                steps.add(Step.fromCode(Step.PASSPORT_CODE, true));
            }
        } catch (StepNotHandledException snhe) {
            Logger.getInstance().error(TAG, "Step not recognized for docs");
        }
        try {
            if (hasManual()) {
                steps.add(Step.fromCode(Step.MANUAL_DATA_CODE, true));
            }
        } catch (StepNotHandledException snhe) {
            Logger.getInstance().error(TAG, "Step not recognized for docs");
        }
        try {
            if (hasDocs()) {
                steps.add(Step.fromCode(Step.DOC_FRONT_INSTRUCTIONS_CODE, true));
                steps.add(Step.fromCode(Step.DOC_FRONT_CODE, true));
                steps.add(Step.fromCode(Step.DOC_BACK_CODE, true));

            }
        } catch (StepNotHandledException snhe) {
            Logger.getInstance().error(TAG, "Step not recognized for docs");
        }
        try {
            if (hasNfc()) {
                // Step.execute throws StepNotHandledException for this code.
                steps.add(Step.fromCode(Step.NFC_CODE, true));
            }
        } catch (StepNotHandledException snhe) {
            Logger.getInstance().error(TAG, "Step not recognized for docs");
        }
        try {
            // Video replaces the photo selfie and only counts together with selfie. hasVideo alone
            // adds no facial step.
            if (hasSelfie() && hasVideo()) {
                steps.add(Step.fromCode(Step.FACIAL_INSTRUCTIONS_CODE, true));
                steps.add(Step.fromCode(Step.VIDEO_SELFIE_CODE, true));
            } else if (hasSelfie()) {
                steps.add(Step.fromCode(Step.FACIAL_INSTRUCTIONS_CODE, true));
                steps.add(Step.fromCode(Step.SELFIE_CODE, true));
            }
        } catch (StepNotHandledException snhe) {
            Logger.getInstance().error(TAG, "Step code: " + Step.SELFIE_CODE + " not recognized for selfie");
        }

        try {
            // This step always comes last. For example, docs and selfie alone give START,
            // DOC_FRONT_INSTRUCTIONS, DOC_FRONT, DOC_BACK, FACIAL_INSTRUCTIONS, SELFIE,
            // FINISH_INSTRUCTIONS.
            steps.add(Step.fromCode(Step.FINISH_INSTRUCTIONS_CODE, true));
        } catch (StepNotHandledException snhe) {
            Logger.getInstance().error(TAG, "Step code: " + Step.SELFIE_CODE + " not recognized for selfie");
        }

    }

    /**
     * Return the step at the current index
     *
     * @throws StepsNotFoundException when the list of steps is empty
     */
    public synchronized Step getCurrentStep() throws StepsNotFoundException, WorkFlowNotStartedException, StepOutOfBoundsInWorkFlow {
        if (isStepListEmpty()) {
            throw new StepsNotFoundException();
        }
        // -1 means the workflow has not started. After nextStep runs past the end, stepIndex
        // equals steps.size() and the lookup below throws StepOutOfBoundsInWorkFlow.
        if (stepIndex >= 0) {
            try {
                return steps.get(stepIndex);
            } catch (IndexOutOfBoundsException iobe) {
                throw new StepOutOfBoundsInWorkFlow();
            }
        } else {
            throw new WorkFlowNotStartedException();
        }
    }

    /**
     * Return the list of the document types that must be send to the server after finish the current step.
     *
     * @return {List<String>} that represents the document types.
     */
    public List<String> getDocumentTypesForSending() {
        // Video types are added only with hasVideo plus the matching capture, and passport and
        // manual add nothing. For example, selfie, docs and video together give six entries.
        List<String> list = new ArrayList<>();
        if (hasSelfie()) {
            list.add("img_selfie");
        }
        if (hasDocs()) {
            list.add("img_doc_front");
            list.add("img_doc_reverse");
        }
        if (hasVideo()) {
            if (hasSelfie()) {
                list.add("video_selfie");
            }
            if (hasDocs()) {
                list.add("video_doc_front");
                list.add("video_doc_reverse");
            }
        }
        return list;
    }

    public Context getStarterContext() {
        return starterContext;
    }

    public synchronized List<Step> getSteps() {
        // Returns the field itself, so changes made by the caller alter navigation.
        return steps;
    }

    /**
     * Create the list of steps done for show in the screen
     *
     * @param context The context to translate the strings
     */
    public List<com.zenmeto.sdk.cardio.Step> getStepsDone(Context context) {
        // The order here is docs, passport, manual, face, which differs from the execution order
        // in buildStepList. Only the text keys ending in _end differ from getStepsOnStartUp.
        ObStrings obStrings = new ObStrings(context);
        com.zenmeto.sdk.cardio.Step stepFacialRecognition = new com.zenmeto.sdk.cardio.Step(Step.SELFIE_CODE, R.drawable.ic_user, obStrings.getText("zenmeto_selfie_step_row_end"));
        com.zenmeto.sdk.cardio.Step stepFaceVideoRecognition = new com.zenmeto.sdk.cardio.Step(Step.VIDEO_SELFIE_CODE, R.drawable.ic_user, obStrings.getText("zenmeto_step_your_face_end"));
        com.zenmeto.sdk.cardio.Step stepDocFront = new com.zenmeto.sdk.cardio.Step(Step.DOC_FRONT_CODE, R.drawable.ic_front_vec, obStrings.getText("zenmeto_id_front_end"));
        com.zenmeto.sdk.cardio.Step stepDocBack = new com.zenmeto.sdk.cardio.Step(Step.DOC_BACK_CODE, R.drawable.ic_back_vec, obStrings.getText("zenmeto_id_back_end"));
        com.zenmeto.sdk.cardio.Step stepManualData = new com.zenmeto.sdk.cardio.Step(Step.MANUAL_DATA_CODE, R.drawable.ic_keyboard, obStrings.getText("zenmeto_manual_data_end"));
        com.zenmeto.sdk.cardio.Step stepDocPassport = new com.zenmeto.sdk.cardio.Step(Step.PASSPORT_CODE, R.drawable.ic_passport, obStrings.getText("zenmeto_id_passport_end"));
        List<com.zenmeto.sdk.cardio.Step> aux = new ArrayList<>();

        if (hasDocs()) {
            aux.add(stepDocFront);
            aux.add(stepDocBack);
        }
        if (hasPassport()) {
            aux.add(stepDocPassport);
        }
        if (hasManual()) {
            aux.add(stepManualData);
        }
        // At most one face entry is added: the photo selfie without video, or the video selfie
        // with it. Without hasSelfie, neither is added.
        if (hasSelfie() && !hasVideo()) {
            aux.add(stepFacialRecognition);
        }
        if (hasSelfie() && hasVideo()) {
            aux.add(stepFaceVideoRecognition);
        }
        return aux;
    }

    /**
     * Create the list of steps for show in the start screen
     *
     * @param context The context to translate the strings
     */
    public List<com.zenmeto.sdk.cardio.Step> getStepsOnStartUp(Context context) {
        ObStrings obStrings = new ObStrings(context);
        com.zenmeto.sdk.cardio.Step stepFacialRecognition = new com.zenmeto.sdk.cardio.Step(Step.SELFIE_CODE, R.drawable.ic_user, obStrings.getText("zenmeto_selfie_step_row"));
        com.zenmeto.sdk.cardio.Step stepFaceVideoRecognition = new com.zenmeto.sdk.cardio.Step(Step.VIDEO_SELFIE_CODE, R.drawable.ic_user, obStrings.getText("zenmeto_step_your_face"));
        com.zenmeto.sdk.cardio.Step stepDocFront = new com.zenmeto.sdk.cardio.Step(Step.DOC_FRONT_CODE, R.drawable.ic_front_vec, obStrings.getText("zenmeto_id_front"));
        com.zenmeto.sdk.cardio.Step stepDocBack = new com.zenmeto.sdk.cardio.Step(Step.DOC_BACK_CODE, R.drawable.ic_back_vec, obStrings.getText("zenmeto_id_back"));
        com.zenmeto.sdk.cardio.Step stepManualData = new com.zenmeto.sdk.cardio.Step(Step.MANUAL_DATA_CODE, R.drawable.ic_keyboard, obStrings.getText("zenmeto_manual_data"));
        com.zenmeto.sdk.cardio.Step stepDocPassport = new com.zenmeto.sdk.cardio.Step(Step.PASSPORT_CODE, R.drawable.ic_passport, obStrings.getText("zenmeto_id_passport"));
        List<com.zenmeto.sdk.cardio.Step> aux = new ArrayList<>();

        if (hasDocs()) {
            aux.add(stepDocFront);
            aux.add(stepDocBack);
        }
        if (hasPassport()) {
            aux.add(stepDocPassport);
        }
        if (hasManual()) {
            aux.add(stepManualData);
        }
        // Same face rule as in getStepsDone.
        if (hasSelfie() && !hasVideo()) {
            aux.add(stepFacialRecognition);
        }
        if (hasSelfie() && hasVideo()) {
            aux.add(stepFaceVideoRecognition);
        }
        return aux;
    }

    public boolean hasDocs() {
        return hasDocs;
    }

    public boolean hasManual() {
        return hasManual;
    }

    public boolean hasNfc() {
        return hasNfc;
    }

    public boolean hasPassport() {
        return hasPassport;
    }

    public boolean hasSelfie() {
        return hasSelfie;
    }

    public boolean hasSignature() {
        return hasSignature;
    }

    public boolean hasVideo() {
        return hasVideo;
    }

    /**
     * Check if the current step is the last in the list
     *
     * @return indicates whether is the last step or not.
     */
    public synchronized boolean isCurrentLastStep() {
        // Only later steps that require an action count, so trailing steps without one still leave
        // this true. Before the start (index -1) the whole list is scanned. steps must not be null
        // here, unlike in nextStep.
        int indexAux = stepIndex + 1;

        while (indexAux < steps.size()) {
            if (steps.get(indexAux).requiresAction()) {
                return false;
            }
            indexAux++;
        }
        return true;
    }

    /**
     * Check if a step has been done
     */
    public synchronized boolean isStepDone(int stepCode) {
        // Matches by code alone through Step.equals and takes the first occurrence. A step is done
        // only once stepIndex is past it. For example, with [START, PASSPORT, FINISH], PASSPORT is
        // done at stepIndex 2 but not at 1.
        Step stepChecked = new Step(stepCode);
        int pos = steps.indexOf(stepChecked);

        return pos >= 0 && stepIndex > pos;
    }

    /**
     * Update the index to get the next step returning the next step "to do"
     *
     * @throws StepsNotFoundException when the list of steps is empty
     */
    public synchronized Step nextStep() throws StepsNotFoundException, StepOutOfBoundsInWorkFlow {
        if (isStepListEmpty())
            throw new StepsNotFoundException();
        int newIndex = stepIndex + 1;
        if (newIndex >= steps.size()) {
            // Clamped to size, so repeated calls past the end keep stepIndex at steps.size()
            // instead of growing.
            newIndex = steps.size();
        }
        try {
            // stepIndex is updated before the lookup, so recursion continues from a skipped step.
            // When StepOutOfBoundsInWorkFlow is thrown, stepIndex is left at steps.size().
            stepIndex = newIndex;
            // Steps whose requiresAction is false are skipped by recursion. If no later step
            // requires an action, the call ends in StepOutOfBoundsInWorkFlow.
            return (steps.get(newIndex).requiresAction()) ? steps.get(stepIndex) : nextStep();
        } catch (IndexOutOfBoundsException iobe) {
            throw new StepOutOfBoundsInWorkFlow();
        }

    }

    /**
     * Update the index to get the previous step returning the current "done"
     *
     * @throws StepsNotFoundException when the list of steps is empty
     */
    public synchronized Step previousStep() throws StepsNotFoundException, StepOutOfBoundsInWorkFlow, HeadOfStepsListReached {
        if (isStepListEmpty()) {
            throw new StepsNotFoundException();
        }
        int newIndex = stepIndex - 1;
        // From index 0, or before the start, this throws at once. If every earlier step is
        // skipped, the recursion throws here and leaves stepIndex at 0.
        if (newIndex < 0) {
            throw new HeadOfStepsListReached();
        }
        try {
            stepIndex = newIndex;
            // From past the end (stepIndex equal to size), this returns the last step that
            // requires an action.
            return (steps.get(newIndex).requiresAction()) ? steps.get(stepIndex) : previousStep();
        } catch (IndexOutOfBoundsException iobe) {
            throw new StepOutOfBoundsInWorkFlow();
        }

    }

    /**
     * Set the step index in its initial value
     */
    public synchronized void resetStepIndex() {
        // The next nextStep call returns the first step that requires an action again.
        this.stepIndex = -1;
    }

    /**
     * Mark if each step must send the data to the server after it is completed.
     *
     * @return true if each step must send the data to the server when is completed.
     */
    @Deprecated
    public boolean sendAfterStep() {
        return sendAfterStep;
    }

    /**
     * This method set the boolean value that indicates if the list of documents can be pass to the assistant.
     *
     * @param hasDocs the boolean value that indicates if the list of documents can be pass to the assistant.
     */
    public void setHasDocs(boolean hasDocs) {
        // Each of these setters rebuilds the step list, which discards any list set through
        // setSteps.
        this.hasDocs = hasDocs;
        buildStepList();
    }

    /**
     * This method set the boolean value that indicates if the list of documents can be pass to the assistant.
     *
     * @param hasManual the boolean value that indicates if the list of manual documents can be pass to the assistant.
     */
    public void setHasManual(boolean hasManual) {
        this.hasManual = hasManual;
        buildStepList();
    }

    /**
     * This method set the boolean value that indicates if the list of documents can be pass to the assistant.
     *
     * @param hasPassport the boolean value that indicates if the list of passport documents can be pass to the assistant.
     */
    public void setHasPassport(boolean hasPassport) {
        this.hasPassport = hasPassport;
        buildStepList();
    }

    /**
     * Method to set the boolean value that indicates if the list of personal data can be pass to the assistant.
     *
     * @param hasSelfie the boolean value that indicates if the list of personal data can be pass to the assistant
     */
    public void setHasSelfie(boolean hasSelfie) {
        this.hasSelfie = hasSelfie;
        buildStepList();
    }

    /**
     * This method set the boolean value that indicates if the list of documents can be pass to the assistant.
     *
     * @param hasVideo the boolean value that indicates if the list of documents can be pass to the assistant.
     */
    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
        buildStepList();
    }

    /**
     * This method set the boolean value that indicates if the list of resources needed for using Nfc can be
     * passed to the assistant.
     *
     * @param hasNfc the boolean value that indicates if the list of resources needed for using Nfc can be passed
     *               to the assistant
     */
    public void setNfc(boolean hasNfc) {
        // Unlike the other flag setters, this one does not rebuild the list. The NFC step appears
        // or disappears only at the next rebuild.
        this.hasNfc = hasNfc;
    }

    /**
     * Select if the data should be send to the server after finish each step.
     *
     * @param sendAfterStep true to send the data to the server when the step is finished.
     */
    @Deprecated
    public void setSendAfterStep(boolean sendAfterStep) {
        this.sendAfterStep = sendAfterStep;
    }


    public void setSignature(boolean hasSignature) {
        this.hasSignature = hasSignature;
        buildStepList();
    }


    /**
     * Set the host context needed for the assistant to navigate and go back to host app
     *
     * @param starterContext Host context
     */
    public void setStarterContext(Context starterContext) {
        this.starterContext = starterContext;
    }

    /**
     * Set the steps order list
     *
     * @param steps that must be executed in the workflow
     */
    public synchronized void setSteps(List<Step> steps) {
        // The list is kept as given and stepIndex is not reset. Steps from Step.fromCode(int) have
        // requiresAction false, so nextStep skips them. A later flag setter replaces this list.
        this.steps = steps;
    }


    /**
     * User can set how it wants its workflow to be by putting in the list to the steps to his likeness
     *
     * @param activity The actual context with which the user interacts with
     * @param listener The workflow listener which will return responses to back to integrator
     * @throws StepOutOfBoundsInWorkFlow Exception for avoiding an IndexOutOfBound in the list of steps
     */
    @Deprecated
    public synchronized void wakeUpAssistant(BaseActivity activity, String customerName, WorkflowListener listener) throws StepOutOfBoundsInWorkFlow, StepsNotFoundException, StepNotHandledException {
        // The listener is stored before starting. Only WorkFlowNotStartedException becomes a
        // callback; the other exceptions reach the caller.
        Session.get().setWorkflowListener(listener);
        // Start the assistant
        try {
            startWorkflow(activity, customerName);
        } catch (WorkFlowNotStartedException wfnse) {
            wfnse.printStackTrace();
            listener.onWorkFlowFinish(false);
        }
    }

    /**
     * A null list, which only setSteps(null) can produce, counts as empty.
     */
    private boolean isStepListEmpty() {
        return steps == null || steps.isEmpty();
    }

    /**
     * User can set how it wants its workflow to be by putting in the list to the steps to his likeness
     *
     * @param activity The actual context with which the user interacts with
     * @param listener The workflow listener which will return responses to back to integrator
     * @throws StepOutOfBoundsInWorkFlow Exception for avoiding an IndexOutOfBound in the list of steps
     */
    public synchronized void wakeUpAssistant(BaseActivity activity, ObWorkflowListener listener) throws StepOutOfBoundsInWorkFlow, StepsNotFoundException, StepNotHandledException {
        Session.get().setObWorkflowListener(listener);
        // Start the assistant
        try {
            // No customer name is given on this path, so Session receives null.
            startWorkflow(activity, null);
        } catch (WorkFlowNotStartedException wfnse) {
            wfnse.printStackTrace();
            listener.onWorkFlowError(ObWorkflowError.WORKFLOW_NOT_STARTED, ObWorkflowError.WORKFLOW_NOT_STARTED.description());
        }
    }
}
