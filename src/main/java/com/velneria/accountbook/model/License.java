/*
 * Read-only holder for one library's entry: the class sets none of its fields itself, so each
 * getter returns null until the fields are filled from the report's JSON.
 */
package com.velneria.accountbook.model;

import java.util.List;

/**
 * One library of the bundled licence report (assets/license/licenseGoogleReleaseReport.json).
 */
public final class License {
    private String project;
    private List<String> developers;
    private String url;
    private List<LicenseBean> licenses;

    public String getProject() {
        return project;
    }

    public List<String> getDevelopers() {
        return developers;
    }

    public String getUrl() {
        return url;
    }

    public List<LicenseBean> getLicenses() {
        return licenses;
    }
}
