// Stand-in for the realtimesample capturer module (com.suaro.realtimesample, not in the tree nor served): the screen
// that hosts the capturer fragment.
package com.suaro.realtimesample.capturer;

public interface Capturer {

    interface View {
        void onCapturerFinish();
    }
}
