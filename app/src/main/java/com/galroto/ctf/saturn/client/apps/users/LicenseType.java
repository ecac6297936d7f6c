/*
 * Pairs each license kind with its counterpart in the sf.common.util LicenseType and in the
 * common.server.types LicenseType, so code can convert between the two by constant.
 */
package com.galroto.ctf.saturn.client.apps.users;

public enum LicenseType {

    ALM(com.jalvinex.sf.common.util.LicenseType.ALM, com.galroto.ctf.common.server.types.LicenseType.ALM),
    SCM(com.jalvinex.sf.common.util.LicenseType.SCM, com.galroto.ctf.common.server.types.LicenseType.SCM),
    ANY(com.jalvinex.sf.common.util.LicenseType.ANY, com.galroto.ctf.common.server.types.LicenseType.ANY),
    DEVOPS(com.jalvinex.sf.common.util.LicenseType.DEVOPS, com.galroto.ctf.common.server.types.LicenseType.DEVOPS);
    
    private com.jalvinex.sf.common.util.LicenseType mCtfLicense;
    private com.galroto.ctf.common.server.types.LicenseType mMercuryLicense;

    /**
     * Both counterparts are fixed per constant when the enum loads, and no method changes them
     * afterwards.
     */
    LicenseType(com.jalvinex.sf.common.util.LicenseType ctfLicense, com.galroto.ctf.common.server.types.LicenseType mercuryLicense) {
        mCtfLicense = ctfLicense;
        mMercuryLicense = mercuryLicense;
    }

    /**
     * Marked deprecated; getMercuryLicenseType gives the other mapping of the same constant.
     */
    @Deprecated
    public com.jalvinex.sf.common.util.LicenseType getCTFLicenseType() {
        return mCtfLicense;
    }
    
    public com.galroto.ctf.common.server.types.LicenseType getMercuryLicenseType() {
        return mMercuryLicense;
    }
}
