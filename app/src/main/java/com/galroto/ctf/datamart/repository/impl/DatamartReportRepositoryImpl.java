/*
 * Persists reports and finds them by object type, by object type plus time scale, or by site-wide
 * or project-wide scope, using named JPA queries through the base class's entity manager. Creation
 * sets fixed initial bookkeeping values and the caller's fields on a fresh entity, then lets the
 * base class persist it. The two scope queries take no parameters, so their filtering lives
 * entirely in the named query definitions.
 */
package com.galroto.ctf.datamart.repository.impl;

import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.datamart.model.DatamartReport;
import com.galroto.ctf.datamart.repository.DatamartReportRepository;
import com.jalvinex.sf.common.InvalidNameException;

import java.util.Collection;
import java.util.Date;

import javax.enterprise.context.Dependent;

/**
 * CDI Dependent scope gives each injection point its own instance, living as long as the bean that
 * holds it.
 */
@Dependent
public class DatamartReportRepositoryImpl extends BaseRepositoryImpl<DatamartReport> implements DatamartReportRepository {

    public DatamartReportRepositoryImpl () {
        super(DatamartReport.class);
    }

    @Override
    public DatamartReport create (String objectType, String timeScale, String label,
            String description, String chartUrl,Date dateCreated, Date dateLastModified)
            throws InvalidNameException, ObjectAlreadyExistsException {
        // This method sets no id itself, unlike the repositories that assign a generated GUID
        // before persisting.
        DatamartReport item = new DatamartReport ();
        // Every new report starts at version 100 and, further down, is marked not deleted; callers
        // cannot set either value through this method.
        item.setVersion(100);
        item.setObjectType(objectType);
        item.setTimeScale(timeScale);
        item.setLabel(label);
        item.setDescription(description);
        item.setChartUrl(chartUrl);
        // Both timestamps come from the caller unchanged; nothing here reads a clock.
        item.setDateCreated(dateCreated);
        item.setDateLastModified(dateLastModified);
        item.setDeleted(false);
        super.create(item);
        return item;
    }

    @Override
    public Collection findByObjectType (String objectType) {
        // Several reports can share an object type, so this returns a list, empty rather than null
        // when none match.
        return this
                .getEntityManager()
                .createNamedQuery("DatamartReport.findByObjectType", DatamartReport.class)
                .setParameter("objectType", objectType)
                .getResultList();
    }

    @Override
    public DatamartReport findByTypeAndTime (String objectType, String timeScale) {
        // JPA getSingleResult throws NoResultException when no report has this object type and
        // time scale, and NonUniqueResultException if two or more do. For example, two stored
        // reports with the same type and scale make every lookup for that pair fail instead of
        // returning either one.
        return this
                .getEntityManager()
                .createNamedQuery("DatamartReport.findByTypeAndTime", DatamartReport.class)
                .setParameter("objectType", objectType)
                .setParameter("timeScale", timeScale)
                .getSingleResult();
    }

    @Override
    public Collection findAllSiteWideReports () {
        // Binds no parameters; which reports count as site-wide is decided entirely by the named
        // query's definition.
        return this
                .getEntityManager()
                .createNamedQuery("DatamartReport.findAllSiteWideReports", DatamartReport.class)
                .getResultList();
    }

    @Override
    public Collection findAllProjectWideReports () {
        // Likewise parameterless; the project-wide filter lives in the named query, and an empty
        // list means no report qualifies.
        return this
                .getEntityManager()
                .createNamedQuery("DatamartReport.findAllProjectWideReports", DatamartReport.class)
                .getResultList();
    }

}
