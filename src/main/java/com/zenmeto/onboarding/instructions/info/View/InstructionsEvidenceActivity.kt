/*
 * Shows one instructions screen of the onboarding workflow. onCreate reads the step data from the
 * intent extras, reports START, binds a presenter, loads the animation and fills the texts chosen
 * by step type. For MRZ step types an overlay hides the main button until the user continues or
 * cancels. A button click goes through the presenter back to onClickBtn, which notifies the
 * workflow listener, calls the router, reports END and closes. stepType is lazy and comes from the
 * data object, so it is valid only after onCreate reads the extras.
 */
package com.zenmeto.onboarding.instructions.info.View

import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.zenmeto.R
import com.zenmeto.onboarding.ObBaseActivity
import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.commons.entity.ObStatusChanged
import com.zenmeto.onboarding.commons.entity.ObStatusInfo
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.commons.entity.step.instructions.InstructionsStep
import com.zenmeto.onboarding.commons.router.ObRouter
import com.zenmeto.onboarding.instructions.info.Presenter.InstructionsEvidencePresenter
import com.zenmeto.onboarding.instructions.info.Protocol.InstructionsEvidenceContract
import com.zenmeto.onboarding.resources.styles.ObStyles
import com.zenmeto.textos.OBStrings

class InstructionsEvidenceActivity : ObBaseActivity(), InstructionsEvidenceContract.View {

    lateinit var presenter: InstructionsEvidencePresenter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_instructions_evidence)
        //Obtenemos data del workflow
        instructionStepDataObject = intent.extras?.get(INSTRUCTIONS_STEP_DATA_OBJECT) as InstructionsStep.InstructionStepDataObject

        userId = ObCore.userId
        // This first read of stepType runs its lazy initializer, which needs the field set just
        // above. START is reported only when the resolved type is non-null.
        stepType?.let {
            if (instructionStepDataObject != null) {
                obStatusChanged.onStatusChanged(ObStatusInfo(it, ObStatusInfo.State.START))
            }
        }

        // The activity is passed three times: as the contract view, as the Context and as the
        // concrete activity the presenter calls back on click.
        presenter= InstructionsEvidencePresenter()
        presenter.bindView(this,this,this)

        //Se carga la animación
        loadAnimation()
        //Se carga la data
        loadInitialData()
    }

    protected var instructionStepDataObject: InstructionsStep.InstructionStepDataObject? = null
    /**
     * Taken from ObCore when the activity is constructed. The same listener receives both the
     * START and END reports.
     */
    var obStatusChanged: ObStatusChanged = ObCore.obStatusChanged

    val INSTRUCTIONS_STEP_DATA_OBJECT = "instructions_step_data_object"
    /**
     * Computed once on first read and then cached. A read before instructionStepDataObject is set
     * throws through the !! in initStepType.
     */
    val stepType: ObStep.ObStepType? by lazy {
        initStepType()
    }
    private fun initStepType(): ObStep.ObStepType? {
        val stepStyleValue = instructionStepDataObject!!.stepStyleValue
        return ObStep.ObStepType.getFromValue(stepStyleValue)
    }
    /**
     * Metodo para cargar los datos de inicio (string, imagen, etc)
     */
    private fun loadInitialData() {
        // Each known instructions type picks its own title, HTML description and button label from
        // OBStrings. Any other type, or null, falls back to placeholder texts.
        when (stepType) {
            ObStep.ObStepType.ID_FRONT_INSTRUCTIONS -> {

                findViewById<TextView>(R.id.tv_instructions_title).text = OBStrings.view.info.captureID.title.text
                findViewById<TextView>(R.id.tv_instructions_description).text = Html.fromHtml(OBStrings.view.info.captureID.description.text)
                findViewById<AppCompatButton>(R.id.bt_instructions).text = OBStrings.view.info.captureID.button.text

            }
            ObStep.ObStepType.ID_MRZ_INSTRUCTIONS -> {
                // The overlay opens before the texts are set, so the main button is already hidden
                // when its label is written. Both MRZ types use the mrzID strings for the overlay.
                openDialogMRZ()

                findViewById<TextView>(R.id.tv_instructions_title).text = OBStrings.view.info.mrzID.title.text
                findViewById<TextView>(R.id.tv_instructions_description).text = Html.fromHtml(OBStrings.view.info.mrzID.description.text)
                findViewById<AppCompatButton>(R.id.bt_instructions).text = OBStrings.view.info.mrzID.button.text
            }
            ObStep.ObStepType.PASSPORT_MRZ_INSTRUCTIONS -> {
                openDialogMRZ()

                findViewById<TextView>(R.id.tv_instructions_title).text = OBStrings.view.info.mrzPassport.title.text
                findViewById<TextView>(R.id.tv_instructions_description).text = Html.fromHtml(OBStrings.view.info.mrzPassport.description.text)
                findViewById<AppCompatButton>(R.id.bt_instructions).text = OBStrings.view.info.mrzPassport.button.text

            }
            ObStep.ObStepType.SELFIE_INSTRUCTIONS -> {

                findViewById<TextView>(R.id.tv_instructions_title).text = OBStrings.view.info.selfie.title.text
                findViewById<TextView>(R.id.tv_instructions_description).text = Html.fromHtml(OBStrings.view.info.selfie.description.text)
                findViewById<AppCompatButton>(R.id.bt_instructions).text = OBStrings.view.info.selfie.button.text
            }
            ObStep.ObStepType.VIDEOSELFIE_INSTRUCTIONS -> {

                findViewById<TextView>(R.id.tv_instructions_title).text = OBStrings.view.info.selfieVideo.title.text

                findViewById<TextView>(R.id.tv_instructions_description)
                    .text = Html.fromHtml(OBStrings.view.info.selfieVideo.description.text)

                findViewById<AppCompatButton>(R.id.bt_instructions).text = OBStrings.view.info.selfieVideo.button.text

            }
            ObStep.ObStepType.PASSPORT_INSTRUCTIONS -> {
                findViewById<TextView>(R.id.tv_instructions_title).text = OBStrings.view.info.capturePassport.title.text
                findViewById<TextView>(R.id.tv_instructions_description).text = Html.fromHtml(OBStrings.view.info.capturePassport.description.text)
                findViewById<AppCompatButton>(R.id.bt_instructions).text = OBStrings.view.info.capturePassport.button.text
            }

            ObStep.ObStepType.ID_BACK_INSTRUCTIONS -> {
                findViewById<TextView>(R.id.tv_instructions_title).text = OBStrings.view.info.captureIDReverse.title.text
                findViewById<TextView>(R.id.tv_instructions_description).text = Html.fromHtml(OBStrings.view.info.captureIDReverse.description.text)
                findViewById<AppCompatButton>(R.id.bt_instructions).text = OBStrings.view.info.captureIDReverse.button.text
            }


            else -> {
                findViewById<TextView>(R.id.tv_instructions_title).text = "Define title"
                findViewById<TextView>(R.id.tv_instructions_description).text = "Define description"
                findViewById<AppCompatButton>(R.id.bt_instructions).text = "Define boton"
            }
        }
        // The listener is attached after the when, so every branch, the fallback included, routes
        // clicks through the presenter.
        findViewById<AppCompatButton>(R.id.bt_instructions).setOnClickListener {
            presenter.onClickedButton(stepType)
        }
        // Sends the start-view event. The presenter skips it when stepType is null.
        presenter.starViewBam(stepType)
    }

    /**
     * Metodo para abrir el dialogo de información cuando realiza el analisis MRZ
     */
    private fun openDialogMRZ() {
        // Container of the MRZ overlay. The image, buttons and text below are looked up inside it,
        // not in the whole layout.
        val view = findViewById<View>(R.id.view_info_chip)
        val btnInstruction = findViewById<AppCompatButton>(R.id.bt_instructions)

        btnInstruction.visibility = View.GONE
        view.visibility = View.VISIBLE

        val infoMrz = view.findViewById<ImageView>(R.id.img_info_mrz)// Imagen del nfc
        val btnContinue = view.findViewById<AppCompatButton>(R.id.btn_continue_mrz) //Boton para aceptar la acción (Continuar)
        btnContinue.text=OBStrings.view.info.mrzID.btnContinue.text

        val btnCancel = view.findViewById<AppCompatButton>(R.id.btn_cancel_mrz) //Boton para cancelar la acción
        btnCancel.text=OBStrings.view.info.mrzID.btnCancel.text

        val tvInfo = view.findViewById<AppCompatTextView>(R.id.tv_text_info_mrz) //Texto informativo
        tvInfo.text=OBStrings.view.info.mrzID.titleDialog.text

        // Disk and memory caching are both off, so the animation is loaded fresh each time the
        // overlay opens.
        val requestOptions = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)

        Glide.with(this)
            .load(ObStyles.animation.nfc.id.animation3)
            .apply(requestOptions)
            .into(infoMrz)

        //Se cancela la acción MRZ
        btnCancel.setOnClickListener {
            // Cancel empties the workflow's step list, when one exists, and closes the screen
            // without reporting END or calling the router.
            obCore.workflow?.steps?.clear()
            finish()
        }
        //Se aceptan las acciones MRZ
        btnContinue.setOnClickListener {
            // Continue only swaps visibility back. No event is sent until the main button is
            // clicked.
            btnInstruction.visibility = View.VISIBLE
            view.visibility = View.GONE
        }
    }

    /**
     * Cargamos la animación dada
     */
    private fun loadAnimation() {


        // Same no-cache options as the overlay image.
        val requestOptions = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)

        // The resource comes from the step data, not the step type, so every type shares this
        // image view with its own animation.
        Glide.with(this)
            .load(instructionStepDataObject?.instructionsResourceId)
            .apply(requestOptions)
            .into(findViewById<AppCompatImageView>(R.id.iv_instruction_animation))

    }

    /**
     * Evento click de avance
     */
    fun onClickBtn() {
        //Creamos el router
        val router = ObRouter()
        // Stays null for any type outside the seven listed below, and that null is then passed to
        // both the listener and the router.
        var nextStep: ObStep.ObStepType? = null

        //Segun el tipo de paso se determina el paso a notificar
        when (stepType) {
            // Each branch maps the current type to itself, so nextStep equals stepType for the
            // known types. For example, SELFIE_INSTRUCTIONS notifies SELFIE_INSTRUCTIONS.
            ObStep.ObStepType.ID_FRONT_INSTRUCTIONS -> {
                nextStep=ObStep.ObStepType.ID_FRONT_INSTRUCTIONS
            }
            ObStep.ObStepType.ID_MRZ_INSTRUCTIONS -> {
                nextStep=ObStep.ObStepType.ID_MRZ_INSTRUCTIONS
            }
            ObStep.ObStepType.PASSPORT_MRZ_INSTRUCTIONS -> {
                nextStep=ObStep.ObStepType.PASSPORT_MRZ_INSTRUCTIONS
            }
            ObStep.ObStepType.SELFIE_INSTRUCTIONS -> {
                nextStep=ObStep.ObStepType.SELFIE_INSTRUCTIONS

            }
            ObStep.ObStepType.VIDEOSELFIE_INSTRUCTIONS -> {
                nextStep=ObStep.ObStepType.VIDEOSELFIE_INSTRUCTIONS
            }
            ObStep.ObStepType.PASSPORT_INSTRUCTIONS -> {
                nextStep=ObStep.ObStepType.PASSPORT_INSTRUCTIONS
            }
            ObStep.ObStepType.ID_BACK_INSTRUCTIONS -> {
                nextStep=ObStep.ObStepType.ID_BACK_INSTRUCTIONS
            }
            else -> {

            }
        }
        //Se notifica que el paso finalizó correctamente
        ObCore.workflowListener?.onStepFinish(true, nextStep, null)


        // Called after the listener, with the same success flag and nextStep.
        router.next(null, true, nextStep,null)
        // END is sent only when stepType is non-null, and before finish, matching the START report
        // in onCreate.
        stepType?.let { obStatusChanged.onStatusChanged(ObStatusInfo(it, ObStatusInfo.State.END)) }
        // Closes the screen in every case, whether or not nextStep was resolved.
        finish()
    }

}
