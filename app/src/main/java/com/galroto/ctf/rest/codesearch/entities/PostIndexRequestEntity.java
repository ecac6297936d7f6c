/*
 * Holds the body of an indexing request: the inherited request key plus actions, a base commit id
 * and a commit id, all read by Jackson through the annotated constructor. The constructor accepts
 * any values, so the field rules are enforced only when validate is called after deserialization.
 */
package com.galroto.ctf.rest.codesearch.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PostIndexRequestEntity extends RequestKeyRequestEntity {
    private final String actions;
    private final String baseCommitId;
    private final String commitId;
    
    @JsonCreator
    public PostIndexRequestEntity(@JsonProperty("requestKey") String requestKey,
                                  @JsonProperty("actions") String actions,
                                  @JsonProperty("baseCommitId") String baseCommitId, 
                                  @JsonProperty("commitId") String commitId) {
        super(requestKey);
        this.actions = actions;
        this.baseCommitId = baseCommitId;
        this.commitId = commitId;
    }
    
    @JsonProperty("actions") public String getActions() {
        return actions;
    }
    
    @JsonProperty("baseCommitId") public String getBaseCommitId() {
        return baseCommitId;
    }

    @JsonProperty("commitId") public String getCommitId() {
        return commitId;
    }

    @Override
    public void validate() {
        // The requestKey check runs first, so a body missing the key and both other fields reports
        // requestKey rather than the pair.
        super.validate();
        // The request passes when at least one of actions and commitId is non-empty, and
        // baseCommitId is never checked. For example, a body with only commitId set passes, while
        // one with both empty throws with one message naming the two fields.
        if (StringUtil.isEmpty(actions) && StringUtil.isEmpty(commitId)) {
            throw new ParameterException("actions and commitId");
        }
    }
    
}
