/*
 * Launches the start/end instructions screen for a step: execute wraps the step type's integer
 * value in a Parcelable holder, attaches it to an Intent and starts StartEndInstructionsActivity
 * from the passed activity. The holder is rebuilt on the other side through the Parcel contract
 * below, so writeToParcel and the Parcel constructor must stay in step.
 */
package com.zenmeto.onboarding.commons.entity.step.process

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import com.zenmeto.onboarding.ObBaseActivity
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.commons.entity.step.ObStep.ObStepType
import com.zenmeto.onboarding.commons.entity.step.ObStepResult
import com.zenmeto.onboarding.instructions.startendinstructions.View.StartEndInstructionsActivity

open class InitialEndInstructionsStep(override var obStepType: ObStepType) : ObStep() {
    /**
     * Set only inside execute; reading it before the first execute throws
     * UninitializedPropertyAccessException.
     */
    lateinit var initialEndInstructionObject: InitialEndInstructionObject

    override fun execute(baseActivity: ObBaseActivity?) {
        initialEndInstructionObject = InitialEndInstructionObject(obStepType.value)

        val intent = Intent(baseActivity?.baseContext, StartEndInstructionsActivity::class.java).apply {
            putExtra(StartEndInstructionsActivity().STARTEND_INSTRUCTIONS_OBJECT, initialEndInstructionObject)
        }
        baseActivity?.startActivity(intent)
    }

    class InitialEndInstructionObject(val stepTypeValue: Int): Parcelable {
        /**
         * Rebuilds the holder by reading back the single int that writeToParcel writes.
         */
        constructor(parcel: Parcel) : this(parcel.readInt())

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(stepTypeValue)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Android uses this CREATOR to recreate the holder when the receiving activity reads the
         * extra.
         */
        companion object CREATOR : Parcelable.Creator<InitialEndInstructionObject> {
            override fun createFromParcel(parcel: Parcel): InitialEndInstructionObject {
                return InitialEndInstructionObject(parcel)
            }

            override fun newArray(size: Int): Array<InitialEndInstructionObject?> {
                return arrayOfNulls(size)
            }
        }
    }

    class InitialEndInstructionObjectResponse(val finish: Boolean): ObStepResult()
}
