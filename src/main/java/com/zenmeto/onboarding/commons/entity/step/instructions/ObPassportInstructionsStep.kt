/*
 * Passport instructions step, using the configured instructionsscanpassport animation resource.
 */
package com.zenmeto.onboarding.commons.entity.step.instructions

import com.zenmeto.onboarding.commons.entity.step.ObStep.ObStepType
import com.zenmeto.onboarding.resources.styles.ObStyles

class ObPassportInstructionsStep : InstructionsStep(ObStepType.PASSPORT_INSTRUCTIONS, ObStyles.animation.info.instructionsscanpassport)
