/*
 * Output of GetIntegratedAppConfigParams. The response type tells which fields are set: Success
 * comes with the parameter list, the prefix and the XML prefix, ApplicationDown comes with the
 * application name, and the other types leave these fields null.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import java.util.List;

public class GetIntegratedAppConfigParamsResponse {

    /**
     * Stays null unless the request succeeds.
     */
    private List<IntegratedAppConfigParams> mConfigParams;
    private GetIntegratedAppConfigParamsReponseType mResponseType;
    private String mPrefixInXml;
    private String mPrefix;
    private String mName;

    public  List<IntegratedAppConfigParams> getIntegratedAppConfigParams(){
        return mConfigParams;
    }

    public void setIntegratedAppConfigParams(List<IntegratedAppConfigParams> configParams){
        this.mConfigParams = configParams;
    }

    public String getPrefixInXml() {
        return mPrefixInXml;
    }

    public void setPrefixInXml(String prefixInXml) {
        mPrefixInXml = prefixInXml;
    }

    public String getPrefix() {
        return mPrefix;
    }

    public void setPrefix(String prefix) {
        mPrefix = prefix;
    }

    public GetIntegratedAppConfigParamsReponseType getResponseType() {
		return mResponseType;
	}

	public void setResponseType(GetIntegratedAppConfigParamsReponseType mResponseType) {
		this.mResponseType = mResponseType;
	}

    public String getName() {
        return mName;
    }

	public void setName(String name) {
		this.mName = name;
	}

}
