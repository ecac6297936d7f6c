/*
 * Ordered list of per-candidate outcomes built by CreateMultipleUsers. Each add call wraps a
 * response type in a new element, optionally with a string map of extra details, and appends it,
 * so element order matches the order of the add calls.
 */
package com.galroto.ctf.saturn.client.apps.users;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CreateMultipleUsersResponse {
    private List<CreateUserResponseElement> mOutputContainer;

    public CreateMultipleUsersResponse() {
        mOutputContainer = new ArrayList<CreateUserResponseElement>();
    }

    public void add(final CreateMultipleUsersResponseType type) {
        final CreateUserResponseElement outputElement = new CreateUserResponseElement();
        outputElement.setOutputType(type);
        mOutputContainer.add(outputElement);
    }

    /**
     * A null map leaves the element's extra information null rather than empty.
     */
    public void add(final CreateMultipleUsersResponseType type,
        final Map<String, String> extraInformation) {
        final CreateUserResponseElement outputElement = new CreateUserResponseElement();
        outputElement.setOutputType(type);
        if (extraInformation != null) {
            outputElement.setOutputExtraInformation(extraInformation);
        }
        mOutputContainer.add(outputElement);
    }

    /**
     * Returns the internal list itself, not a copy, so changes made by a caller show up in this
     * response.
     */
    public List<CreateUserResponseElement> getOutputContainer() {
        return mOutputContainer;
    }

    /**
     * Both fields start null. CreateMultipleUsers only calls the one-argument add, so the elements
     * it builds never carry extra information.
     */
    public static class CreateUserResponseElement {
        private CreateMultipleUsersResponseType mOutputType;
        private Map<String, String> mOutputExtraInformation;

        public CreateUserResponseElement() {
            mOutputType = null;
            mOutputExtraInformation = null;
        }

        public CreateMultipleUsersResponseType getOutputType() {
            return mOutputType;
        }

        public void setOutputType(final CreateMultipleUsersResponseType outputType) {
            this.mOutputType = outputType;
        }

        public Map<String, String> getOutputExtraInformation() {
            return mOutputExtraInformation;
        }

        public void setOutputExtraInformation(final Map<String, String> extraInformation) {
            this.mOutputExtraInformation = extraInformation;
        }

    }
}
