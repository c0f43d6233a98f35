/*
 * Shows a list of steps in a RecyclerView: onCreateViewHolder inflates one zenmeto_item_step row
 * per holder, and onBindViewHolder fills a recycled holder from the step at its position.
 */
package com.zenmeto.sdk.cardio;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmeto.R;

import java.util.List;

/**
 * The steps still to do, as shown on the start screen: each step's icon and text.
 */
public class StepsAdapter extends RecyclerView.Adapter<StepsAdapter.StepHolder> {

    /**
     * Held as given, not copied here, so changes to the caller's list appear only once the adapter
     * is told of them.
     */
    private final List<Step> steps;

    public StepsAdapter(List<Step> steps) {
        this.steps = steps;
    }

    /** A row of zenmeto_item_step. */
    static class StepHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView text;
        final ImageView done;

        StepHolder(View view) {
            super(view);
            // Looked up once per holder, so binding a recycled row needs no view search.
            icon = view.findViewById(R.id.iv_step_icon);
            text = view.findViewById(R.id.tv_step_text);
            done = view.findViewById(R.id.iv_step_done);
        }

        static StepHolder create(ViewGroup parent) {
            // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
            return new StepHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.zenmeto_item_step, parent, false));
        }

        void bind(Step step, boolean isDone) {
            icon.setImageResource(step.getIconRes());
            text.setText(step.getText());
            // GONE rather than INVISIBLE, so a row without the mark leaves no room for it.
            done.setVisibility(isDone ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public StepHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return StepHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(StepHolder holder, int position) {
        // Every row is bound with isDone false, so this adapter never shows the done mark.
        holder.bind(steps.get(position), false);
    }

    @Override
    public int getItemCount() {
        // Follows the list's current size; an empty list shows no rows.
        return steps.size();
    }
}
