/*
 * Lists the help tips for one capture step. The step code picks one of two fixed arrays of string
 * keys, the constructor turns each key into text once through ObStrings, and each row then shows
 * one of those texts.
 */
package com.zenmeto.sdk.cardio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmeto.R;
import com.zenmeto.sdk.model.Step;
import com.zenmeto.sdk.utils.ObStrings;

import java.util.ArrayList;
import java.util.List;

/**
 * The help tips of a capture step: the face tips for the selfie and video steps, the document tips
 * for the others.
 */
public class HelpTipsAdapter extends RecyclerView.Adapter<HelpTipsAdapter.Holder> {

    /**
     * Array order is display order: five rows for the selfie and video selfie steps.
     */
    private static final String[] FACE_TIPS = {"zenmeto_place_yourself_lighty", "zenmeto_place_face_inside_guide",
            "zenmeto_look_front_cam", "zenmeto_remember_show_doc_sides", "zenmeto_facial_only_one_person"};
    /**
     * Four rows, used for every other step code, unknown codes included.
     */
    private static final String[] DOCUMENT_TIPS = {"zenmeto_place_doc_id_plain_surface", "zenmeto_doc_has_not_spots",
            "zenmeto_match_image_in_guide", "zenmeto_capture_doc_trigger_auto"};

    private final List<String> tips = new ArrayList<>();

    public HelpTipsAdapter(Context context, int stepCode) {
        ObStrings strings = new ObStrings(context);
        // For example, VIDEO_SELFIE_CODE gives the five face tips, while any code that matches
        // neither constant gives the four document tips.
        boolean face = stepCode == Step.SELFIE_CODE || stepCode == Step.VIDEO_SELFIE_CODE;
        // Texts are resolved here only, so rows keep the text as it was when the adapter was
        // built.
        for (String code : face ? FACE_TIPS : DOCUMENT_TIPS) {
            tips.add(strings.getText(code));
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(View view) {
            super(view);
            text = view.findViewById(R.id.tv_help_tip);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.zenmeto_item_help_tip, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.text.setText(tips.get(position));
    }

    @Override
    public int getItemCount() {
        return tips.size();
    }
}
