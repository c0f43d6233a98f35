/*
 * Fixed catalogue of screens whose start and finish BAM2 reports. Both calls send the constant's
 * code, type and description, and they differ only in the action, SCREEN_START or SCREEN_FINISH.
 */
package com.zenmeto.onboarding.bam2.entity.enums;

/**
 * Screens whose start and finish are reported to BAM; each carries a numeric code, a type label
 * and a description.
 */
public enum ObScreen {
    /**
     * Codes run from 90001 to 90019 in declaration order, one per screen, and each is used once.
     */
    INITIAL_INSTRUCTIONS(90001, "INSTRUCCIONES INICIALES", "Pantalla de instrucciones iniciales"),
    FINAL_INSTRUCTIONS(90002, "INSTRUCCIONES FINALES", "Pantalla de instrucciones finales"),
    FRONT_INSTRUCTIONS(90003, "INSTRUCCIONES ANVERSO", "Pantalla de instrucciones de captura del anverso"),
    BACK_INSTRUCTIONS(90004, "INSTRUCCIONES REVERSO", "Pantalla de instrucciones de captura del reverso"),
    PASSPORT_INSTRUCTIONS(90005, "INSTRUCCIONES PASAPORTE", "Pantalla de instrucciones de captura del pasaporte"),
    FACE_INSTRUCTIONS(90006, "INSTRUCCIONES FACIAL", "Pantalla de instrucciones de selfie"),
    VIDEO_INSTRUCTIONS(90007, "INSTRUCCIONES VIDEO", "Pantalla de instrucciones de vídeo selfie"),
    MRZ_ID_INSTRUCTIONS(90008, "INSTRUCCIONES MRZ ID", "Pantalla de instrucciones de lectura MRZ del documento"),
    MRZ_PASSPORT_INSTRUCTIONS(90009, "INSTRUCCIONES MRZ PASAPORTE", "Pantalla de instrucciones de lectura MRZ del pasaporte"),
    OBVERSE_CAPTURE(90010, "CAPTURA ANVERSO", "Pantalla de captura del anverso"),
    REVERSE_CAPTURE(90011, "CAPTURA REVERSO", "Pantalla de captura del reverso"),
    PASSPORT_CAPTURE(90012, "CAPTURA PASAPORTE", "Pantalla de captura del pasaporte"),
    CERTIFICATE_CAPTURE(90013, "CAPTURA CERTIFICADO", "Pantalla de captura del certificado"),
    MRZ_ID_CAPTURE(90014, "CAPTURA MRZ ID", "Pantalla de lectura MRZ del documento"),
    MRZ_PASSPORT_CAPTURE(90015, "CAPTURA MRZ PASAPORTE", "Pantalla de lectura MRZ del pasaporte"),
    NFC_INSTRUCTIONS(90016, "INSTRUCCIONES NFC", "Pantalla de instrucciones de lectura NFC"),
    NFC(90017, "LECTURA NFC", "Pantalla de lectura del chip NFC"),
    FACE_CAPTURE(90018, "CAPTURA FACIAL", "Pantalla de captura de selfie"),
    /**
     * The last constant ends with a semicolon, which Java needs before the fields and methods that
     * follow.
     */
    VIDEO_CAPTURE(90019, "CAPTURA VIDEO", "Pantalla de vídeo selfie");

    /**
     * Set once by the constructor and read only through the accessors below; there is no setter,
     * so each constant's values stay fixed.
     */
    private int code;
    private String type;
    private String description;

    ObScreen(final int code,
                   final String type,
                   final String description) {
        this.code = code;
        this.type = type;
        this.description = description;
    }

    /**
     * Posted as the code field; a screen's start and finish carry the same code and differ only in
     * action.
     */
    public int code() {
        return code;
    }

    /**
     * Posted as the type field of both screen events.
     */
    public String type() {
        return type;
    }

    /**
     * Posted as the description field; unlike ObEvents, no call lets this text be replaced.
     */
    public String description() {
        return description;
    }
}
