/*
 * Singleton local EJB that exposes ID generation as a container service by passing each call
 * straight to the static IdGenerator, with no state of its own.
 */
package com.galroto.ctf.simbel.service.impl;

import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.simbel.service.SimbelService;
import com.jalvinex.sf.server.common.util.IdGenerator;
import com.jalvinex.sf.server.types.ObjectType;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Local;
import javax.ejb.Singleton;

@Profiled
@Singleton
@Local(SimbelService.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class SimbelServiceImpl implements SimbelService {

	public String generateId(ObjectType objectType) {
		// Always passes true as the second argument; callers of this service cannot choose a
		// different value.
		return IdGenerator.generateId(objectType, true);
	}

    public int allocateIds(ObjectType objectType, int count) {
        return IdGenerator.allocateIds(objectType, count);
    }

    public void setStartId(ObjectType objectType, int startId) {
        IdGenerator.setStartId(objectType, startId);
    }

}
