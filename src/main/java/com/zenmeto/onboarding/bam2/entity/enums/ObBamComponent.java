package com.zenmeto.onboarding.bam2.entity.enums;

/**
 * Catalogue of trace sources. Codes run from 20001 to 20008 with no gaps, and the type always
 * equals the constant name. For example, EXTERNAL_SYSTEM gives "EXTERNAL_SYSTEM".
 */
public enum ObBamComponent {
    /** Información relativa a un dispositivo */
    DEVICE(20001, "DEVICE", "Información relativa a un dispositivo"),
    /** Información relativa a un componente software front */
    SDK(20002, "SDK", "Información relativa a un componente software\u00a0front"),
    /** Información relativa a un componente software API DoB */
    DOB(20003, "DOB", "Información relativa a un componente software API\u00a0DoB"),
    /** Información relativa a un componente software front APP */
    APP(20004, "APP", "Información relativa a un componente software\u00a0front\u00a0APP"),
    /** Información relativa a un componente software API broker */
    BROKER(20005, "BROKER", "Información relativa a un componente software API\u00a0broker"),
    /** Información relativa a un usuario */
    USER(20006, "USER", "Información relativa a un usuario"),
    /** Información relativa a una acción de operador */
    OPERATOR(20007, "OPERATOR", "Información relativa a una acción de operador"),
    /** Información relativa a un componente software de un sistema externo. */
    EXTERNAL_SYSTEM(20008, "EXTERNAL_SYSTEM", "Información relativa a un componente software de un sistema externo");

    private int code;
    private String type;
    private String description;

    ObBamComponent(final int code,
                   final String type,
                   final String description) {
        this.code = code;
        this.type = type;
        this.description = description;
    }

    public int code() {
        return code;
    }

    public String type() {
        return type;
    }

    public String description() {
        return description;
    }
}
