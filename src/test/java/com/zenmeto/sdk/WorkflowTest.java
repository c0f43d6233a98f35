/*
 * Builds Workflow objects from their boolean flags and compares, through codes(), the step codes
 * they hold with fixed lists. It also walks a hand-set list with nextStep and previousStep, and
 * checks the document types a workflow lists for sending. setHasPassport and setHasManual rebuild
 * the list at once, while setNfc shows only at the next rebuild.
 */
package com.zenmeto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenmeto.sdk.exceptions.HeadOfStepsListReached;
import com.zenmeto.sdk.exceptions.StepOutOfBoundsInWorkFlow;
import com.zenmeto.sdk.model.Step;
import com.zenmeto.sdk.model.Workflow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The step-list rules of the old SDK's Workflow. */
@RunWith(RobolectricTestRunner.class)
public class WorkflowTest {

    /**
     * Gives the step codes in list order, so a whole list compares in one assertEquals.
     */
    private static List<Integer> codes(Workflow workflow) {
        List<Integer> codes = new ArrayList<>();
        for (Step step : workflow.getSteps()) {
            codes.add(step.getCode());
        }
        return codes;
    }

    /**
     * The first two lists differ only by the fourth and fifth flags: true, false gives 10, 5
     * before the end, while false, true gives 6, 10, 1.
     */
    @Test
    public void flagsGiveTheStepsInTheirOrder() {
        // the plugin's flags: documents, then the video selfie
        assertEquals(Arrays.asList(0, 11, 2, 3, 10, 5, 12), codes(new Workflow(true, true, true, true, false, false)));
        // the photo selfie without video; NFC after the documents
        assertEquals(Arrays.asList(0, 11, 2, 3, 6, 10, 1, 12), codes(new Workflow(true, true, true, false, true, false)));
        // two of documents, passport and manual entry: the choice comes first
        assertEquals(Arrays.asList(8, 0, 7, 9, 11, 2, 3, 12), codes(new Workflow(true, false, true, false, false, true, true)));
        // video alone adds no facial step
        assertEquals(Arrays.asList(0, 12), codes(new Workflow(true, false, false, true, false, false)));
    }

    @Test
    public void aFlagSetterRebuildsTheListButNfcWaitsForTheNextRebuild() {
        Workflow workflow = new Workflow(true, false, true, false, false, true, true);
        // Turning this flag off rebuilds at once, and 7 leaves the list.
        workflow.setHasPassport(false);
        assertEquals(Arrays.asList(8, 0, 9, 11, 2, 3, 12), codes(workflow));
        // The list is unchanged, because setNfc does not rebuild.
        workflow.setNfc(true);
        assertEquals(Arrays.asList(8, 0, 9, 11, 2, 3, 12), codes(workflow));
        // This rebuild drops 8 and 9 and, now taking the NFC flag, adds 6.
        workflow.setHasManual(false);
        assertEquals(Arrays.asList(0, 11, 2, 3, 6, 12), codes(workflow));
    }

    @Test
    public void stepsWithoutActionAreSkippedBothWays() throws Exception {
        Workflow workflow = new Workflow();
        // Only 11 is built without the second argument, and it is the step nextStep and
        // previousStep jump over.
        workflow.setSteps(new ArrayList<>(Arrays.asList(Step.fromCode(0, true), Step.fromCode(11), Step.fromCode(12, true))));
        assertEquals(0, workflow.nextStep().getCode());
        assertEquals(12, workflow.nextStep().getCode());
        assertTrue(workflow.isCurrentLastStep());
        assertTrue(workflow.isStepDone(0));
        // previousStep from 12 goes back over 11 straight to 0.
        assertEquals(0, workflow.previousStep().getCode());
        // previousStep at the head throws HeadOfStepsListReached rather than staying put.
        try {
            workflow.previousStep();
            throw new AssertionError("went before the first step");
        } catch (HeadOfStepsListReached expected) {
            // the head of the list
        }
        // After the reset, two calls reach 0 and 12 again, so the third call runs past the end.
        workflow.resetStepIndex();
        workflow.nextStep();
        workflow.nextStep();
        try {
            workflow.nextStep();
            throw new AssertionError("went past the last step");
        } catch (StepOutOfBoundsInWorkFlow expected) {
            // past the end
        }
    }

    @Test
    public void documentTypesForSendingFollowTheFlags() {
        // The image types come before the video ones. The second workflow, with its second and
        // fourth flags false, lists only the two document images.
        assertEquals(Arrays.asList("img_selfie", "img_doc_front", "img_doc_reverse", "video_selfie", "video_doc_front",
                "video_doc_reverse"), new Workflow(true, true, true, true, false, false).getDocumentTypesForSending());
        assertEquals(Arrays.asList("img_doc_front", "img_doc_reverse"),
                new Workflow(true, false, true, false, false, true).getDocumentTypesForSending());
    }
}
