/*
 * Video selfie instructions step, using the configured videoSelfie animation.
 */
package com.zenmeto.onboarding.commons.entity.step.instructions

import com.zenmeto.onboarding.commons.entity.step.ObStep.ObStepType
import com.zenmeto.onboarding.resources.styles.ObStyles

class ObVideoSelfieInstructionsStep : InstructionsStep(ObStepType.VIDEOSELFIE_INSTRUCTIONS, ObStyles.animation.info.videoSelfie)
