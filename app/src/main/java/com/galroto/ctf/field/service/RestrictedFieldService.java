package com.galroto.ctf.field.service;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.field.model.FieldValue;
import com.jalvinex.sf.server.types.FieldValueKey;

/**
 * Local business interface of the RestrictedFieldServiceImpl session bean.
 */
public interface RestrictedFieldService {

    /**
     * This exposes only the single-value lookup of FieldService through a local interface. The
     * result and any NoSuchObjectException pass through unchanged.
     */
    FieldValue getFieldValue(FieldValueKey fieldValueKey) throws NoSuchObjectException;
}
