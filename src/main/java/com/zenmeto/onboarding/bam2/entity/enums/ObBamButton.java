package com.zenmeto.onboarding.bam2.entity.enums;

/**
 * Each constant carries a numeric code, an upper-case type label and a description. Codes run from
 * 80001 to 80029 in declaration order with no gaps, so the next free code is 80030.
 */
public enum ObBamButton {
    /** Pagina de instrucciones iniciales. Botón de inicio. */
    START_PROCESS_BUTTON(80001, "BOTON INICIAR PROCESO", "Página de instrucciones iniciales. Botón de inicio."),
    /** Botón de atrás tanto del dispositivo como del Toolbar/NavigationBar */
    BACK_BUTTON(80002, "BOTON ATRAS", "Botón de atrás tanto del dispositivo como del Toolbar/NavigationBar"),
    /** Botón OK de diálogo de confirmación de cancelación de proceso */
    BACK_BUTTON_DIALOGUE_OK(80003, "BOTON ATRAS DIALOGO OK", "Botón OK de diálogo de confirmación de cancelación de proceso"),
    /** Botón cancelar de diálogo de confirmación de cancelación de proceso */
    BACK_BUTTON_DIALOGUE_CANCEL(80004, "BOTON ATRAS DIALOGO CANCELAR", "Botón cancelar de diálogo de confirmación de cancelación de proceso"),
    /** Botón seleccionar introducción manual */
    SELECT_BUTTON_MANUAL_INTRODUCTION(80005, "BOTON SELECCIONAR INTRODUCCION MANUAL", "Botón seleccionar introducción manual"),
    /** Botón seleccionar captura de documentos */
    SELECT_DOCUMENTS_CAPTURE_BUTTON(80006, "BOTON SELECCIONAR CAPTURA DOCUMENTOS", "Botón seleccionar captura de documentos"),
    /** Botón seleccionar captura pasaporte */
    SELECT_PASSPORT_CAPTURE_BUTTON(80007, "BOTON SELECCIONAR CAPTURA PASAPORTE", "Botón seleccionar captura pasaporte"),
    /** Página de instrucciones finales. Botón final. */
    END_PROCESS_BUTTON(80008, "BOTON FINALIZAR PROCESO", "Página de instrucciones finales. Botón final."),
    /** Botón de reintentar new_device en la pantalla inicial. */
    RETRY_NEW_DEVICE_BUTTON(80009, "BOTON REINTENTAR NEW DEVICE", "Botón de reintentar new_device en la pantalla inicial"),
    /** Botón reintentar de la pantalla de error */
    RETRY_ERROR_BUTTON(80010, "BOTON REINTENTAR ERROR", "Botón reintentar de la pantalla de error"),
    /** Botón volver de la pantalla de error */
    GO_INIT_ERROR_BUTTON(80011, "BOTON VOLVER INICIO ERROR", "Botón volver de la pantalla de error"),
    /** Botón continuar de instrucciones anverso */
    INSTRUCTION_FRONT_CONTINUE_BUTTON(80012, "BOTON INSTRUCCIONES ANVERSO CONTINUAR", "Botón continuar de instrucciones anverso"),
    /** Botón continuar de instrucciones MRZ ID */
    INSTRUCTION_MRZ_ID_CONTINUE_BUTTON(80013, "BOTON INSTRUCCIONES MRZ ID CONTINUAR", "Botón continuar de instrucciones MRZ ID"),
    /** Botón continuar de instrucciones MRZ Pasaporte */
    INSTRUCTION_MRZ_PASSPORT_CONTINUE_BUTTON(80014, "BOTON INSTRUCCIONES MRZ PASAPORTE CONTINUAR", "Botón continuar de instrucciones MRZ Pasaporte"),
    /** Botón de continuar de instrucciones de selfie */
    INSTRUCTION_FACIAL_CONTINUE_BUTTON(80015, "BOTON INSTRUCCIONES FACIAL CONTINUAR", "Botón de continuar de instrucciones de selfie"),
    /** Botón de continuar de instrucciones de vídeo */
    INSTRUCTION_VIDEO_CONTINUE_BUTTON(80016, "BOTON INSTRUCCIONES VIDEO CONTINUAR", "Botón de continuar de instrucciones de vídeo"),
    /** Botón de abrir ayuda del Secondary Bar (Componente gris que aparece en la captura de documentos, captura de pasaporte, selfie,...) */
    OPEN_HELP_BUTTON(80017, "BOTON ABRIR AYUDA", "Botón de abrir ayuda del Secondary Bar (Componente gris que aparece en la captura de documentos, captura de pasaporte, selfie,...)"),
    /** Botón de cerrar ayuda que aparece en el diálogo de ayuda */
    CLOSE_HELP_BUTTON(80018, "BOTON CERRAR AYUDA", "Botón de cerrar ayuda que aparece en el diálogo de ayuda"),
    /** Botón de capturar foto en la captura manual */
    PHOTO_CAPTURE_BUTTON(80019, "BOTON CAPTURAR FOTO", "Botón de capturar foto en la captura manual"),
    /** Botón de aceptar NFC cuando se pide al usuario que mantenga el documento quieto si ha habido un error temprano en la lectura */
    NFC_ACCEPT_BUTTON(80020, "BOTON ACEPTAR NFC", "Botón de aceptar NFC cuando se pide al usuario que mantenga el documento quieto si ha habido un error temprano en la lectura"),
    /** Botón de cerrar las instrucciones de captura manual */
    INSTRUCTIONS_MANUAL_CAPTURE_CLOSE_BUTTON(80021, "BOTON CERRAR INSTRUCCIONES CAPTURA MANUAL", "Botón de cerrar las instrucciones de captura manual"),
    /** Botón de ir a ajustes de NFC para activar */
    NFC_ADJUSTMENT_BUTTON(80022, "BOTON AJUSTES NFC", "Botón de ir a ajustes de NFC para activar"),
    /** Botón de adjuntar evidencias del formulario */
    ATTACH_EVIDENCE_BUTTON(80023, "BOTON ADJUNTAR EVIDENCIAS", "Botón de adjuntar evidencias del formulario"),
    /** Botón de continuar en la captura de datos manuales */
    MANUAL_CONTINUE_BUTTON(80024, "BOTON MANUAL CONTINUAR", "Botón de continuar en la captura de datos manuales"),
    /** Botón de aceptar permisos de cámara */
    ACCEPT_CAMERA_PERMISSION_BUTTON(80025, "BOTON ACEPTAR PERMISOS CAMARA", "Botón de aceptar permisos de cámara"),
    /** Botón de rechazar permisos de cámara */
    REJECT_CAMERA_PERMISSION_BUTTON(80026, "BOTON RECHAZAR PERMISOS CAMARA", "Botón de rechazar permisos de cámara"),
    /** Botón de aceptar permisos de audio */
    ACCEPT_AUDIO_PERMISSION_BUTTON(80027, "BOTON ACEPTAR PERMISOS AUDIO", "Botón de aceptar permisos de audio"),
    /** Botón de rechazar permisos de audio */
    REJECT_AUDIO_PERMISSION_BUTTON(80028, "BOTON RECHAZAR PERMISOS AUDIO", "Botón de rechazar permisos de\u00a0audio"),
    /** Botón de aceptar diálogo de NFC no disponible */
    NFC_NOT_AVAILABLE_BUTTON(80029, "BOTON NFC NO DISPONIBLE", "Botón de aceptar diálogo de NFC no disponible");

    /**
     * These are assigned only in the constructor and never changed in this enum, so each
     * constant's values stay fixed for the life of the program.
     */
    private int code;
    private String type;
    private String description;

    ObBamButton(final int code,
                final String type,
                final String description) {
        this.code = code;
        this.type = type;
        this.description = description;
    }

    /**
     * The code is unique among buttons. Unlike ordinal(), it does not change when constants are
     * reordered or inserted.
     */
    public int code() {
        return code;
    }

    /**
     * The type is a Spanish upper-case label, distinct from name(). For example,
     * START_PROCESS_BUTTON gives "BOTON INICIAR PROCESO", not "START_PROCESS_BUTTON".
     */
    public String type() {
        return type;
    }

    public String description() {
        return description;
    }
}
