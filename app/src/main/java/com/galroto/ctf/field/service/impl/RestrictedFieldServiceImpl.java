/*
 * Exposes a single read of a field value through a singleton bean with bean-managed concurrency.
 * It forwards the key to the injected FieldService and returns that service's result unchanged,
 * and a NoSuchObjectException from the service passes straight to the caller.
 */
package com.galroto.ctf.field.service.impl;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.field.model.FieldValue;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.field.service.RestrictedFieldService;
import com.jalvinex.sf.server.types.FieldValueKey;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Singleton;

/**
 * Restricted field service implementation: SingletonBean, local interface.
 * 
 * @see RestrictedFieldService
 */

@Singleton
@Local(RestrictedFieldService.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class RestrictedFieldServiceImpl implements RestrictedFieldService{

    @EJB
    FieldService fieldService;

    /**
     * Adds no checks or transformation of its own, and the null initial value is always
     * overwritten by the service call.
     */
    public FieldValue getFieldValue (FieldValueKey fieldValueKey) throws NoSuchObjectException {
        FieldValue fieldValue = null;
        fieldValue = fieldService.getFieldValue(fieldValueKey);
        return fieldValue;
    }

}
