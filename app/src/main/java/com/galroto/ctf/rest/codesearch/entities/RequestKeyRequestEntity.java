/*
 * Carries the requestKey field shared by request bodies and checks it. Subclasses such as
 * PostIndexRequestEntity override validate and call this one first.
 */
package com.galroto.ctf.rest.codesearch.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RequestKeyRequestEntity {
    private final String requestKey;
    
    @JsonCreator
    public RequestKeyRequestEntity(@JsonProperty("requestKey") String requestKey) {
        this.requestKey = requestKey;
    }
    
    @JsonProperty("requestKey") public String getRequestKey() {
        return requestKey;
    }
    
    /**
     * Throws ParameterException naming requestKey when StringUtil.isEmpty judges it empty.
     * Otherwise it returns with no effect.
     */
    public void validate() {
        if (StringUtil.isEmpty(requestKey)) {
            throw new ParameterException("requestKey");
        }
    }
}
