/*
 * Base step for capturing a document image. Execute packs the step type, the two flags as 1 or 0
 * bytes, the evidence code and the optional display strings into a parcelable DocCaptureObject,
 * then starts DocumentIOActivity with it. Subclasses supply the evidence type and strings and then
 * call this execute. The validacion flag makes the first launch of an instance differ from later
 * ones, and DocCaptureResultObject carries a captured bitmap back together with its evidence type.
 */
package com.zenmeto.onboarding.commons.entity.step.doc

import android.content.Intent
import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import com.zenmeto.onboarding.ObBaseActivity
import com.zenmeto.onboarding.ObPreview
import com.zenmeto.onboarding.capturer.view.activities.DocumentIOActivity
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.commons.entity.step.ObStepResult

open class ObDocCaptureStep(var interactWithSaas: Boolean, var evidenceType: EvidenceType, var isUploadAndCheck: Boolean, var stylesStringsDocCaptureStep: StylesStringsDocCaptureStep?) : ObStep() {
    /**
     * False only until the first execute; after that it stays true for this instance.
     */
    private var validacion = false

    enum class EvidenceType constructor(val value: Int) {
        DOCUMENT_FRONT(500),
        DOCUMENT_BACK(600),
        PASSPORT(800),
        CERTIFICATE(850);

        companion object {
            /**
             * Throws NoSuchElementException for a code with no constant; for example, 600 gives
             * DOCUMENT_BACK.
             */
            fun EvidenceTypeFromInt(value: Int): EvidenceType {
                return EvidenceType.values().first { it.value == value }
            }
        }
    }

    override fun execute(baseActivity: ObBaseActivity?) {
        val docCaptureObject = DocCaptureObject(obStepType.value, if (interactWithSaas) 1 else 0, if (isUploadAndCheck) 1 else 0, evidenceType.value, stylesStringsDocCaptureStep)
        // On the first run the global preview flag is set and the intent carries
        // is_preview_document false; on every later run the extra is true and the global flag is
        // left as it is.
        if (!validacion) {
            ObPreview.previewDocument = true
        }
        val intent = Intent(baseActivity?.baseContext, DocumentIOActivity::class.java)
        intent.putExtra("doc_capture_object", docCaptureObject)
        intent.putExtra("is_preview_document", validacion)
        validacion = true
        baseActivity?.startActivity(intent)
    }

    class DocCaptureResultObject(val image: Bitmap?, var evidenceType: EvidenceType, resultCode: Int?) : ObStepResult(resultCode) {

        /**
         * For results that have no code; resultCode stays null.
         */
        constructor(image: Bitmap?, evidenceType: EvidenceType) : this(image, evidenceType, null)
    }

    class DocCaptureObject(val stepTypeValue: Int, val interactWithSaas: Byte, val isUploadAndCheck: Byte, val evidenceType: Int, val stylesStringsDocCaptureStep: StylesStringsDocCaptureStep?) : Parcelable {

        /**
         * Reads the fields in the same order that writeToParcel writes them (int, byte, byte, int,
         * parcelable); changing one side without the other corrupts the object.
         */
        constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readByte(),
            parcel.readByte(),
            parcel.readInt(),
            parcel.readParcelable(StylesStringsDocCaptureStep::class.java.classLoader)
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(stepTypeValue)
            parcel.writeByte(interactWithSaas)
            parcel.writeByte(isUploadAndCheck)
            parcel.writeInt(evidenceType)
            parcel.writeParcelable(stylesStringsDocCaptureStep, 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<DocCaptureObject> {
            override fun createFromParcel(parcel: Parcel): DocCaptureObject {
                return DocCaptureObject(parcel)
            }

            override fun newArray(size: Int): Array<DocCaptureObject?> {
                return arrayOfNulls(size)
            }
        }
    }

    class StylesStringsDocCaptureStep(val title: String?, val guideText: String?, val holdDocumentInsideGuide: String?) : Parcelable {

        /**
         * Reads the three strings in the order that writeToParcel writes them; null strings come
         * back as null.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString()
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(title)
            parcel.writeString(guideText)
            parcel.writeString(holdDocumentInsideGuide)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<StylesStringsDocCaptureStep> {
            override fun createFromParcel(parcel: Parcel): StylesStringsDocCaptureStep {
                return StylesStringsDocCaptureStep(parcel)
            }

            override fun newArray(size: Int): Array<StylesStringsDocCaptureStep?> {
                return arrayOfNulls(size)
            }
        }
    }
}
