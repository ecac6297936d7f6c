/*
 * Gives each SOAP version constant a lowercase common name; its only constant, SOAP60, maps to
 * soap60.
 */
package com.galroto.ctf.saturn.client.apps.main;

public enum SoapVersion {
    SOAP60("soap60");
    
    /**
     * Set once in the constructor and never changed afterwards.
     */
    private String mCommonName;

    SoapVersion(String commonName) {
        mCommonName = commonName;
    }
    
    public String getCommonName() {
        return mCommonName;
    }
    
  
}
