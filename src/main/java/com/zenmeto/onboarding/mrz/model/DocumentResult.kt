package com.zenmeto.onboarding.mrz.model

/** What the parser found in a frame's text: the document type and its MRZ lines (null for OTHER). */
class DocumentResult(val documentType: DocumentType, val mrzLines: Array<String?>?) {

    enum class DocumentType {
        PASSPORT, ID_CARD, OTHER
    }
}
