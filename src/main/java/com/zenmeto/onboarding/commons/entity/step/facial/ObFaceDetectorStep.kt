/*
 * Launches one of three face-capture activities chosen by TypeFaceDetector: SelfieActivity,
 * VideoSelfieActivity or SessionActivity. The init block picks the start-up row item from the same
 * type. Execute builds a FacialDataObject from obStepType's value, the SaaS flag and optional
 * strings, then sends it as a Parcelable extra. FacialDataObject and its nested
 * StylesStringsDataFaceDetector cross the Intent by writing fields to a Parcel and reading them
 * back in the same order. ObFaceDetectorResult wraps a captured Bitmap as a step result.
 */
package com.zenmeto.onboarding.commons.entity.step.facial

import android.content.Intent
import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import com.zenmeto.R
import com.zenmeto.onboarding.ObBaseActivity
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.commons.entity.step.ObStepResult
import com.zenmeto.onboarding.facial.view.SelfieActivity
import com.zenmeto.onboarding.facial.view.SessionActivity
import com.zenmeto.onboarding.facial.view.VideoSelfieActivity
import com.zenmeto.onboarding.instructions.StartUpHolder
import com.zenmeto.textos.OBStrings

open class ObFaceDetectorStep(
    var interactWithSaas: Boolean,
    var typeFaceDetector: TypeFaceDetector,
    var stylesStringsData: FacialDataObject.StylesStringsDataFaceDetector?,
    override var obStepType: ObStep.ObStepType
) : ObStep() {
    lateinit var facialDataObject: FacialDataObject
    /**
     * Per-instance flag, false until the first SELFIE execute and never reset, so every later run
     * of this same step object sends true.
     */
    private var validacion:Boolean = false

    /**
     * All three TypeFaceDetector values are covered, so rowItem is always set; SELFIE and
     * SELFIE_VIDEO share the selfie title but differ in step type.
     */
    init {
        if (typeFaceDetector === TypeFaceDetector.SELFIE) {
            this.rowItem = StartUpHolder.RowItem(ObStep.ObStepType.SELFIE,R.drawable.ic_user, OBStrings.view.selfie.title.text)
        }
        else if(typeFaceDetector === TypeFaceDetector.VIDEO_SELFIE){
            this.rowItem = StartUpHolder.RowItem(ObStep.ObStepType.VIDEO_SELFIE, R.drawable.ic_user, OBStrings.steps.selfieVideo.text)
        }else if (typeFaceDetector === TypeFaceDetector.SELFIE_VIDEO) {
            this.rowItem =  StartUpHolder.RowItem(ObStep.ObStepType.SELFIE_VIDEO, R.drawable.ic_user, OBStrings.view.selfie.title.text)
        }
    }

    override fun execute(baseActivity: ObBaseActivity?) {
        // Rebuilt on each run. The flag byte is 1 when this step's interactWithSaas is true and 0
        // otherwise. Reading facialDataObject before the first execute throws.
        facialDataObject = FacialDataObject(this.obStepType.value, if(interactWithSaas) 1.toByte() else 0.toByte(),stylesStringsData)

        // Each branch starts a different activity but passes the same data object under the same
        // "facial_data_object" key.
        if (typeFaceDetector === TypeFaceDetector.SELFIE) {
            val intent = Intent(baseActivity?.baseContext, SelfieActivity::class.java)
            intent.putExtra("facial_data_object", facialDataObject)
            // Only the first selfie launch is not a preview
            intent.putExtra("is_preview_selfie", validacion)
            // The extra was already written with the old value, so the first run sends false and
            // the second and later runs send true.
            validacion=true
            baseActivity?.startActivity(intent)

        } else if (typeFaceDetector === TypeFaceDetector.VIDEO_SELFIE) {
            val intent = Intent(baseActivity?.baseContext, VideoSelfieActivity::class.java)
            intent.putExtra("facial_data_object", facialDataObject)
            baseActivity?.startActivity(intent)
        }
        else if (typeFaceDetector === TypeFaceDetector.SELFIE_VIDEO) {
            val intent = Intent(baseActivity?.baseContext, SessionActivity::class.java)
            intent.putExtra("facial_data_object", facialDataObject)
            baseActivity?.startActivity(intent)
        }
    }

    enum class TypeFaceDetector {
        SELFIE,
        VIDEO_SELFIE,
        SELFIE_VIDEO
    }

    /**
     * Parcelable bundle handed to the face activities: the step type's int value, the SaaS flag as
     * a byte (1 or 0), and optional UI strings.
     */
    class FacialDataObject(
        val stepTypeValue: Int,
        val interactWithSaas: Byte,
        val stylesStringsData: StylesStringsDataFaceDetector?
    ) : Parcelable {

        /**
         * Reads fields in exactly the order writeToParcel writes them: int, byte, then the nested
         * parcelable; changing one side without the other shifts every later read.
         */
        constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readByte(),
            parcel.readParcelable(StylesStringsDataFaceDetector::class.java.classLoader)
        ) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(stepTypeValue)
            parcel.writeByte(interactWithSaas)
            parcel.writeParcelable(stylesStringsData, 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Named CREATOR so Android finds the static CREATOR field it needs to rebuild instances
         * from a Parcel.
         */
        companion object CREATOR : Parcelable.Creator<FacialDataObject> {
            override fun createFromParcel(parcel: Parcel): FacialDataObject {
                return FacialDataObject(parcel)
            }

            override fun newArray(size: Int): Array<FacialDataObject?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Eleven nullable texts for the face screens; title is the only mutable one.
         */
        class StylesStringsDataFaceDetector(
            var title: String?,
            val bottomBarItemText: String?,
            val onlyOneFaceText: String?,
            val comeCloserText: String?,
            val getAwayText: String?,
            val waitingFaceText: String?,
            val faceOkText: String?,
            val lookFowardText: String?,
            val liftDeviceText: String?,
            val takeDownDeviceText: String?,
            val lowBPSAlert: String?
        ) : Parcelable {
            /**
             * Eleven readString calls matching the eleven writes below in order; readString yields
             * null for a string written as null.
             */
            constructor(parcel: Parcel) : this(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            ) {
            }

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeString(title)
                parcel.writeString(bottomBarItemText)
                parcel.writeString(onlyOneFaceText)
                parcel.writeString(comeCloserText)
                parcel.writeString(getAwayText)
                parcel.writeString(waitingFaceText)
                parcel.writeString(faceOkText)
                parcel.writeString(lookFowardText)
                parcel.writeString(liftDeviceText)
                parcel.writeString(takeDownDeviceText)
                parcel.writeString(lowBPSAlert)
            }

            override fun describeContents(): Int {
                return 0
            }

            companion object CREATOR : Parcelable.Creator<StylesStringsDataFaceDetector> {
                override fun createFromParcel(parcel: Parcel): StylesStringsDataFaceDetector {
                    return StylesStringsDataFaceDetector(parcel)
                }

                override fun newArray(size: Int): Array<StylesStringsDataFaceDetector?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Result holding the captured bitmap; the one-argument constructor passes a null result code
     * to ObStepResult.
     */
    class ObFaceDetectorResult(resultCode: Int?, val bmpImage:Bitmap) : ObStepResult(resultCode) {
        constructor(bmpImage:Bitmap):this(null,bmpImage)
    }

    companion object {
        val TAG = "ObFaceDetectorStep"

    }
}
