/*
 * Instructions step for the ID back, using the manualCaptureIDReverse animation.
 */
package com.zenmeto.onboarding.commons.entity.step.instructions

import com.zenmeto.onboarding.commons.entity.step.ObStep.ObStepType
import com.zenmeto.onboarding.resources.styles.ObStyles

class ObIdBackInstructionsStep : InstructionsStep(ObStepType.ID_BACK_INSTRUCTIONS, ObStyles.animation.info.manualCaptureIDReverse)
