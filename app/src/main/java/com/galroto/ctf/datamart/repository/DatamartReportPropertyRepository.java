/*
 * Declares persistence for key/value properties attached to a report: a creator that stores one
 * property under a report id, and a lookup returning all properties for that id.
 */
package com.galroto.ctf.datamart.repository;

import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.datamart.model.DatamartReportProperty;
import com.jalvinex.sf.common.InvalidNameException;

import java.util.Collection;

public interface DatamartReportPropertyRepository extends BaseRepository<DatamartReportProperty> {

    public DatamartReportProperty create (String reportId, String key, String value)
            throws InvalidNameException, ObjectAlreadyExistsException;

    public Collection findByReportId (String reportId);

}
