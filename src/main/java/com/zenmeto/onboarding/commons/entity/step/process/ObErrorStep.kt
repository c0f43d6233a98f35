/*
 * Shows the error screen for a failed step: the step type is fixed to ERROR at construction, and
 * execute packs that type's value with the given error code into a Parcelable sent to
 * ObErrorActivity under the "error_step_dataobject" key. The outcome of that screen is modelled by
 * ObErrorStepResult, which carries a retry flag and an optional result code.
 */
package com.zenmeto.onboarding.commons.entity.step.process

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import com.zenmeto.onboarding.ObBaseActivity
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.commons.entity.step.ObStep.ObStepType
import com.zenmeto.onboarding.commons.entity.step.ObStepResult
import com.zenmeto.onboarding.error.view.activities.ObErrorActivity

open class ObErrorStep(val errorCode: Int) : ObStep() {
    /**
     * Assigned in execute and replaced on each call; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var obErrorStepDataObject: ObErrorStepDataObject

    init {
        // Runs after the ObStep constructor, so any step type set by the base class is overwritten
        // with ERROR.
        this.obStepType = ObStepType.ERROR
    }

    override fun execute(baseActivity: ObBaseActivity?) {
        obErrorStepDataObject = ObErrorStepDataObject(obStepType.value, errorCode)

        val intent = Intent(baseActivity?.baseContext, ObErrorActivity::class.java).apply {
            putExtra("error_step_dataobject", obErrorStepDataObject)
        }
        baseActivity?.startActivity(intent)
    }

    class ObErrorStepDataObject(val stepTypeValue: Int, val errorCode: Int) : Parcelable {
        /**
         * Reads the step type first, then the error code, matching the write order below; swapping
         * either side would exchange the two values.
         */
        constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readInt())

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(stepTypeValue)
            parcel.writeInt(errorCode)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<ObErrorStepDataObject> {
            override fun createFromParcel(parcel: Parcel): ObErrorStepDataObject {
                return ObErrorStepDataObject(parcel)
            }

            override fun newArray(size: Int): Array<ObErrorStepDataObject?> {
                return arrayOfNulls(size)
            }
        }
    }

    class ObErrorStepResult(resultCode: Int?, val retry: Boolean) : ObStepResult(resultCode) {
        /**
         * Used when no result code applies; passes null as the code.
         */
        constructor(retry: Boolean) : this(null, retry)
    }

    class StylesStringsObErrorStep() : Parcelable {
        /**
         * Nothing is written for this type, so the parcel is left unread.
         */
        constructor(parcel: Parcel) : this()

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // No state to write
        }

        companion object CREATOR : Parcelable.Creator<StylesStringsObErrorStep> {
            override fun createFromParcel(parcel: Parcel): StylesStringsObErrorStep {
                return StylesStringsObErrorStep(parcel)
            }

            override fun newArray(size: Int): Array<StylesStringsObErrorStep?> {
                return arrayOfNulls(size)
            }
        }
    }

    companion object {
        val TAG: String = "ObErrorStep"
    }
}
