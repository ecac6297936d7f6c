/*
 * Carries the usernames for the validation command. Jackson builds it through the deserializer
 * named in the annotation, not by field binding.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

/**
 * Entry object to {@link ValidateUsernames} within the Users application.
 */
@JsonDeserialize(using = ValidateUsernamesRequestDeserializer.class)
public class ValidateUsernamesRequest {

    private List<String> usernames;

    public List<String> getUsernames() {
        return usernames;
    }

    public void setUsernames(List<String> userNames) {
        this.usernames = userNames;
    }
}
