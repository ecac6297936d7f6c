/*
 * Input for CreateMultipleUsers: a list of user candidates, built by the deserializer named in the
 * annotation instead of Jackson's default bean mapping.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

@JsonDeserialize(using = CreateMultipleUsersRequestDeserializer.class)
public class CreateMultipleUsersRequest {
    /**
     * CreateMultipleUsers iterates this list directly, so it must be non-null when execute runs.
     */
    private List<UserCandidate> mUserCandidates;

    public List<UserCandidate> getUserCandidates() {
        return mUserCandidates;
    }

    public void setUserCandidates(final List<UserCandidate> userCandidates) {
        mUserCandidates = userCandidates;
    }
}
