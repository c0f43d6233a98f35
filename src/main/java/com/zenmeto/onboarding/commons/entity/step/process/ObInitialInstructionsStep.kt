/*
 * Opening instructions step on InitialEndInstructionsStep, typed INITIAL_INSTRUCTIONS.
 */
package com.zenmeto.onboarding.commons.entity.step.process

import com.zenmeto.onboarding.commons.entity.step.ObStep.ObStepType

class ObInitialInstructionsStep : InitialEndInstructionsStep(ObStepType.INITIAL_INSTRUCTIONS)
