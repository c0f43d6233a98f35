/*
 * A step, built with a title or a fixed default, that when executed hands its step name and title
 * to MrzReaderActivity. Construction fills the row item, the step type and the title wrapper.
 * execute wraps TAG and that wrapper in a parcelable object and sends it as an intent extra. Both
 * parcelable classes read their fields back in the order they write them.
 */
package com.zenmeto.onboarding.commons.entity.step.mrz

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

import com.zenmeto.R
import com.zenmeto.onboarding.ObBaseActivity
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.instructions.StartUpHolder
import com.zenmeto.pruebaocr.view.MrzReaderActivity
import com.zenmeto.textos.OBStrings

open class ObMRZStep(val title: String) : ObStep() {

    companion object {
        /**
         * Also sent as the step name inside MRZStepDataObject.
         */
        val TAG: String = "ObMRZStep"
    }

    /**
     * Only execute sets this, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mrzStepDataObject: MRZStepDataObject

    lateinit var stylesStringsObMRZStep: StylesStringsObMRZStep

    /**
     * Runs as part of the primary constructor, so the no-argument constructor also gets the row
     * item, the type and the title wrapper.
     */
    init {
        rowItem = StartUpHolder.RowItem(ObStep.ObStepType.MRZ, R.drawable.ic_mrz_vec, OBStrings.view.nfcCapture.titleMrz.text)
        obStepType = ObStep.ObStepType.MRZ
        stylesStringsObMRZStep = StylesStringsObMRZStep(title)
    }

    constructor() : this("Leer MRZ")


    override fun execute(baseActivity: ObBaseActivity?) {
        // Rebuilt on each call from the current stylesStringsObMRZStep, so replacing that field
        // before execute changes what the activity receives.
        mrzStepDataObject = MRZStepDataObject(
                TAG,
                stylesStringsObMRZStep
        )

        val intent = Intent(baseActivity?.baseContext, MrzReaderActivity::class.java)
        intent.putExtra("mrz_step_dataobject", mrzStepDataObject)
        baseActivity?.startActivity(intent)
    }

    class MRZStepDataObject(val stepName: String, val stylesStringsObMRZStep: StylesStringsObMRZStep) : Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(stepName)
            // The nested parcelable is written after the string, and the parcel constructor below
            // must read them in this same order.
            parcel.writeParcelable(stylesStringsObMRZStep, 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<MRZStepDataObject> {
            override fun createFromParcel(parcel: Parcel): MRZStepDataObject {
                return MRZStepDataObject(parcel)
            }

            override fun newArray(size: Int): Array<MRZStepDataObject?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Both reads use !!, so a parcel with a null name or a missing wrapper throws
         * NullPointerException.
         */
        constructor(parcel: Parcel) : this(
                parcel.readString()!!,
                parcel.readParcelable<StylesStringsObMRZStep>(StylesStringsObMRZStep::class.java.classLoader)!!)
    }

    class StylesStringsObMRZStep(val title: String) : Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(title)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<StylesStringsObMRZStep> {
            override fun createFromParcel(parcel: Parcel): StylesStringsObMRZStep {
                return StylesStringsObMRZStep(parcel)
            }

            override fun newArray(size: Int): Array<StylesStringsObMRZStep?> {
                return arrayOfNulls(size)
            }
        }

        constructor(parcel: Parcel) : this(
                parcel.readString()!!
        )
    }
}
