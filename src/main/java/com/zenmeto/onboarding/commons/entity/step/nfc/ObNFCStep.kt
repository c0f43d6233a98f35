/*
 * An onboarding step that, when executed, passes a document number, date of birth, date of expiry
 * and seven texts to NFCIcaoActivity. The three values may be null and come from the constructors.
 * The texts come from the caller or, if none were given, from OBStrings the first time execute
 * runs. execute packs everything, plus the step type's Int value, into NFCStepDataObject, whose
 * nested StylesStringsObNFCStep is written and read in the same field order.
 */
package com.zenmeto.onboarding.commons.entity.step.nfc

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

import com.zenmeto.R
import com.zenmeto.onboarding.ObBaseActivity
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.instructions.StartUpHolder
import com.zenmeto.onboarding.nfc.view.activities.NFCIcaoActivity
import com.zenmeto.textos.OBStrings

/**
 * Every parameter defaults to null, so ObNFCStep() builds a step with no document data.
 */
open class ObNFCStep(val documentNumber: String? = null, val dateOfBirth: String? = null, val dateOfExpiry: String? = null) : ObStep() {

    companion object {}

    lateinit var nfcStepDataObject: NFCStepDataObject

    /**
     * This initializer runs during primary construction. The four-argument constructor assigns the
     * field afterwards, so its value survives.
     */
    var stylesStringsObNFCStep: StylesStringsObNFCStep? = null

    //ver por colocar como opcionales.
    constructor(documentNumber: String?, dateOfBirth: String?, dateOfExpiry: String?, stylesStringsObNFCStep: StylesStringsObNFCStep?) :
            this(documentNumber, dateOfBirth, dateOfExpiry) {
        this.stylesStringsObNFCStep = stylesStringsObNFCStep
    }

    init {
        rowItem = StartUpHolder.RowItem(ObStep.ObStepType.NFC, R.drawable.ic_nfc, OBStrings.view.nfcCapture.title.text)
        obStepType = ObStep.ObStepType.NFC
    }


    override fun execute(baseActivity: ObBaseActivity?) {
        // Keeps styles given by the caller. Otherwise it builds defaults once and stores them, so
        // later calls reuse that same object.
        this.stylesStringsObNFCStep = this.stylesStringsObNFCStep
                ?: StylesStringsObNFCStep(
                        OBStrings.androidNFC.nfcDisabledInstructionsNotAvaliable.text,
                        OBStrings.androidNFC.nfcDisabledInstructionsFunctionalituNotAcaliable.text,
                        OBStrings.androidNFC.nfcDisabledInstructionsReturn.text,
                        OBStrings.androidNFC.nfcSettingsInstructionsTitle.text,
                        OBStrings.androidNFC.nfcSettingsInstructionsDescription.text,
                        OBStrings.androidNFC.nfcSettingsInstructionsButton.text,
                        OBStrings.androidNFC.nfcVerifying.text
                )
        // The step type travels as its Int value, and the three document fields may be null.
        nfcStepDataObject = NFCStepDataObject(
                this.obStepType.value,
                this.documentNumber,
                this.dateOfBirth,
                this.dateOfExpiry,
                this.stylesStringsObNFCStep
        )
        val intent = Intent(baseActivity?.baseContext, NFCIcaoActivity::class.java)
        // The extra key and NFCStepDataObject.CREATOR are all that is needed to rebuild this
        // object from the intent.
        intent.putExtra("nfc_step_dataobject", nfcStepDataObject)
        baseActivity?.startActivity(intent)
    }

    class NFCStepDataObject(val stepTypeValue: Int, val documentNumber: String?, val dateOfBirth: String?, val dateOfExpiry: String?, val stylesStringsObNFCStep: StylesStringsObNFCStep?) : Parcelable {
        /**
         * The parcel constructor at the bottom must read exactly this sequence: an Int, three
         * nullable strings, then the styles.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(stepTypeValue)
            parcel.writeString(documentNumber)
            parcel.writeString(dateOfBirth)
            parcel.writeString(dateOfExpiry)
            // writeParcelable accepts null, and readParcelable then returns null, which matches
            // the nullable field.
            parcel.writeParcelable(stylesStringsObNFCStep, 0)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<NFCStepDataObject> {
            override fun createFromParcel(parcel: Parcel): NFCStepDataObject {
                return NFCStepDataObject(parcel)
            }

            override fun newArray(size: Int): Array<NFCStepDataObject?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Unlike the styles class, none of these reads use !!, so null strings and a null styles
         * object come back unchanged.
         */
        constructor(parcel: Parcel) : this(
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readParcelable(StylesStringsObNFCStep.CREATOR.javaClass.classLoader))
    }

    /**
     * Holds seven non-null texts carried to NFCIcaoActivity. execute's default fills them from
     * OBStrings in declaration order.
     */
    class StylesStringsObNFCStep(val nfcNotAvailableInstructionsDescription: String,
                                 val nfcNotAvailableInstructionsDescription1: String,
                                 val nfcNotAvailableInstructionsDescription2: String,
                                 val settingsNfcInstructionsTitle: String,
                                 val settingsNfcInstructionsDescription: String,
                                 val settingsNfcInstructionsButton: String,
                                 val verificationNfc: String
    ) : Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(nfcNotAvailableInstructionsDescription)
            parcel.writeString(nfcNotAvailableInstructionsDescription1)
            parcel.writeString(nfcNotAvailableInstructionsDescription2)
            parcel.writeString(settingsNfcInstructionsTitle)
            parcel.writeString(settingsNfcInstructionsDescription)
            parcel.writeString(settingsNfcInstructionsButton)
            parcel.writeString(verificationNfc)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<StylesStringsObNFCStep> {
            override fun createFromParcel(parcel: Parcel): StylesStringsObNFCStep {
                return StylesStringsObNFCStep(parcel)
            }

            override fun newArray(size: Int): Array<StylesStringsObNFCStep?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Each read uses !!, so the parcel must hold seven non-null strings in writeToParcel's
         * order. A null throws NullPointerException.
         */
        constructor(parcel: Parcel) : this(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
        )
    }
}
