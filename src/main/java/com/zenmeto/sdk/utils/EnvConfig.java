/*
 * Holds the SDK's process-wide settings in one lazily created instance: environment, client path
 * segment, bearer token, logging switches, BAM values, identifiers, language and step limits.
 * getBasePath turns environment and client into the service root that getLogUri extends, and
 * UrlConnUtil reads the environment to decide its TLS setup. Only getInstance is synchronized;
 * setters and getters read and write the fields without locking.
 */
package com.zenmeto.sdk.utils;

import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenmeto.doblogger.library.entities.LogType;

import java.util.ArrayList;

public class EnvConfig {

    /**
     * Environment codes read by getBasePath; any value outside 0 to 4 is treated like DES.
     */
    public static final int PRE = 0;
    public static final int PRO = 1;
    public static final int API = 2;
    public static final int DES = 3;
    public static final int DEMO = 4;

    private static String version = "3.3.7";

    private static EnvConfig instance;
    private boolean logEnabled = false;
    private boolean logsShown = false;
    private boolean broadcastToApp = false;
    /**
     * Double-brace initialisation creates an anonymous ArrayList subclass preloaded with ERROR and
     * WARNING, the log types sent by default.
     */
    private ArrayList<LogType> typesToSend = new ArrayList<LogType>() {{
        add(LogType.ERROR);
        add(LogType.WARNING);
    }};
    /**
     * Environment used when setEnvironment is never called.
     */
    private int environment = DES;
    private String client = "";
    private String bearer = "";
    private String bamUID;
    private String bamClientId;
    private ArrayList<String> identifiers = new ArrayList<>();
    private String source = "app";
    private LocalBroadcastManager localBroadcastManager;
    private int stepMaxRetries = 3;
    private int stepMaxTimeout = 30;
    private int bamIdComponent = 1;
    private boolean bamEnabled = false;
    private String language = "default";

    private EnvConfig() {
    }

    /**
     * synchronized ensures the instance is created once even if threads race on the first call.
     */
    public static synchronized EnvConfig getInstance() {

        if (instance == null) {
            instance = new EnvConfig();
        }

        return instance;
    }

    public String getBamClientId() {
        return bamClientId;
    }

    public int getBamIdComponent() {
        return bamIdComponent;
    }

    public String getBamUID() {
        return bamUID;
    }

    /**
     * Picks the host root for the environment, then appends the client and a slash when client is
     * non-empty; a null or empty client adds nothing. Example: environment PRO with client acme
     * gives the PRO root followed by acme/.
     */
    public String getBasePath() {

        String base;

        switch (environment) {
            case PRE:
                base = "https://pre.verify.example/";
                break;
            case PRO:
                base = "https://pro.verify.example/";
                break;
            case API:
                base = "https://api.verify.example/";
                break;
            case DEMO:
                base = "https://demo.verify.example/";
                break;
            case DES:
            default:
                base = "https://des.verify.example/";
        }

        if (client != null && !client.equals("")) {
            base += client + "/";
        }

        return base;
    }

    public String getBearer() {
        return bearer;
    }

    public String getClient() {
        return client;
    }

    public int getEnvironment() {
        return environment;
    }

    /**
     * Returns the stored list itself, so changes the caller makes alter the configuration.
     */
    public ArrayList<String> getIdentifiers() {
        return identifiers;
    }

    public String getLanguage() {
        return language;
    }

    public LocalBroadcastManager getLocalBroadcastManager() {
        return localBroadcastManager;
    }

    public String getLogUri() {
        // The {uid} placeholder stays in the string for the caller to replace.
        return getBasePath() + "dob-api/transaction/{uid}/log/add";
    }

    public String getSource() {
        return source;
    }

    public int getStepMaxRetries() {
        return stepMaxRetries;
    }

    public int getStepMaxTimeout() {
        return stepMaxTimeout;
    }

    public ArrayList<LogType> getTypesToSend() {
        return typesToSend;
    }

    public String getVersion() {
        return version;
    }

    public boolean isBamEnabled() {
        return bamEnabled;
    }

    public boolean isBroadcastToApp() {
        return broadcastToApp;
    }

    public boolean isLogEnable() {
        return logEnabled;
    }

    public boolean isLogsShow() {
        return logsShown;
    }

    public void logEnable(boolean enable) {
        this.logEnabled = enable;
    }

    public boolean needBearer() {
        // TextUtils.isEmpty treats null and an empty string alike, so a bearer is needed only when
        // a non-empty one was set.
        return !TextUtils.isEmpty(bearer);
    }

    public void setBamClientId(String clientId) {
        bamClientId = clientId;
    }

    public void setBamEnabled(boolean enable) {
        bamEnabled = enable;
    }

    public void setBamIdComponent(int bamIdComponent) {
        this.bamIdComponent = bamIdComponent;
    }

    public void setBamUID(String bamUID) {
        this.bamUID = bamUID;
    }

    public void setBearer(String bearer) {
        this.bearer = bearer;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public void setEnvironment(int environment) {
        this.environment = environment;
    }

    public void setIdentifiers(ArrayList<String> identifiers) {
        // Keeps the caller's list reference, so later changes to that list show through
        // getIdentifiers.
        this.identifiers = identifiers;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLocalBroadcastManager(LocalBroadcastManager localBroadcastManager) {
        // Storing a manager also turns broadcastToApp on; nothing in this class turns it off
        // again.
        this.broadcastToApp = true;
        this.localBroadcastManager = localBroadcastManager;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setStepMaxRetries(int stepMaxRetries) {
        this.stepMaxRetries = stepMaxRetries;
    }

    public void setStepMaxTimeout(int stepMaxTimeout) {
        this.stepMaxTimeout = stepMaxTimeout;
    }

    public void setTypesToSend(ArrayList<LogType> typesToSend) {
        this.typesToSend = typesToSend;
    }

    public void showLogs(boolean show) {
        logsShown = show;
    }
}
