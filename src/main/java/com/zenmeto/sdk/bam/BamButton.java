/*
 * Each constant wraps one ObBamButton constant, and value() reports that constant's type() string
 * rather than this enum's own name.
 */
package com.zenmeto.sdk.bam;

import com.zenmeto.onboarding.bam2.entity.enums.ObBamButton;

/**
 * Buttons named in BAM button events; value() is the label of the same button in the new SDK's
 * ObBamButton, so both SDKs report a button alike.
 */
public enum BamButton {

    BOTON_INICIAR_PROCESO(ObBamButton.START_PROCESS_BUTTON),
    BOTON_ATRAS(ObBamButton.BACK_BUTTON),
    BOTON_ATRAS_DIALOG_OK(ObBamButton.BACK_BUTTON_DIALOGUE_OK),
    BOTON_ATRAS_DIALOG_CANCEL(ObBamButton.BACK_BUTTON_DIALOGUE_CANCEL),
    BOTON_SELECCIONAR_INTRODUCCION_MANUAL(ObBamButton.SELECT_BUTTON_MANUAL_INTRODUCTION),
    BOTON_SELECCIONAR_CAPTURA_DOCUMENTOS(ObBamButton.SELECT_DOCUMENTS_CAPTURE_BUTTON),
    BOTON_SELECCIONAR_CAPTURA_PASAPORTE(ObBamButton.SELECT_PASSPORT_CAPTURE_BUTTON),
    BOTON_FINALIZAR_PROCESO(ObBamButton.END_PROCESS_BUTTON),
    BOTON_REINTENTAR_NEW_DEVICE(ObBamButton.RETRY_NEW_DEVICE_BUTTON),
    BOTON_REINTENTAR_ERROR(ObBamButton.RETRY_ERROR_BUTTON),
    BOTON_IR_INICIO_ERROR(ObBamButton.GO_INIT_ERROR_BUTTON),
    BOTON_ABRIR_AYUDA(ObBamButton.OPEN_HELP_BUTTON),
    BOTON_CERRAR_AYUDA(ObBamButton.CLOSE_HELP_BUTTON),
    BOTON_CAPTURAR_FOTO(ObBamButton.PHOTO_CAPTURE_BUTTON),
    BOTON_CERRAR_INSTRUCCIONES_CAPTURA_MANUAL(ObBamButton.INSTRUCTIONS_MANUAL_CAPTURE_CLOSE_BUTTON);

    /**
     * Set once for each constant by the constructor, and read by value() on every call.
     */
    private final ObBamButton button;

    BamButton(ObBamButton button) {
        this.button = button;
    }

    /**
     * For example, BOTON_ATRAS returns ObBamButton.BACK_BUTTON.type().
     */
    public String value() {
        return button.type();
    }
}
