/*
 * Starts the session's workflow as soon as the activity is created, passing itself as both host
 * and WorkflowListener. It returns the outcome to its caller as a result code and then finishes: 0
 * on success, -1 on workflow failure, and -2, -3 or -4 when starting throws
 * StepOutOfBoundsInWorkFlow, StepsNotFoundException or StepNotHandledException.
 */
package com.zenmeto.dob;

import android.os.Bundle;

import com.zenmeto.sdk.BaseActivity;
import com.zenmeto.sdk.exceptions.StepNotHandledException;
import com.zenmeto.sdk.exceptions.StepOutOfBoundsInWorkFlow;
import com.zenmeto.sdk.exceptions.StepsNotFoundException;
import com.zenmeto.sdk.listeners.WorkflowListener;
import com.zenmeto.sdk.model.Session;

/**
 * Class ObActivity.
 */
public class ObActivity extends BaseActivity implements WorkflowListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        start();
    }

    private void start() {
        try {
            Session.get().getWorkflow().wakeUpAssistant(this, "", this);
        } catch (StepOutOfBoundsInWorkFlow e) {
            setResult(-2, null);
            finish();
        } catch (StepsNotFoundException e) {
            setResult(-3, null);
            finish();
        } catch (StepNotHandledException e) {
            setResult(-4, null);
            finish();
        }
    }

    @Override
    public void onWorkFlowFinish(boolean isWorkFlowOk) {
        if (isWorkFlowOk) {
            setResult(0, null);
        } else {
            setResult(-1, null);
        }

        finish();
    }
}
