package com.zenmeto.sdk.cardio;

import com.zenmeto.onboarding.capturer.entity.mrz.MRZValidator;

/**
 * Checks the check digits of MRZ lines, with the new SDK's MRZValidator.
 */
public class MrzValidator {

    public static boolean isValid(String[] lines, MrzFormat format) {
        for (String line : lines) {
            if (line == null) {
                return false;
            }
        }
        return MRZValidator.INSTANCE.validateMRZ(lines, format.type);
    }
}
