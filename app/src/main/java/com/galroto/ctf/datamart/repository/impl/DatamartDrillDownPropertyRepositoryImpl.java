/*
 * Stores and queries key/value properties of drill-downs through the JPA entity manager that
 * BaseRepositoryImpl supplies. Creation builds the entity in memory, gives it a GUID from the key
 * generator, fills the caller's values and then hands it to the base class to persist. The lookup
 * runs a named query bound to the drill-down id.
 */
package com.galroto.ctf.datamart.repository.impl;

import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.datamart.model.DatamartDrillDownProperty;
import com.galroto.ctf.datamart.repository.DatamartDrillDownPropertyRepository;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.DatamartDrillDownPropertyKey;

import java.util.Collection;

import javax.enterprise.context.Dependent;

/**
 * CDI Dependent scope ties each instance's lifecycle to the bean it is injected into, so no
 * instance is shared across injection points.
 */
@Dependent
public class DatamartDrillDownPropertyRepositoryImpl extends BaseRepositoryImpl<DatamartDrillDownProperty> implements DatamartDrillDownPropertyRepository {

    public DatamartDrillDownPropertyRepositoryImpl () {
        super(DatamartDrillDownProperty.class);
    }

    @Override
    public DatamartDrillDownProperty create (String drillDownId, String key, String value)
            throws InvalidNameException, ObjectAlreadyExistsException {
        DatamartDrillDownProperty item = new DatamartDrillDownProperty ();
        // The generator result is cast via Object to the key type, so a generator returning some
        // other type fails here with ClassCastException at run time; the key's GUID becomes the
        // entity id.
        DatamartDrillDownPropertyKey objectKey = (DatamartDrillDownPropertyKey) (Object)
                TfKeyGenerator.generate(DatamartDrillDownPropertyKey.class);
        item.setId(objectKey.getGuid());
        item.setDrillDownId(drillDownId);
        item.setKey(key);
        item.setValue(value);
        // The id and all fields are set before the base create is called, so the entity is
        // complete when persisted; any exception from that call propagates to the caller.
        super.create(item);
        return item;
    }

    @Override
    public Collection findByDrillDownId (String drillDownId) {
        // JPA getResultList returns an empty list rather than null when the drill-down has no
        // properties.
        return this
                .getEntityManager()
                .createNamedQuery("DatamartDrillDownProperty.findByDrillDownId", DatamartDrillDownProperty.class)
                .setParameter("drillDownId", drillDownId)
                .getResultList();
    }

}
