package com.zenmeto.sdk.bam;

/**
 * Evidences named in BAM events; like BAMScreens, each value is the constant's own name.
 */
public enum BamDocumentType {

    ANVERSO("ANVERSO"),
    REVERSO("REVERSO"),
    PASAPORTE("PASAPORTE"),
    SELFIE("SELFIE");

    private final String value;

    BamDocumentType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
