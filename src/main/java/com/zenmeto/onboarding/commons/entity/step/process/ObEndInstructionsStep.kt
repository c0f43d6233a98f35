/*
 * Closing instructions step on InitialEndInstructionsStep, typed END_INSTRUCTIONS.
 */
package com.zenmeto.onboarding.commons.entity.step.process

import com.zenmeto.onboarding.commons.entity.step.ObStep.ObStepType

class ObEndInstructionsStep : InitialEndInstructionsStep(ObStepType.END_INSTRUCTIONS)
