/*
 * Fixed catalogue of events that BAM2.addEvent reports; each constant's code, type and description
 * become the posted event's code, type and default description.
 */
package com.zenmeto.onboarding.bam2.entity.enums;

/**
 * Events a screen reports to BAM; each carries a numeric code, a type label and a description.
 */
public enum ObEvents {
    /**
     * Codes run from 70001 to 70009 in declaration order, and each is used once.
     */
    BUTTON_CLICK(70001, "PULSACION BOTON", "El usuario ha pulsado un botón"),
    TIMEOUT(70002, "TIEMPO AGOTADO", "Se ha agotado el tiempo del paso"),
    REJECT_PERMISSIONS(70003, "PERMISOS RECHAZADOS", "El usuario ha rechazado los permisos"),
    INVALID_HARDWARE(70004, "HARDWARE NO VALIDO", "El dispositivo no cumple los requisitos de hardware"),
    TECHNICAL_REQUIREMENTS_EXCEEDED(70005, "REQUISITOS TECNICOS SUPERADOS", "Se han superado los requisitos técnicos del paso"),
    NFC_NOT_FOUND(70006, "NFC NO ENCONTRADO", "El dispositivo no dispone de NFC"),
    FLOW_INTERRUPTION(70007, "INTERRUPCION FLUJO", "Se ha interrumpido el flujo"),
    ANTISPOOFING_LIFE_TEST_FAIL(70008, "PRUEBA DE VIDA FALLIDA", "La imagen no supera la prueba de vida"),
    ANTISPOOFING_AGE_TEST_FAIL(70009, "PRUEBA DE EDAD FALLIDA", "La imagen no supera la prueba de rango de edad");

    /**
     * Set once by the constructor and read only through the accessors below.
     */
    private int code;
    private String type;
    private String description;

    ObEvents(final int code,
             final String type,
             final String description) {
        this.code = code;
        this.type = type;
        this.description = description;
    }

    /**
     * Posted as the code field of the event body.
     */
    public int code() {
        return code;
    }

    public String type() {
        return type;
    }

    /**
     * Used as the description unless an addEvent overload supplies its own text; a null text falls
     * back to this one.
     */
    public String description() {
        return description;
    }
}
