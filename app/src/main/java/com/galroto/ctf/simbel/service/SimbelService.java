package com.galroto.ctf.simbel.service;

import com.jalvinex.sf.server.types.ObjectType;

/**
 * Local business interface of the SimbelServiceImpl session bean.
 */
public interface SimbelService {

    String generateId(ObjectType objectType);

    int allocateIds(ObjectType objectType, int count);

    void setStartId(ObjectType objectType, int startId);
}
