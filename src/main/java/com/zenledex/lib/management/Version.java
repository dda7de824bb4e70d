/*
 * Holds one release entry from an app management server reply and turns that reply's JSON into a
 * list. parseVersions reads an optional "Latest" object, flags it, then appends each object of the
 * optional "Version" array. parseVersion fills one entry and needs all seven per-entry keys. Parse
 * errors are printed rather than thrown, so callers see a shorter list, or null.
 */
package com.zenledex.lib.management;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Version entity for app management server
 */
public class Version {

    /**
     * Top-level keys of the server reply; the keys below are read from each entry.
     */
    public static final String KEY_LATEST = "Latest";
    public static final String KEY_VERSIONS = "Version";

    public static final String KEY_VERSION_CODE = "VersionCode";
    public static final String KEY_VERSION_NAME = "VersionName";
    public static final String KEY_BUILD_DATE = "BuildDate";
    public static final String KEY_RELEASE_DATE = "ReleaseDate";
    public static final String KEY_FIRMWARE_LOCATION = "Firmware";
    public static final String KEY_SUMMARY = "Summary";
    public static final String KEY_CHANGED_LOG = "ChangedLog";

    /**
     * Defaults to false; parseVersions sets it only on the "Latest" entry.
     */
    boolean isLatestVersion = false;
    /**
     * Package-private so parseVersion can assign them directly; they keep these defaults until
     * set.
     */
    int versionCode = 0;
    String versionName = null;
    String buildDate = null;
    String releaseDate = null;
    String firmwareLocation = null;
    String summary = null;
    String changedLog = null;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getBuildDate() {
        return buildDate;
    }

    public void setBuildDate(String buildDate) {
        this.buildDate = buildDate;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getFirmwareLocation() {
        return firmwareLocation;
    }

    public void setFirmwareLocation(String firmwareLocation) {
        this.firmwareLocation = firmwareLocation;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getChangedLog() {
        return changedLog;
    }

    public void setChangedLog(String changedLog) {
        this.changedLog = changedLog;
    }

    public boolean isLatestVersion() {
        return isLatestVersion;
    }

    public void setLatestVersion(boolean latestVersion) {
        isLatestVersion = latestVersion;
    }

    @Override
    public String toString() {
        return "Version{" +
                "isLatestVersion=" + isLatestVersion +
                ", versionCode=" + versionCode +
                ", versionName='" + versionName + '\'' +
                ", buildDate='" + buildDate + '\'' +
                ", releaseDate='" + releaseDate + '\'' +
                ", firmwareLocation='" + firmwareLocation + '\'' +
                ", summary='" + summary + '\'' +
                ", changedLog='" + changedLog + '\'' +
                '}';
    }

    /**
     * Returns null only for a null object; a reply with neither key yields an empty list. A valid
     * latest entry comes first, and the same release repeated in the array is added again with the
     * flag false.
     */
    public static ArrayList<Version> parseVersions(JSONObject jsonObject) {
        if (jsonObject != null) {

            ArrayList<Version> versionArrayList = new ArrayList<Version>();

            if (jsonObject.has(KEY_LATEST)) {
                try {
                    // If "Latest" is not an object, the error is printed and the array is still
                    // parsed.
                    JSONObject latestObject = jsonObject.getJSONObject(KEY_LATEST);

                    Version latest = parseVersion(latestObject);
                    if (latest != null) {
                        latest.setLatestVersion(true);
                        versionArrayList.add(latest);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (jsonObject.has(KEY_VERSIONS)) {
                try {
                    JSONArray array = jsonObject.getJSONArray(KEY_VERSIONS);
                    if (array != null) {
                        // An element that is not an object throws and stops the loop, keeping the
                        // entries added before it; an element missing a key is just skipped, since
                        // parseVersion returns null.
                        for (int i = 0 ; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            Version version = parseVersion(object);
                            if (version != null) {
                                versionArrayList.add(version);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            return versionArrayList;
        }

        return null;
    }

    /**
     * Any missing key, or a VersionCode that cannot be read as an int, makes the whole entry null
     * rather than partly filled.
     */
    public static Version parseVersion(JSONObject object) {

        if (object != null) {
            try {
                Version version = new Version();
                // org.json's getInt also accepts a numeric string, so "42" gives 42.
                version.versionCode = object.getInt(KEY_VERSION_CODE);
                version.versionName = object.getString(KEY_VERSION_NAME);
                version.buildDate = object.getString(KEY_BUILD_DATE);
                version.releaseDate = object.getString(KEY_RELEASE_DATE);
                version.firmwareLocation = object.getString(KEY_FIRMWARE_LOCATION);
                version.summary = object.getString(KEY_SUMMARY);
                version.changedLog = object.getString(KEY_CHANGED_LOG);

                return version;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
