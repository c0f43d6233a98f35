package com.zenmeto.sdk.cardio;

import com.zenmeto.onboarding.capturer.entity.mrz.MRZTypes;

/**
 * ICAO machine readable zone formats, as the new SDK's MRZTypes (TD3 is the passport's 2x44).
 */
public enum MrzFormat {
    TD1(MRZTypes.TD1), TD2(MRZTypes.TD2), TD3(MRZTypes.TD3);

    final MRZTypes type;

    MrzFormat(MRZTypes type) {
        this.type = type;
    }
}
