/*
 * Holds the four license figures from the license usage command: the registered and the used
 * counts for ALM and for SCM.
 */
package com.galroto.ctf.saturn.client.apps.users;

public class GetLicensesUsageResponse {

    /**
     * The available fields hold the registered totals, not the remainder. Free seats are available
     * minus used, so 50 registered and 42 used leaves 8.
     */
    private int mAvailableALMLicenses;

    private int mAvailableSCMLicenses;

    /**
     * The used fields hold the per-category user counts from the user service.
     */
    private int mUsedALMLicenses;

    private int mUsedSCMLicenses;

    public int getAvailableALMLicenses() {
        return mAvailableALMLicenses;
    }

    public void setAvailableALMLicenses(int availableALMLicenses) {
        mAvailableALMLicenses = availableALMLicenses;
    }

    public int getAvailableSCMLicenses() {
        return mAvailableSCMLicenses;
    }

    public void setAvailableSCMLicenses(int availableSCMLicenses) {
        mAvailableSCMLicenses = availableSCMLicenses;
    }

    public int getUsedALMLicenses() {
        return mUsedALMLicenses;
    }

    public void setUsedALMLicenses(int usedALMLicenses) {
        mUsedALMLicenses = usedALMLicenses;
    }

    public int getUsedSCMLicenses() {
        return mUsedSCMLicenses;
    }

    public void setUsedSCMLicenses(int usedSCMLicenses) {
        mUsedSCMLicenses = usedSCMLicenses;
    }

}
