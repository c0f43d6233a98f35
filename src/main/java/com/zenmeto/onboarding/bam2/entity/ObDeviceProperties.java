/*
 * Holds a device's hardware and OS details and converts them to and from a JSONObject under eight
 * fixed keys. Callers fill it through the setters or through fromJSON, and toJSON writes every
 * field back out. Numeric fields never set stay at 0, so they are written as 0.
 */
package com.zenmeto.onboarding.bam2.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class ObDeviceProperties {

    private String brand;
    private String model;
    private String osVersion;
    private int screenVRES;
    private int screenHRES;
    private String cpu;
    private int cores;
    private long memory;

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public int getScreenVRES() {
        return screenVRES;
    }

    public void setScreenVRES(int screenVRES) {
        this.screenVRES = screenVRES;
    }

    public int getScreenHRES() {
        return screenHRES;
    }

    public void setScreenHRES(int screenHRES) {
        this.screenHRES = screenHRES;
    }

    public String getCpu() {
        return cpu;
    }

    public void setCpu(String cpu) {
        this.cpu = cpu;
    }

    public int getCores() {
        return cores;
    }

    public void setCores(int cores) {
        this.cores = cores;
    }

    public long getMemory() {
        return memory;
    }

    public void setMemory(long memory) {
        this.memory = memory;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        // A null string becomes "" so the key is still written, because org.json's put with a null
        // value removes the key and fromJSON would then fail. This means a null string comes back
        // as "" after a round trip.
        json.put("brand", brand == null ? "" : brand);
        json.put("model", model == null ? "" : model);
        json.put("osVersion", osVersion == null ? "" : osVersion);
        json.put("screenVRES", screenVRES);
        json.put("screenHRES", screenHRES);
        json.put("cpu", cpu == null ? "" : cpu);
        json.put("cores", cores);
        json.put("memory", memory);
        return json;
    }

    public void fromJSON(JSONObject json) throws JSONException {
        // getString, getInt and getLong throw JSONException when a key is missing or cannot be
        // converted. Fields assigned before the failing key keep their new values, so a failed
        // call leaves the object partly updated.
        brand = json.getString("brand");
        model = json.getString("model");
        osVersion = json.getString("osVersion");
        screenVRES = json.getInt("screenVRES");
        screenHRES = json.getInt("screenHRES");
        cpu = json.getString("cpu");
        cores = json.getInt("cores");
        memory = json.getLong("memory");
    }
}
