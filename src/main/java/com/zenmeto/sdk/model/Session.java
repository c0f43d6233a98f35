/*
 * Process-wide singleton, reached through get(), holding the state of one run. That state is the
 * current Workflow and its step navigation, the selfie, document front, back and passport images
 * as byte arrays, an NFC result, listeners, tuning durations and SaaS identity. The workflow, each
 * image, the NFC result, the context, the SaaS object and the event listener each have their own
 * lock, so threads working on different items don't block each other. Step navigation delegates to
 * the Workflow and turns a missing workflow into WorkFlowNotFoundException. Images are exposed raw
 * or as Base64 with padded length estimates; reset() clears run data so the instance can be
 * reused.
 */
package com.zenmeto.sdk.model;

import android.content.Context;
import android.util.Base64;

import com.zenmeto.sdk.exceptions.HeadOfStepsListReached;
import com.zenmeto.sdk.exceptions.ObEventsListenerNotInstancedException;
import com.zenmeto.sdk.exceptions.StepOutOfBoundsInWorkFlow;
import com.zenmeto.sdk.exceptions.StepsNotFoundException;
import com.zenmeto.sdk.exceptions.WorkFlowNotFoundException;
import com.zenmeto.sdk.exceptions.WorkFlowNotStartedException;
import com.zenmeto.sdk.listeners.ObWorkflowListener;
import com.zenmeto.sdk.listeners.WorkflowListener;
import com.zenmeto.sdk.utils.EnvConfig;

import org.json.JSONObject;

public class Session {

    private static final String logTag = Session.class.getSimpleName();

    /**
     * Created lazily by get() and never cleared; reset() empties its contents instead of replacing
     * it.
     */
    private static Session instance = null;

    /**
     * Fraction added to Base64 lengths by the LengthInBase64 methods. A 1000-character string
     * reports round(1000 + 120) = 1120.
     */
    public static final float LENGHT_FILE_OFFSET_PERCENT = 0.12f;

    private Workflow workflow = null;
    /**
     * Each guarded item below has its own lock object. Storing the back scan, for example, never
     * waits on a reader of the selfie.
     */
    private final Object workflowLock = new Object();

    private byte[] facialScanResult = null;
    private final Object facialScanLock = new Object();

    private byte[] scanFront = null;
    private final Object scanFrontLock = new Object();

    private byte[] scanBack = null;
    private final Object scanBackLock = new Object();

    private byte[] passport = null;
    private final Object passportLock = new Object();

    private JSONObject nfcResult = null;
    private final Object nfcLock = new Object();

    /**
     * workflowListener and obWorkflowListener are read and written without a lock, unlike
     * obEventsListener, which uses obListenerLock.
     */
    private WorkflowListener workflowListener;
    private ObEventsListener obEventsListener;
    private ObWorkflowListener obWorkflowListener;

    private Context startActivityContext = null;
    private final Object contextLock = new Object();

    private final Object saasLock = new Object();
    private SaasIdentification saasIdentification = new SaasIdentification();

    private final Object obListenerLock = new Object();

    /**
     * Chooses the request form for front and back scans in getDataUploadSizeInBytes; reset() sets
     * it back to false.
     */
    private boolean uploadAndCheck = false;

    /**
     * Default durations, in units not fixed here. reset() re-sets each duration to its own current
     * value, so values changed through setters survive a reset.
     */
    private int showDniFrontStepDuration = 10;

    private int showDniFrontSuccessStepDuration = 3;

    private int showDniBackStepDuration = 10;

    private int showDniBackSuccessStepDuration = 3;

    private int detectFaceStepDuration = 15;

    private int minVideoDuration = 6;

    private int videoTimeoutDuration = 46;

    private String customerName;

    private String facialAntispoofing = "";

    private boolean torchOn = false;

    private Session() {
    }

    /**
     * Synchronized, so concurrent first calls create a single instance; later calls return that
     * same one.
     */
    public static synchronized Session get() {
        if (instance == null)
            instance = new Session();

        return instance;
    }

    /**
     * Delegates to the workflow. A null workflow raises NullPointerException, which is logged and
     * rethrown as WorkFlowNotFoundException; the same happens to any NullPointerException from
     * inside getCurrentStep.
     */
    public Step getCurrentStepInWorkflow() throws StepOutOfBoundsInWorkFlow, WorkFlowNotStartedException,
            StepsNotFoundException, WorkFlowNotFoundException {
        synchronized (workflowLock) {
            try {
                return workflow.getCurrentStep();
            } catch (NullPointerException e) {
                Logger.getInstance().error(logTag, e.toString());
                throw new WorkFlowNotFoundException();
            }
        }
    }

    public String getCustomerName() {
        return customerName;
    }

    /**
     * Sums the character lengths of the request bodies that would be built for each document type
     * the current workflow lists for sending. A workflow must be set first, because the loop
     * header dereferences getWorkflow() outside any try. Unhandled types and bodies that fail to
     * build add nothing. Example: a 5000-character selfie body and a 3000-character front body
     * give 8000.
     */
    public int getDataUploadSizeInBytes(Context context) {
        int length = 0;

        for (String type : getWorkflow().getDocumentTypesForSending()) {
            switch (type) {
                case "img_selfie":
                    try {
                        DocumentUploadRequest dur = new DocumentUploadRequest(type, getFacialScanResultInBase64());
                        String durBody = dur.build();
                        length += durBody.length();
                    } catch (Exception e) {
                        Logger.getInstance().error(logTag, "getDataUploadSizeInBytes(): " + type + "\n" + e.toString());
                    }
                    break;
                case "img_doc_front":
                    try {
                        // get() returns this same singleton. With uploadAndCheck set, the body
                        // also carries the EnvConfig source and identifiers, which changes its
                        // length.
                        DocumentUploadRequest dur = get().isUploadAndCheck() ?
                                new DocumentUploadRequest(type, getScanFrontInBase64(),
                                        EnvConfig.getInstance().getSource(),
                                        EnvConfig.getInstance().getIdentifiers())
                                :
                                new DocumentUploadRequest(type, getScanFrontInBase64());
                        String durBody = dur.build();
                        length += durBody.length();
                    } catch (Exception e) {
                        // a document that cannot be built is left out of the total
                    }
                    break;
                case "img_doc_reverse":
                    try {
                        DocumentUploadRequest dur = get().isUploadAndCheck() ?
                                new DocumentUploadRequest(type, getScanBackInBase64(),
                                        EnvConfig.getInstance().getSource(),
                                        EnvConfig.getInstance().getIdentifiers())
                                :
                                new DocumentUploadRequest(type, getScanBackInBase64());
                        String durBody = dur.build();
                        length += durBody.length();
                    } catch (Exception e) {
                        // a document that cannot be built is left out of the total
                    }
                    break;
                default:
                    Logger.getInstance().error(logTag, "uploadNext(): type not handled");
                    break;
            }
        }

        return length;
    }

    public int getDetectFaceStepDuration() {
        return detectFaceStepDuration;
    }

    public String getFacialAntispoofing() {
        return facialAntispoofing;
    }

    public byte[] getFacialScanResult() {
        synchronized (facialScanLock) {
            return facialScanResult;
        }
    }

    /**
     * Encodes without line breaks while holding the selfie lock. Any exception from encoding is
     * logged, and null is returned instead.
     */
    public String getFacialScanResultInBase64() {
        synchronized (facialScanLock) {
            try {
                return Base64.encodeToString(facialScanResult, Base64.NO_WRAP);
            } catch (Exception e) {
                Logger.getInstance().error(logTag, e.toString());
            }

            return null;
        }
    }

    /**
     * Pads the Base64 length by 12%: 2500 characters give round(2500 + 300) = 2800, and a null
     * encoding gives 0. The passport, front and back variants compute their lengths the same way.
     */
    public int getFacialScanResultLengthInBase64() {
        String facialScanResultInBase64 = getFacialScanResultInBase64();

        if (facialScanResultInBase64 != null)
            return Math.round(facialScanResultInBase64.length() + (facialScanResultInBase64.length() * LENGHT_FILE_OFFSET_PERCENT));
        else
            return 0;
    }

    public int getMinVideoDuration() {
        return minVideoDuration;
    }

    public JSONObject getNfcResult() {
        synchronized (nfcLock) {
            return nfcResult;
        }
    }

    /**
     * Throws ObEventsListenerNotInstancedException rather than returning null, so every caller
     * must handle the unset case.
     */
    public ObEventsListener getObEventsListener() throws ObEventsListenerNotInstancedException {
        synchronized (obListenerLock) {
            if (obEventsListener != null)
                return obEventsListener;
            else
                throw new ObEventsListenerNotInstancedException();
        }
    }

    public ObWorkflowListener getObWorkflowListener() { return obWorkflowListener; }

    public byte[] getPassport() {
        synchronized (passportLock) {
            return passport;
        }
    }

    public String getPassportInBase64() {
        synchronized (passportLock) {
            try {
                return Base64.encodeToString(passport, Base64.NO_WRAP);
            } catch (Exception e) {
                Logger.getInstance().error(logTag, e.toString());
            }

            return null;
        }
    }

    public int getPassportLengthInBase64() {
        String passportInBase64 = getPassportInBase64();

        if (passportInBase64 != null)
            return Math.round(passportInBase64.length() + (passportInBase64.length() * LENGHT_FILE_OFFSET_PERCENT));
        else
            return 0;
    }

    /**
     * The lock covers only swapping the reference. Changes made through the returned object's
     * setters are not guarded by it.
     */
    public SaasIdentification getSaasIdentification() {
        synchronized (saasLock) {
            return saasIdentification;
        }
    }

    public byte[] getScanBack() {
        synchronized (scanBackLock) {
            return scanBack;
        }
    }

    public String getScanBackInBase64() {
        synchronized (scanBackLock) {
            try {
                return Base64.encodeToString(scanBack, Base64.NO_WRAP);
            } catch (Exception e) {
                Logger.getInstance().error(logTag, e.toString());
            }

            return null;
        }
    }

    public int getScanBackLengthInBase64() {
        String scanBackInBase64 = getScanBackInBase64();

        if (scanBackInBase64 != null)
            return Math.round(scanBackInBase64.length() + (scanBackInBase64.length() * LENGHT_FILE_OFFSET_PERCENT));
        else
            return 0;
    }

    public byte[] getScanFront() {
        synchronized (scanFrontLock) {
            return scanFront;
        }
    }

    public String getScanFrontInBase64() {
        synchronized (scanFrontLock) {
            try {
                return Base64.encodeToString(scanFront, Base64.NO_WRAP);
            } catch (Exception e) {
                Logger.getInstance().error(logTag, e.toString());
            }

            return null;
        }
    }

    public int getScanFrontLengthInBase64() {
        String scanFrontInBase64 = getScanFrontInBase64();

        if (scanFrontInBase64 != null)
            return Math.round(scanFrontInBase64.length() + (scanFrontInBase64.length() * LENGHT_FILE_OFFSET_PERCENT));
        else
            return 0;
    }

    public int getShowDniBackStepDuration() {
        return showDniBackStepDuration;
    }

    public int getShowDniBackSuccessStepDuration() {
        return showDniBackSuccessStepDuration;
    }

    public int getShowDniFrontStepDuration() {
        return showDniFrontStepDuration;
    }

    public int getShowDniFrontSuccessStepDuration() {
        return showDniFrontSuccessStepDuration;
    }

    public Context getStartActivityContext() {
        synchronized (contextLock) {
            return startActivityContext;
        }
    }

    public int getVideoTimeoutDuration() {
        return videoTimeoutDuration;
    }

    public Workflow getWorkflow() {
        synchronized (workflowLock) {
            return workflow;
        }
    }

    public WorkflowListener getWorkflowListener() {
        return workflowListener;
    }

    public boolean isUploadAndCheck() {
        return uploadAndCheck;
    }

    /**
     * Clears the upload mode, the workflow, all images, the NFC result, workflowListener and
     * obEventsListener. The SaaS fields are cleared via clean() on the current instance.
     * obWorkflowListener, the start context, customer name, antispoofing text, torch flag and the
     * durations keep their values.
     */
    public void reset() {
        uploadAndCheck = false;

        setWorkflow(null);

        setFacialScanResult(null);

        setScanFront(null);
        setScanBack(null);

        setPassport(null);

        setNfcResult(null);

        setShowDniFrontStepDuration(showDniFrontStepDuration);
        setShowDniFrontSuccessStepDuration(showDniFrontSuccessStepDuration);

        setShowDniBackStepDuration(showDniBackStepDuration);
        setShowDniBackSuccessStepDuration(showDniBackSuccessStepDuration);

        setDetectFaceStepDuration(detectFaceStepDuration);

        setMinVideoDuration(minVideoDuration);

        setVideoTimeoutDuration(videoTimeoutDuration);

        setWorkflowListener(null);

        setObEventsListener(null);

        getSaasIdentification().clean();
    }

    /**
     * Same null-workflow handling as getCurrentStepInWorkflow; the other declared exceptions come
     * from the workflow.
     */
    public void resetStepIndex() throws StepOutOfBoundsInWorkFlow, WorkFlowNotStartedException,
            StepsNotFoundException, WorkFlowNotFoundException {
        synchronized (workflowLock) {
            try {
                workflow.resetStepIndex();
            } catch (NullPointerException e) {
                Logger.getInstance().error(logTag, e.toString());
                throw new WorkFlowNotFoundException();
            }
        }
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setDetectFaceStepDuration(int detectFaceStepDuration) {
        this.detectFaceStepDuration = detectFaceStepDuration;
    }

    public void setFacialAntispoofing(String antispoofing) {
        this.facialAntispoofing = antispoofing;
    }

    public void setFacialScanResult(byte[] facialScanResult) {
        synchronized (facialScanLock) {
            this.facialScanResult = facialScanResult;
        }
    }

    public void setMinVideoDuration(int minVideoDuration) {
        this.minVideoDuration = minVideoDuration;
    }

    public void setNfcResult(JSONObject nfcResult) {
        synchronized (nfcLock) {
            this.nfcResult = nfcResult;
        }
    }

    public void setObEventsListener(ObEventsListener obEventsListener) {
        synchronized (obListenerLock) {
            this.obEventsListener = obEventsListener;
        }
    }

    public void setObWorkflowListener(ObWorkflowListener obWorkflowListener) { this.obWorkflowListener = obWorkflowListener; }

    public void setPassport(byte[] passport) {
        synchronized (passportLock) {
            this.passport = passport;
        }
    }

    public void setSaasIdentification(SaasIdentification saasIdentification) {
        synchronized (saasLock) {
            this.saasIdentification = saasIdentification;
        }
    }

    public void setScanBack(byte[] scanBack) {
        synchronized (scanBackLock) {
            this.scanBack = scanBack;
        }
    }

    public void setScanFront(byte[] scanFront) {
        synchronized (scanFrontLock) {
            this.scanFront = scanFront;
        }
    }

    public void setShowDniBackStepDuration(int showDniBackStepDuration) {
        this.showDniBackStepDuration = showDniBackStepDuration;
    }

    public void setShowDniBackSuccessStepDuration(int showDniBackSuccessStepDuration) {
        this.showDniBackSuccessStepDuration = showDniBackSuccessStepDuration;
    }

    public void setShowDniFrontStepDuration(int showDniFrontStepDuration) {
        this.showDniFrontStepDuration = showDniFrontStepDuration;
    }

    public void setShowDniFrontSuccessStepDuration(int showDniFrontSuccessStepDuration) {
        this.showDniFrontSuccessStepDuration = showDniFrontSuccessStepDuration;
    }

    public void setShowTorch(boolean showTorch) {
        this.torchOn = showTorch;
    }

    /**
     * Held by the singleton until replaced; reset() leaves it in place.
     */
    public void setStartActivityContext(Context startActivityContext) {
        synchronized (contextLock) {
            this.startActivityContext = startActivityContext;
        }
    }

    public void setUploadAndCheck(boolean uploadAndCheck) {
        this.uploadAndCheck = uploadAndCheck;
    }

    public void setVideoTimeoutDuration(int videoTimeoutDuration) {
        this.videoTimeoutDuration = videoTimeoutDuration;
    }

    /**
     * Builds a fresh Workflow from the flags, passing false for its first and last constructor
     * flags, then sets the signature flag. Both steps run under workflowLock, so no reader sees
     * the new workflow before its signature flag is applied. It is separate from
     * setWorkflow(Workflow), which stores a given instance.
     */
    public void setWorkFlow(boolean containSelfie, boolean containDocs, boolean containVideo,
                            boolean containSign, boolean containNfc) {
        synchronized (workflowLock) {
            this.workflow = new Workflow(false, containSelfie, containDocs, containVideo, containNfc, false);
            this.workflow.setSignature(containSign);
        }
    }

    public void setWorkflow(Workflow workflow) {
        synchronized (workflowLock) {
            this.workflow = workflow;
        }
    }

    public void setWorkflowListener(WorkflowListener workflowListener) {
        this.workflowListener = workflowListener;
    }

    public boolean showTorch() {
        return torchOn;
    }

    /**
     * Delegates to workflow.previousStep(). HeadOfStepsListReached from the workflow propagates,
     * and a null workflow becomes WorkFlowNotFoundException.
     */
    public Step stepBackInWorkFlow() throws StepOutOfBoundsInWorkFlow, HeadOfStepsListReached,
            StepsNotFoundException, WorkFlowNotFoundException {
        synchronized (workflowLock) {
            try {
                return workflow.previousStep();
            } catch (NullPointerException e) {
                Logger.getInstance().error(logTag, e.toString());
                throw new WorkFlowNotFoundException();
            }
        }
    }

    /**
     * Delegates to workflow.nextStep() with the same null-workflow mapping. The call runs under
     * workflowLock, so concurrent forward and back moves are serialized.
     */
    public Step stepForwardInWorkFlow() throws StepOutOfBoundsInWorkFlow,
            StepsNotFoundException, WorkFlowNotFoundException {
        synchronized (workflowLock) {
            try {
                return workflow.nextStep();
            } catch (NullPointerException e) {
                Logger.getInstance().error(logTag, e.toString());
                throw new WorkFlowNotFoundException();
            }
        }
    }
}
