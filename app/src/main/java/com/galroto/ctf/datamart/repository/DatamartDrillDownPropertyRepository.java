/*
 * Declares the persistence operations for key/value properties attached to a drill-down: creating
 * one property under a drill-down id, and listing every property stored for a given drill-down id.
 */
package com.galroto.ctf.datamart.repository;

import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.datamart.model.DatamartDrillDownProperty;
import com.jalvinex.sf.common.InvalidNameException;

import java.util.Collection;

public interface DatamartDrillDownPropertyRepository extends BaseRepository<DatamartDrillDownProperty> {

    public DatamartDrillDownProperty create (String drillDownId, String key, String value)
            throws InvalidNameException, ObjectAlreadyExistsException;

    public Collection findByDrillDownId (String drillDownId);

}
