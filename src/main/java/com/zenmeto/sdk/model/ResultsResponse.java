/*
 * Holds a result code, a description and a parsed ResultadoOnboardingResponseJson. It is built
 * either directly or from JSON text by fromJson.
 */
package com.zenmeto.sdk.model;

import com.zenmeto.dobbackend.library.entities.ResultadoOnboardingResponseJson;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultsResponse {
    private int code;
    private String description;
    private ResultadoOnboardingResponseJson response;

    public ResultsResponse() {}

    public ResultsResponse(int code, String description, ResultadoOnboardingResponseJson response) {
        this.code = code;
        this.description = description;
        this.response = response;
    }

    /**
     * Parses text such as {"code":0,"description":"OK","response":{...}}. All three keys are
     * required: org.json's getInt, getString and getJSONObject throw JSONException on a missing or
     * mistyped key, and that exception reaches the caller with no partial object returned. The
     * nested object is parsed by the library's Companion.fromJson.
     */
    public static ResultsResponse fromJson(String strJson) throws JSONException {
        ResultsResponse resultsResponse = new ResultsResponse();
        JSONObject json = new JSONObject(strJson);
        resultsResponse.setCode(json.getInt("code"));
        resultsResponse.setDescription(json.getString("description"));
        resultsResponse.setResponse(ResultadoOnboardingResponseJson.Companion.fromJson(json.getJSONObject("response")));
        return resultsResponse;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public ResultadoOnboardingResponseJson getResponse() {
        return response;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setResponse(ResultadoOnboardingResponseJson response) {
        this.response = response;
    }
}
