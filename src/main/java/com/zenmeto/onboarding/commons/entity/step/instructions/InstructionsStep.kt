/*
 * Base of the instruction steps. A subclass passes a step type and an animation resource id.
 * execute packs both into an InstructionStepDataObject and starts InstructionsEvidenceActivity
 * with it under "instructions_step_data_object".
 */
package com.zenmeto.onboarding.commons.entity.step.instructions

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import com.zenmeto.onboarding.ObBaseActivity
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.instructions.info.View.InstructionsEvidenceActivity

/** Shows the instructions screen of one evidence, with its animation (a raw resource). */
open class InstructionsStep(stepType: ObStep.ObStepType, private val instructionsResourceId: Int) : ObStep() {

    init {
        // Set in init, so the type is in place before execute reads obStepType.value.
        obStepType = stepType
    }

    override fun execute(baseActivity: ObBaseActivity?) {
        val intent = Intent(baseActivity?.baseContext, InstructionsEvidenceActivity::class.java).apply {
            putExtra("instructions_step_data_object", InstructionStepDataObject(obStepType.value, instructionsResourceId))
        }
        // With a null baseActivity nothing starts, since both calls go through ?.
        baseActivity?.startActivity(intent)
    }

    class InstructionStepDataObject(val stepStyleValue: Int, val instructionsResourceId: Int) : Parcelable {

        /**
         * Reads the two ints in the order writeToParcel writes them; changing either order would
         * swap the style and resource ids.
         */
        constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readInt())

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(stepStyleValue)
            parcel.writeInt(instructionsResourceId)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<InstructionStepDataObject> {
            override fun createFromParcel(parcel: Parcel) = InstructionStepDataObject(parcel)
            override fun newArray(size: Int): Array<InstructionStepDataObject?> = arrayOfNulls(size)
        }
    }
}
