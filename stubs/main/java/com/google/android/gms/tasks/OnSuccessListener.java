// Stands in for Google Play services' Task API (play-services-tasks), which ML Kit's text recogniser answers through.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
