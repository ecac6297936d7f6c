/*
 * Exposes sequence-based id generation as a local singleton EJB by forwarding each call to an
 * injected SequenceIdGenerator. Every call runs in a required transaction and passes through
 * SessionContextInterceptor.
 */
package com.galroto.ctf.ejb.simbel;

import com.galroto.ctf.common.server.types.ObjectType;
import com.galroto.ctf.common.services.simbel.SimbelService;
import com.galroto.ctf.ejb.SessionContextInterceptor;
import com.galroto.ctf.ejb.generator.SequenceIdGenerator;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

@Singleton(name = "SimbelServiceProxy")
@Local(SimbelService.class)
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@Interceptors(SessionContextInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class SimbelServiceImpl implements SimbelService {

    /**
     * Injected by CDI; both methods call it, so each depends on it being set.
     */
    @Inject
    private SequenceIdGenerator sequenceIdGenerator;

    @Override
    public String generateId(ObjectType objectType, String... userSessionKey) {
        return sequenceIdGenerator.generateId(objectType);
    }

    @Override
    public int generateSurrogateId(String objectTypeName, String... userSessionKey) {
        return sequenceIdGenerator.generateSurrogateId(objectTypeName);
    }
    
}
