/*
 * Runs OCR on camera frames on a background thread and reports passport or ID card data parsed
 * from the recognised text. processImage puts a frame and its crop and rotation settings into a
 * one-slot buffer. The worker thread started in init polls that buffer every 10 ms, rotates and
 * crops the frame, and sends it to ML Kit text recognition, then passes the text to
 * DniPassportParser. Only PASSPORT or ID_CARD results reach listener.onProcess, and recognition
 * failures go to onErrorProcess. stopProcess ends the loop and blocks further results.
 */
package com.zenmeto.pruebaocr.interactors

import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.zenmeto.onboarding.mrz.interactors.ProcessImageInteractor
import com.zenmeto.onboarding.mrz.model.DocumentResult
import com.zenmeto.onboarding.mrz.utils.DniPassportParser

class ProcessImageInteractorImp(val listener: ProcessImageInteractor.ProcessImageListener): ProcessImageInteractor, Runnable{

    private var originalBitmaps = ArrayList<Bitmap>()

    var working = false
    /**
     * Volatile so the worker thread sees the write made by stopProcess from another thread.
     */
    @Volatile
    var passportOrDniDetected = false
    /**
     * Frames that arrive while the buffer already holds this many are dropped rather than queued.
     */
    val MAX_BITMAPS = 1
    val textRecognition: TextRecognizer = TextRecognition.getClient()

    var rotation = 0f
    var cropX = 0
    var cropY = 0
    var cropWidth = 0
    var cropHeight = 0
    var imageWidth = 0
    var imageHeight = 0

    init {
        originalBitmaps = ArrayList()
        Thread(this).start()
    }

    override fun processImage(originalImage: Bitmap,
                              imageWidth: Int,
                              imageHeight: Int,
                              cropX: Int,
                              cropY: Int,
                              cropWidth: Int,
                              cropHeight: Int,
                              rotation: Float) {
        // The crop and rotation fields are overwritten with each accepted frame and are read later
        // by bitmapCrop on the worker thread.
        if (originalBitmaps.size < MAX_BITMAPS) synchronized(this) {
            originalBitmaps.add(originalImage)
            this.imageWidth = imageWidth
            this.imageHeight = imageHeight
            this.cropWidth = cropWidth
            this.cropHeight = cropHeight
            this.cropX = cropX
            this.cropY = cropY
            this.rotation = rotation
        }
    }

    override fun stopProcess() {
        passportOrDniDetected = true
    }

    override fun run() {
        while (!passportOrDniDetected) {
            if (originalBitmaps.size > 0) synchronized(this) {
                working = true
                val originalBitmap = originalBitmaps[0]

                if(originalBitmap != null) {
                    // Rotation 0 is passed because bitmapCrop has already rotated the pixels.
                    val image = InputImage.fromBitmap(bitmapCrop(originalBitmap), 0)

                    // Recognition is asynchronous, so the frame is removed right after the request
                    // is issued, and later frames can be submitted before this result arrives.
                    textRecognition.process(image)
                            .addOnSuccessListener { visionText ->
                                val resultText = visionText.text
                                parserPassport(resultText)
                            }
                            .addOnFailureListener { error ->
                                listener.onErrorProcess(error.toString())
                            }
                }
                originalBitmaps.removeAt(0)
            }
            Thread.sleep(10)
        }
    }

    private fun bitmapCrop(original: Bitmap): Bitmap {
        var cropX = cropX
        var cropY = cropY
        val matrix = Matrix()
        // Rotation happens before cropping, so the crop coordinates apply to the rotated frame.
        // For example, a 640x480 frame rotated by 90 becomes 480x640, so a crop at x=100 that is
        // 400 wide needs 500 ≤ 480, fails the check and is skipped.
        matrix.postRotate(rotation)
        val scaledBitmap = Bitmap.createBitmap(original, 0, 0, original.width, original.height, matrix, true)
        var bitmap = scaledBitmap
        // The crop is applied only when it fits; otherwise the whole rotated frame is
        // used.
        if(cropY + cropHeight <= bitmap.height && cropX + cropWidth <= bitmap.width){
            bitmap = Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight)
        }
        return bitmap
    }
    private fun parserPassport(result: String){
        // The flag is checked again because recognition callbacks can arrive after stopProcess has
        // been called.
        if (result.isNotEmpty() && !passportOrDniDetected){
            Log.i("scanning",result)
            val documentResult = DniPassportParser.parser(result)
            Log.i("result preview: ", result)
            if (documentResult.documentType == DocumentResult.DocumentType.PASSPORT || documentResult.documentType == DocumentResult.DocumentType.ID_CARD){
                listener.onProcess(documentResult)
            }
        }
    }
}
