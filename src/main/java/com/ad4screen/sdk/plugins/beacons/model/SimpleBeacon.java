/*
 * Models one detected beacon and converts its signal reading into an estimated distance in metres
 * and a proximity bucket. The constructor stores the radio fields, computes the distance, rounds
 * it, and only then derives proximity from it. Two beacons count as equal when their uuid, major
 * and minor match. toJSON and fromJSON persist the raw fields, so distance is recomputed on every
 * load.
 */
package com.ad4screen.sdk.plugins.beacons.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleBeacon
{
    /**
     * Buckets chosen by computeProximity from the rounded distance, with UNKNOWN reserved for
     * negative distances.
     */
    public enum Proximity
    {
            UNKNOWN, IMMEDIATE, NEAR, FAR
    }

    private static final double DISTANCE_UNKNOWN = 0.0;
    /**
     * A distance below 0.5 is IMMEDIATE, and a distance from 0.5 up to 3.0 inclusive is NEAR.
     */
    private static final double DISTANCE_IMMEDIATE = 0.5;
    private static final double DISTANCE_NEAR = 3.0;

    /**
     * Power-curve coefficients used only when the received signal is at least as weak as the
     * measured power.
     */
    private static final double DISTANCE_COEFF_1 = 0.42093;
    private static final double DISTANCE_COEFF_2 = 6.9476;
    private static final double DISTANCE_COEFF_3 = 0.54992;
    private double mDistance;
    private Proximity mProximity;
    private int mTransition;
    private int mMajor, mMinor, mMeasuredPower, mRssi;
    private int mNoDetectCount;
    private String mName, mAddress, mUuid;
    private long mTimestamp;

    public SimpleBeacon(String name, String address, String uuid, int major, int minor, int rssi, int measuredPower, int noDetectCount)
    {
        mName = name;
        mAddress = address;
        mUuid = uuid;
        mRssi = rssi;
        mMajor = major;
        mMinor = minor;
        mMeasuredPower = measuredPower;
        // Rounds to two decimals, so a raw distance of 1.927 is stored as 1.93. This must run
        // before computeProximity, which reads mDistance.
        mDistance = Math.round(computeDistance() * 100d) / 100d;
        mProximity = computeProximity();
        mTransition = getTransition();
        // Set at construction, so a beacon rebuilt by fromJSON carries its load time.
        mTimestamp = System.currentTimeMillis();
        mNoDetectCount = noDetectCount;
    }

    private Proximity computeProximity()
    {
        // Only the rssi-of-zero sentinel of -1.0 produces a negative distance.
        if (mDistance < 0)
        {
            return Proximity.UNKNOWN;
        }

        if (mDistance < DISTANCE_IMMEDIATE)
        {
            return Proximity.IMMEDIATE;
        }

        if (mDistance <= DISTANCE_NEAR)
        {
            return Proximity.NEAR;
        }

        return Proximity.FAR;
    }

    private double computeDistance()
    {
        // A zero rssi is treated as no reading.
        if (mRssi == 0)
        {
            return -1.0;
        }

        // With rssi -70 and measured power -59, the ratio is about 1.186.
        double ratio = (mRssi * 1.0) / (double) mMeasuredPower;

        if (ratio < 1.0)
        {
            // A stronger-than-reference signal gives a distance under one metre: a ratio of 0.847
            // gives about 0.19 (IMMEDIATE).
            return Math.pow(ratio, 10);
        }
        else
        {
            // A ratio of 1.186 gives 0.42093 × 3.27 + 0.54992 ≈ 1.93 (NEAR).
            return DISTANCE_COEFF_1 * Math.pow(ratio, DISTANCE_COEFF_2) + DISTANCE_COEFF_3;
        }
    }

    public String getName()
    {
        return mName;
    }

    public String getAddress()
    {
        return mAddress;
    }

    public int getMeasuredPower()
    {
        return mMeasuredPower;
    }

    public int getTransition()
    {
        return mTransition;
    }

    public String getUuid()
    {
        return mUuid;
    }

    public int getMajor()
    {
        return mMajor;
    }

    public int getMinor()
    {
        return mMinor;
    }

    public double getDistance()
    {
        return mDistance;
    }

    public Proximity getProximity()
    {
        return mProximity;
    }

    public int getRssi()
    {
        return mRssi;
    }

    public long getTimestamp()
    {
        return mTimestamp;
    }

    public int getNoDetectCount()
    {
        return mNoDetectCount;
    }

    /**
     * The no-detect count is the only field that can change after construction.
     */
    public void setNoDetectCount(int count)
    {
        mNoDetectCount = count;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + mMajor;
        result = prime * result + mMinor;
        result = prime * result + ( mUuid == null ? 0 : mUuid.hashCode() );
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if ( this == obj ) return true;
        if ( obj == null ) return false;
        if ( getClass() != obj.getClass() ) return false;
        SimpleBeacon other = (SimpleBeacon) obj;
        if ( mMajor != other.mMajor ) return false;
        if ( mMinor != other.mMinor ) return false;
        if ( mUuid == null )
        {
            if ( other.mUuid != null ) return false;
        }
        else if ( !mUuid.equals( other.mUuid ) ) return false;
        return true;
    }

    private static final String KEY_NAME = "name";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_MAJOR = "major";
    private static final String KEY_MINOR = "minor";
    private static final String KEY_POWER = "measuredPower";
    private static final String KEY_NO_DETECT_COUNT = "noDetectCount";
    private static final String KEY_RSSI = "rssi";

    /**
     * Distance, proximity, timestamp and transition are not written, because fromJSON rebuilds
     * them through the constructor.
     */
    public JSONObject toJSON() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put(KEY_NAME, getName());
        json.put(KEY_ADDRESS, getAddress());
        json.put(KEY_UUID, getUuid());
        json.put(KEY_MAJOR, getMajor());
        json.put(KEY_MINOR, getMinor());
        json.put(KEY_RSSI, getRssi());
        json.put(KEY_POWER, getMeasuredPower());
        json.put(KEY_NO_DETECT_COUNT, getNoDetectCount());

        return json;
    }

    /**
     * Throws JSONException when the line is not valid JSON or any of the eight keys is missing.
     */
    public static SimpleBeacon fromJSON(String line) throws JSONException
    {
        JSONObject json = new JSONObject(line);
        return new SimpleBeacon(json.getString(KEY_NAME), json.getString(KEY_ADDRESS), json.getString(KEY_UUID), json.getInt(KEY_MAJOR), json.getInt(KEY_MINOR), json
                .getInt(KEY_RSSI), json.getInt(KEY_POWER), json.getInt(KEY_NO_DETECT_COUNT));
    }
}
