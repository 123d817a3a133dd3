package com.velneria.accountbook.model;

import com.google.gson.annotations.SerializedName;

/**
 * One licence of a library in the licence report; its text form is the licence's name.
 */
public final class LicenseBean {
    private String license;
    @SerializedName("license_url")
    private String licenseUrl;

    public String getLicenseUrl() {
        return licenseUrl;
    }

    @Override
    public String toString() {
        // Null when the report entry has no "license" field, since Gson leaves absent fields
        // unset.
        return license;
    }
}
