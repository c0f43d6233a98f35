/*
 * Mutable request holding a user id, six workflow feature flags, application and document ids,
 * personal and contact details, priority, retry and time limits, and a client id. It is filled by
 * the full constructor or by setters. getJson() writes every field into a new JSON object under
 * the public key constants and returns its text. No value is validated or copied; each goes out as
 * given.
 */
package com.zenmeto.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

public class NewTransactionRequest {

    /**
     * Log tag for the JSONException that getJson() logs.
     */
    private static final String TAG = NewTransactionRequest.class.getSimpleName();

    /**
     * Wire keys written by getJson(). The flag keys share the wFtype_ spelling of the flag
     * accessors, and the client id goes out under clienteID as spelled here.
     */
    public static final String USER_ID_JSON_KEY = "userID";
    public static final String FACIAL_JSON_KEY = "wFtype_Facial";
    public static final String OCR_JSON_KEY = "wFtype_OCR";
    public static final String VIDEO_JSON_KEY = "wFtype_Video";
    public static final String SIGN_JSON_KEY = "wFtype_Sign";
    public static final String NFC_JSON_KEY = "wFtype_VerifNFC";
    public static final String ANTISPOOFING_JSON_KEY = "wFtype_Anti_Spoofing";
    public static final String APP_JSON_KEY = "application";
    public static final String DOC_JSON_KEY = "docID";
    public static final String NAME_JSON_KEY = "name";
    public static final String LAST_NAME1_JSON_KEY = "lastname1";
    public static final String LAST_NAME2_JSON_KEY = "lastname2";
    public static final String COUNTRY_JSON_KEY = "country";
    public static final String MOBILE_JSON_KEY = "mobilePhone";
    public static final String EMAIL_JSON_KEY = "email";
    public static final String PRIORITY_JSON_KEY = "priority";
    public static final String MAX_RETRIES_JSON_KEY = "maxRetries";
    public static final String MAX_PROCESS_TIME_JSON_KEY = "maxProcessTime";
    public static final String CLIENT_ID_JSON_KEY = "clienteID";

    /**
     * Unset fields keep Java defaults: null strings, false flags and zero numbers. getJson()
     * accepts all of these.
     */
    private String userId;
    private boolean facialEnabled;
    private boolean ocrEnabled;
    private boolean videoEnabled;
    private boolean signEnabled;
    private boolean nfcEnabled;
    private boolean antiSpoofingEnabled;
    private String application;
    private String docId;
    private String name;
    private String lastname1;
    private String lastname2;
    private String country;
    private String mobilePhone;
    private String email;
    private int priority;
    private int maxRetries;
    private int maxProcessTime;
    private String clientId;

    /**
     * Leaves every field at its default. A request built here and passed straight to getJson()
     * yields only the six false flags and the three zero numbers, because null strings add no key.
     */
    public NewTransactionRequest() {
    }

    /**
     * Parameter order differs from field order: nfcEnabled and antiSpoofingEnabled come before
     * signEnabled. Positional callers must follow this signature, not the field list, or the flags
     * are silently swapped.
     */
    public NewTransactionRequest(final String userId, boolean facialEnabled, boolean ocrEnabled,
                                 boolean videoEnabled, boolean nfcEnabled, boolean antiSpoofingEnabled,
                                 boolean signEnabled, String application, String docId, String name,
                                 String lastname1, String lastname2, String country,
                                 String mobilePhone, String email, int priority, int maxRetries,
                                 int maxProcessTime, String clientId) {
        this.userId = userId;
        this.facialEnabled = facialEnabled;
        this.ocrEnabled = ocrEnabled;
        this.videoEnabled = videoEnabled;
        this.signEnabled = signEnabled;
        this.nfcEnabled = nfcEnabled;
        this.antiSpoofingEnabled = antiSpoofingEnabled;
        this.application = application;
        this.docId = docId;
        this.name = name;
        this.lastname1 = lastname1;
        this.lastname2 = lastname2;
        this.country = country;
        this.mobilePhone = mobilePhone;
        this.email = email;
        this.priority = priority;
        this.maxRetries = maxRetries;
        this.maxProcessTime = maxProcessTime;
        this.clientId = clientId;
    }

    public String getApplication() {
        return application;
    }

    public String getClientID() { return clientId; }

    public String getCountry() {
        return country;
    }

    public String getDocID() {
        return docId;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Builds a fresh JSONObject on each call, so setter changes show up in the next result.
     * Booleans and ints become JSON booleans and numbers, and a null string removes its key
     * instead of being sent as null. Example: userId "u1", facial true and everything else default
     * gives userID "u1", wFtype_Facial true, the other five flags false, and priority, maxRetries
     * and maxProcessTime 0.
     */
    public String getJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(USER_ID_JSON_KEY, userId);
            json.put(FACIAL_JSON_KEY, facialEnabled);
            json.put(ANTISPOOFING_JSON_KEY, antiSpoofingEnabled);
            json.put(OCR_JSON_KEY, ocrEnabled);
            json.put(VIDEO_JSON_KEY, videoEnabled);
            json.put(SIGN_JSON_KEY, signEnabled);
            json.put(NFC_JSON_KEY, nfcEnabled);
            json.put(APP_JSON_KEY, application);
            json.put(DOC_JSON_KEY, docId);
            json.put(NAME_JSON_KEY, name);
            json.put(LAST_NAME1_JSON_KEY, lastname1);
            json.put(LAST_NAME2_JSON_KEY, lastname2);
            json.put(COUNTRY_JSON_KEY, country);
            json.put(MOBILE_JSON_KEY, mobilePhone);
            json.put(EMAIL_JSON_KEY, email);
            json.put(PRIORITY_JSON_KEY, priority);
            json.put(MAX_RETRIES_JSON_KEY, maxRetries);
            json.put(MAX_PROCESS_TIME_JSON_KEY, maxProcessTime);
            json.put(CLIENT_ID_JSON_KEY, clientId);
        } catch (JSONException e) {
            Logger.getInstance().error(TAG, e.toString());
        }
        return json.toString();
    }

    public String getLastname1() {
        return lastname1;
    }

    public String getLastname2() {
        return lastname2;
    }

    public int getMaxProcessTime() {
        return maxProcessTime;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    public String getUserID() {
        return userId;
    }

    /**
     * The iswFtype_ and setwFtype_ accessors follow the JSON flag key names, not the field names.
     */
    public boolean iswFtype_AntiSpoofing() {
        return antiSpoofingEnabled;
    }

    public boolean iswFtype_Facial() {
        return facialEnabled;
    }

    public boolean iswFtype_OCR() {
        return ocrEnabled;
    }

    public boolean iswFtype_Sign() {
        return signEnabled;
    }

    public boolean iswFtype_VerifNFC() {
        return nfcEnabled;
    }

    public boolean iswFtype_Video() {
        return videoEnabled;
    }

    /**
     * Setters only assign; nothing checks for null, empty text or negative numbers.
     */
    public void setApplication(String application) {
        this.application = application;
    }

    public void setClientID(String clientId) { this.clientId = clientId; }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDocID(String docId) {
        this.docId = docId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setLastname1(String lastname1) {
        this.lastname1 = lastname1;
    }

    public void setLastname2(String lastname2) {
        this.lastname2 = lastname2;
    }

    public void setMaxProcessTime(int maxProcessTime) {
        this.maxProcessTime = maxProcessTime;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setUserID(String userId) {
        this.userId = userId;
    }

    public void setwFtype_AntiSpoofing(boolean antiSpoofingEnabled) {
        this.antiSpoofingEnabled = antiSpoofingEnabled;
    }

    public void setwFtype_Facial(boolean facialEnabled) {
        this.facialEnabled = facialEnabled;
    }

    public void setwFtype_OCR(boolean ocrEnabled) {
        this.ocrEnabled = ocrEnabled;
    }

    public void setwFtype_Sign(boolean signEnabled) {
        this.signEnabled = signEnabled;
    }

    public void setwFtype_VerifNFC(boolean nfcEnabled) {
        this.nfcEnabled = nfcEnabled;
    }

    public void setwFtype_Video(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }
}
