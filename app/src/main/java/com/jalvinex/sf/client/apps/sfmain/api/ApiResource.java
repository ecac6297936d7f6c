package com.jalvinex.sf.client.apps.sfmain.api;

import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Queue;

import javax.servlet.http.HttpServletRequest;

/**
 * A REST-style resource that handles one object addressed by the API path and renders the result
 * as JSON.
 */
public interface ApiResource {

    /**
     * Marks the start of processing of the GET or POST api call.
     * The appropriate processing is needed based on the request type and the data gathered from the cmd queue.
     */
    void handleRequest(HttpServletRequest request, UserSessionKey sessionKey, ObjectKey objectKey, Queue<String> cmdQueue);

    Operation getViewOperation();

    Operation getEditOperation();

    /**
     * AbstractApiResource does not implement this, so each concrete resource supplies it.
     */
    Path getPath();

    String toJSON();
}
