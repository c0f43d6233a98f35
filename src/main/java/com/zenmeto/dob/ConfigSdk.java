package com.zenmeto.dob;

import android.content.Context;

import java.util.ArrayList;

/**
 * Class ConfigSdk.
 */
public class ConfigSdk {
    /**
     * These initial values hold only until the constructor runs. It overrides upload_check,
     * bearer, clean_view_stack, identifiers and environment, so a new instance never reports the
     * values written here for those fields.
     */
    private Context context;
    private boolean upload_check = false;
    private String bearer = "";
    private boolean clean_view_stack = false;
    private ArrayList<String> identifiers = new ArrayList<>();
    private String environment = "";


    /**
     * Retry, timeout and duration defaults are plain numbers with no range checks. Their setters
     * store zero or negative values unchanged.
     */
    private int stepMaxRetries = 3;
    private int stepMaxTimeout = 30;
    private double videoDuration = 15.0;
    private boolean bamEnabled = true;
    private String bamUID = "client";


    /**
     * Instantiates a new Config sdk.
     *
     * @param context the context
     */
    public ConfigSdk(Context context) {
        // Field initializers run before this body, so these setters win over them. The identifiers
        // list already exists when the next lines add to it.
        setUpload_check(true);
        setBearer("YOUR_BEARER_TOKEN");
        setClean_view_stack(true);
        // Adds to the field's list, so a new instance starts with exactly this one identifier.
        getIdentifiers().add("ESP_ID");
        setEnvironment("PRE");

        this.context = context;
    }

    /**
     * Is upload check boolean.
     *
     * @return the boolean
     */
    public boolean isUpload_check() {
        return upload_check;
    }

    /**
     * Sets upload check.
     *
     * @param upload_check the upload check
     */
    public void setUpload_check(boolean upload_check) {
        this.upload_check = upload_check;
    }

    /**
     * Gets bearer.
     *
     * @return the bearer
     */
    public String getBearer() {
        return bearer;
    }

    /**
     * Sets bearer.
     *
     * @param bearer the bearer
     */
    public void setBearer(String bearer) {
        this.bearer = bearer;
    }

    /**
     * Is clean view stack boolean.
     *
     * @return the boolean
     */
    public boolean isClean_view_stack() {
        return clean_view_stack;
    }

    /**
     * Sets clean view stack.
     *
     * @param clean_view_stack the clean view stack
     */
    public void setClean_view_stack(boolean clean_view_stack) {
        this.clean_view_stack = clean_view_stack;
    }

    /**
     * Gets identifiers.
     *
     * @return the identifiers
     */
    public ArrayList<String> getIdentifiers() {
        // Returns the live list, not a copy. Callers that add or remove entries change this
        // configuration directly.
        return identifiers;
    }

    /**
     * Sets identifiers.
     *
     * @param identifiers the identifiers
     */
    public void setIdentifiers(ArrayList<String> identifiers) {
        // Stores the reference given. A null argument makes getIdentifiers return null afterwards.
        this.identifiers = identifiers;
    }

    /**
     * Gets environment.
     *
     * @return the environment
     */
    public String getEnvironment() {
        return environment;
    }

    /**
     * Sets environment.
     *
     * @param environment the environment
     */
    public void setEnvironment(String environment) {
        this.environment = environment;
    }


    /**
     * Gets step max retries.
     *
     * @return the step max retries
     */
    public int getStepMaxRetries() {
        return stepMaxRetries;
    }

    /**
     * Sets step max retries.
     *
     * @param stepMaxRetries the step max retries
     */
    public void setStepMaxRetries(int stepMaxRetries) {
        this.stepMaxRetries = stepMaxRetries;
    }

    /**
     * Gets step max timeout.
     *
     * @return the step max timeout
     */
    public int getStepMaxTimeout() {
        return stepMaxTimeout;
    }

    /**
     * Sets step max timeout.
     *
     * @param stepMaxTimeout the step max timeout
     */
    public void setStepMaxTimeout(int stepMaxTimeout) {
        this.stepMaxTimeout = stepMaxTimeout;
    }

    /**
     * Gets video duration.
     *
     * @return the video duration
     */
    public double getVideoDuration() {
        return videoDuration;
    }

    /**
     * Sets video duration.
     *
     * @param videoDuration the video duration
     */
    public void setVideoDuration(double videoDuration) {
        this.videoDuration = videoDuration;
    }

    /**
     * Is bam enabled boolean.
     *
     * @return the boolean
     */
    public boolean isBamEnabled() {
        return bamEnabled;
    }

    /**
     * Sets bam enabled.
     *
     * @param bamEnabled the bam enabled
     */
    public void setBamEnabled(boolean bamEnabled) {
        this.bamEnabled = bamEnabled;
    }

    /**
     * Gets bam uid.
     *
     * @return the bam uid
     */
    public String getBamUID() {
        return bamUID;
    }

    /**
     * Sets bam uid.
     *
     * @param bamUID the bam uid
     */
    public void setBamUID(String bamUID) {
        this.bamUID = bamUID;
    }
}
