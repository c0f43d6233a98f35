/*
 * Shows a list of ErrorDescription rows in a RecyclerView, one text line per row, in bold when the
 * row is a heading and in normal weight otherwise.
 */
package com.zenmeto.sdk.cardio;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmeto.R;
import com.zenmeto.sdk.model.ErrorDescription;

import java.util.List;

/**
 * The rows of the error screen: the heading in bold, then its tips.
 */
public class ErrorDescriptionAdapter extends RecyclerView.Adapter<ErrorDescriptionAdapter.Holder> {

    /**
     * The caller's list is held as given, so later changes to it show only after the adapter is
     * notified.
     */
    private final List<ErrorDescription> descriptions;

    public ErrorDescriptionAdapter(List<ErrorDescription> descriptions) {
        this.descriptions = descriptions;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(View view) {
            super(view);
            text = view.findViewById(R.id.tv_error_text);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.zenmeto_item_error_description, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ErrorDescription description = descriptions.get(position);
        holder.text.setText(description.getText());
        // The weight is set on every bind, not only for headings, so a recycled holder that last
        // showed a heading does not stay bold.
        holder.text.setTypeface(null, description.isHeading() ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public int getItemCount() {
        return descriptions.size();
    }
}
