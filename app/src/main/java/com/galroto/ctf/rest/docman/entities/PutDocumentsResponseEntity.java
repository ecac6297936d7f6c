/*
 * Reports the outcome of a document PUT in two parts, the ids that succeeded and a map of
 * failures, built either by Jackson through the annotated constructor or directly by code.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.swagger.annotations.ApiModel;

import java.util.Map;
import java.util.Set;

@ApiModel(value = "PutDocumentsResponse", description = "Model describes the document ids which are successful/failure of PUT operation")
@EntityVersion(1)
public class PutDocumentsResponseEntity  {
    private final Set<String> successIds;
    private final Map<String, Set<String>> failureMap;

    @JsonCreator
    public PutDocumentsResponseEntity(@JsonProperty("successIds") Set<String> successIds,
                                       @JsonProperty("failureMap") Map<String, Set<String>> failureMap) {
        this.successIds = successIds;
        this.failureMap = failureMap;
    }

    /**
     * NON_NULL drops a null property from the output, while an empty set or map is still written;
     * with both values null the body is an empty object.
     */
    @JsonProperty("successIds")
    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    public Set<String> getSuccessIds() {
        return successIds;
    }

    @JsonProperty("failureMap")
    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    public Map<String, Set<String>> getFailureMap() {
        return failureMap;
    }
}
