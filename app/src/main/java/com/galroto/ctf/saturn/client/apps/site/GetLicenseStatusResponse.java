/*
 * License notice from GetLicenseStatus: a status path, a day count and whether SCM users exceed
 * their limit. mDays is a boxed Integer, so it stays null when no notice is built.
 */
package com.galroto.ctf.saturn.client.apps.site;

public class GetLicenseStatusResponse {

    private Integer mDays;
    private String mLicenseStatus;
    private boolean scmLimitExceeded;

    public Integer getDays() {
        return mDays;
    }

    public void setDays(Integer days) {
        mDays = days;
    }

    public String getLicenseStatus() {
        return mLicenseStatus;
    }

    public void setLicenseStatus(String licenseStatus) {
        mLicenseStatus = licenseStatus;
    }

    public boolean isScmLimitExceeded() {
        return scmLimitExceeded;
    }

    public void setScmLimitExceeded(boolean scmLimitExceeded) {
        this.scmLimitExceeded = scmLimitExceeded;
    }
}
