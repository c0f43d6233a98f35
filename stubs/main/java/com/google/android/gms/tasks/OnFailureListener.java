// Stands in for Google Play services' Task API (play-services-tasks), which ML Kit's text recogniser answers through.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
