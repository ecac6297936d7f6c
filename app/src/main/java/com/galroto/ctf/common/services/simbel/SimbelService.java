package com.galroto.ctf.common.services.simbel;

import com.galroto.ctf.common.server.types.ObjectType;

/**
 * Local business interface of the SimbelServiceImpl session bean.
 */
public interface SimbelService {

    String generateId(ObjectType objectType, String... userSessionKey);

    int generateSurrogateId(String objectTypeName, String... userSessionKey);
}
