/*
 * Builds the screen shown before the facial video capture from the shared instructions layout,
 * with facial texts from ObStrings and a button labelled for opening the camera. Tapping that
 * button asks the hosting InstructionsActivity to move the workflow on.
 */
package com.zenmeto.sdk.cardio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenmeto.R;
import com.zenmeto.sdk.activities.InstructionsActivity;
import com.zenmeto.sdk.utils.ObStrings;

/**
 * Instructions before the facial capture: title, description and a button that moves the workflow on to the capture.
 */
public class FacialInstructionsFragment extends Fragment implements View.OnClickListener {

    public FacialInstructionsFragment() {
    }

    public static String fragmentTag() {
        return FacialInstructionsFragment.class.getSimpleName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is shared with the document front screen, so the ids looked up below must
        // stay in it.
        View view = inflater.inflate(R.layout.zenmeto_fragment_instructions, container, false);
        ObStrings strings = new ObStrings(getContext());
        ((TextView) view.findViewById(R.id.tv_instructions_title)).setText(strings.getText("zenmeto_identification_facial_instructions"));
        ((TextView) view.findViewById(R.id.tv_instructions_description)).setText(strings.getText("zenmeto_init_facial_video_scan"));
        TextView button = view.findViewById(R.id.bt_instructions_continue);
        button.setText(strings.getText("zenmeto_open_camera"));
        button.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Only the continue button is handled, and the host must be an InstructionsActivity for
        // the cast to succeed.
        if (view.getId() == R.id.bt_instructions_continue) {
            ((InstructionsActivity) getActivity()).advanceWorkflow();
        }
    }
}
