package com.zenmeto.onboarding.webrtc.observers;

import android.util.Log;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/** An SdpObserver that logs each outcome under its tag; subclasses act on the ones they need. */
public class CustomSdpObserver implements SdpObserver {

    private final String tag;

    public CustomSdpObserver(String tag) {
        this.tag = "SdpObserver-" + tag;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Log.d(tag, "onCreateSuccess");
    }

    @Override
    public void onSetSuccess() {
        Log.d(tag, "onSetSuccess");
    }

    @Override
    public void onCreateFailure(String s) {
        Log.e(tag, "onCreateFailure " + s);
    }

    @Override
    public void onSetFailure(String s) {
        Log.e(tag, "onSetFailure " + s);
    }
}
