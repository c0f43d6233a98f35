/*
 * Instructions step for the ID front, using the manualCaptureID animation.
 */
package com.zenmeto.onboarding.commons.entity.step.instructions

import com.zenmeto.onboarding.commons.entity.step.ObStep.ObStepType
import com.zenmeto.onboarding.resources.styles.ObStyles

class ObIdFrontInstructionsStep : InstructionsStep(ObStepType.ID_FRONT_INSTRUCTIONS, ObStyles.animation.info.manualCaptureID)
