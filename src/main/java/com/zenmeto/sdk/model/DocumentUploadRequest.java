package com.zenmeto.sdk.model;

import com.zenmeto.dobbackend.library.entities.UploadDataRequest;

import java.util.ArrayList;

/**
 * Body of an evidence upload; the same request the new SDK's backend client sends (UploadDataRequest).
 */
public class DocumentUploadRequest {

    private final UploadDataRequest request;

    public DocumentUploadRequest(String type, String base64) {
        request = new UploadDataRequest(type, base64);
    }

    public DocumentUploadRequest(String type, String base64, String source, ArrayList<String> identifiers) {
        request = new UploadDataRequest(type, base64, source, identifiers);
    }

    public String build() {
        return request.getJson();
    }
}
