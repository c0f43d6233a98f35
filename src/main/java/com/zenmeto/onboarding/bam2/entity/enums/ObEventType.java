package com.zenmeto.onboarding.bam2.entity.enums;

/**
 * Origin of an event. Codes 60001 to 60007 are contiguous, then jump to 70052 and 70053. Code
 * ranges or counts must not assume one continuous block.
 */
public enum ObEventType {
    /** Se refiere a eventos no controlados todavía (por estudiar) */
    NO_CATALOGED(60001, "NO_CATALOGADO", "Se refiere a eventos no controlados todavía (por estudiar)"),
    /** Evento de sistemas/comunicaciones producido dentro de la plataforma o SDK front */
    ZENMETO_TECHNIQUE(60002, "TECNICO_ZENMETO", "Evento de sistemas/comunicaciones producido dentro de la plataforma o SDK\u00a0front"),
    /** Evento de sistemas/comunicaciones producido durante la invocación de servicios externos */
    EXTERNAL_TECHNIQUE(60003, "TECNICA_EXTERNA", "Evento de sistemas/comunicaciones producido durante la invocación de servicios externos"),
    /** Evento producido por la acción de un usuario de la aplicación cliente */
    USER(60004, "USUARIO", "Evento producido por la acción de un usuario de la aplicación cliente"),
    /** Evento producido por la acción de un usuario de backoffice */
    OPERATOR(60005, "OPERADOR", "Evento producido por la acción de un usuario de\u00a0backoffice"),
    /** Evento producido por la lógica de procesos de backend de DoB */
    DOB_LOGIC(60006, "LOGICA_DOB", "Evento producido por la lógica de procesos de\u00a0backend\u00a0de\u00a0DoB"),
    /** Evento producido por la lógica de procesos de backend de cliente (broker, otros sistemas de terceros) */
    EXTERNAL_LOGIC(60007, "LOGICA_EXTERNA", "Evento producido por la lógica de procesos de\u00a0backend\u00a0de cliente (broker, otros sistemas de terceros)"),
    /** La imagen enviada no cumple los requisitos de prueba de vida del servicio Antispoofing */
    ANTISPOOFING(70052, "TECNICO_ZENMETO", "La imagen enviada no cumple los requisitos de prueba de vida del servicio Antispoofing"),
    /** El servicio de Antispoofing ha dictaminado que no se cumple el rango de edad valido definido por el cliente */
    ANTISPOOFING_AGE_RANGE(70053, "TECNICO_ZENMETO", "El servicio de Antispoofing ha dictaminado que no se cumple el rango de edad valido definido por el cliente");

    private int code;
    private String type;
    private String description;

    ObEventType(final int code, final String type, final String description) {
        this.code = code;
        this.type = type;
        this.description = description;
    }

    /**
     * Apart from name(), this is the only value that is unique to each constant.
     */
    public int code() {
        return code;
    }

    /**
     * The type is not unique. ZENMETO_TECHNIQUE, ANTISPOOFING and ANTISPOOFING_AGE_RANGE all return
     * "TECNICO_ZENMETO", so a lookup by type cannot tell them apart; use code() or name() instead.
     * The type also differs from the name, as NO_CATALOGED gives "NO_CATALOGADO".
     */
    public String type() {
        return type;
    }

    public String description() {
        return description;
    }
}
