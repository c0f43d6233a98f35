package com.zenmeto.sdk.cardio;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The steps done, as shown on the finish screen: each step's icon and text with a check mark.
 */
public class ObStepsAdapter extends RecyclerView.Adapter<StepsAdapter.StepHolder> {

    private final List<Step> steps;

    public ObStepsAdapter(List<Step> steps) {
        this.steps = steps;
    }

    @Override
    public StepsAdapter.StepHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return StepsAdapter.StepHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(StepsAdapter.StepHolder holder, int position) {
        holder.bind(steps.get(position), true);
    }

    @Override
    public int getItemCount() {
        return steps.size();
    }
}
