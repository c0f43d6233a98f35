package com.zenmeto.onboarding.bam2.entity.enums;

/**
 * Kind of trace. Codes run from 30001 to 30004, and the type equals the constant name. Under
 * INFO's rule, an artefact sends its own properties (version, configuration) once per transaction
 * rather than with every trace.
 */
public enum ObBamLevel {
    /** La traza contiene información general (explotación estadística).
     *  Generalmente cada artefacto envía información sobre sí mismo (versión, configuración, etc) en el campo Properties sólo 1 vez por transacción. Esto es así para no escribir en BAM2 una gran cantidad de información útil repetidas veces. */
    INFO(30001, "INFO", "La traza contiene información general (explotación estadística). Generalmente cada artefacto envía información sobre sí mismo (versión, configuración,\u00a0etc) en el campo\u00a0Properties\u00a0sólo 1 vez por transacción. Esto es así para no escribir en BAM2 una gran cantidad de información útil repetidas veces."),
    /** La traza contiene información para conocer la trazabilidad de un proceso.
     *  Se pretende poder hacer un seguimiento del proceso a todos los niveles de componentes (broker, dob, app, sdk) y llegar hasta los eventos más sencillos (botón pulsado, pérdida de conexión, llamada entrante, etc).
     *  Este tipo de trazas sirve para estudiar un proceso concreto en profundidad */
    TRACE(30002, "TRACE", "La traza contiene información para conocer la trazabilidad de un proceso. Se pretende poder hacer un seguimiento del proceso a todos los niveles de componentes (broker,\u00a0dob,\u00a0app,\u00a0sdk) y llegar hasta los eventos más sencillos (botón pulsado, pérdida de conexión, llamada entrante,\u00a0etc). Este tipo de trazas sirve para estudiar un proceso concreto en profundidad"),
    /** La traza contiene un informe de error.
     *  Es importante tipificar todos los errores posibles para poder realizar búsquedas precisas de los tipos de error. */
    ERROR(30003, "ERROR", "La traza contiene un informe de error. Es importante tipificar todos los errores posibles para poder realizar búsquedas precisas de los tipos de error."),
    /** La traza contiene información "custom de debug" */
    DEBUG(30004, "DEBUG", "La traza contiene información \"custom\u00a0de\u00a0debug\"");

    private int code;
    private String type;
    private String description;

    ObBamLevel(final int code,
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
