/*
 * Declares persistence for report records, looked up by object type, by object type and time scale
 * together, or by site-wide versus project-wide scope. Its creator takes caller-supplied
 * timestamps.
 */
package com.galroto.ctf.datamart.repository;

import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.datamart.model.DatamartReport;
import com.jalvinex.sf.common.InvalidNameException;

import java.util.Collection;
import java.util.Date;

public interface DatamartReportRepository extends BaseRepository<DatamartReport> {

    public DatamartReport create (String objectType, String timeScale, String label,
            String description, String chartUrl,Date dateCreated, Date dateLastModified)
            throws InvalidNameException, ObjectAlreadyExistsException;

    public Collection findByObjectType (String objectType);

    public DatamartReport findByTypeAndTime (String objectType, String timeScale);

    public Collection findAllSiteWideReports ();

    public Collection findAllProjectWideReports ();

}
