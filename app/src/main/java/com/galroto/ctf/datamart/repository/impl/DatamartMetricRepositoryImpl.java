/*
 * Persists metrics that belong to a report and looks them up by report, optionally narrowed to one
 * family, via named JPA queries. Creation fills a fresh entity with fixed initial bookkeeping
 * values and the caller's fields, then passes it to the base class to persist. Unlike the
 * key-based repositories, it calls no key generator.
 */
package com.galroto.ctf.datamart.repository.impl;

import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.datamart.model.DatamartMetric;
import com.galroto.ctf.datamart.repository.DatamartMetricRepository;
import com.jalvinex.sf.common.InvalidNameException;

import java.util.Collection;
import java.util.Date;

import javax.enterprise.context.Dependent;

/**
 * CDI Dependent scope ties each instance to the bean it is injected into.
 */
@Dependent
public class DatamartMetricRepositoryImpl extends BaseRepositoryImpl<DatamartMetric> implements DatamartMetricRepository {

    public DatamartMetricRepositoryImpl () {
        super(DatamartMetric.class);
    }

    @Override
    public DatamartMetric create (String reportId, String datamartVersion, String label,
            String family, String query, String permission, String description,
            boolean isEnabled, Date dateCreated, Date dateLastModified)
            throws InvalidNameException, ObjectAlreadyExistsException {
        // This method sets no id itself, unlike the property and drill-down repositories, which
        // assign a generated GUID before persisting.
        DatamartMetric item = new DatamartMetric ();
        // Every new metric starts at version 100 and is marked not deleted; callers cannot choose
        // these initial values through this method.
        item.setVersion(100);
        // Timestamps are stored exactly as the caller passes them; none is generated here, so
        // creation and modification dates can differ if the caller chooses.
        item.setDateCreated(dateCreated);
        item.setDateLastModified(dateLastModified);
        item.setDeleted(false);
        item.setReportId(reportId);
        item.setDatamartVersion(datamartVersion);
        item.setLabel(label);
        item.setFamily(family);
        item.setQuery(query);
        item.setPermission(permission);
        item.setDescription(description);
        item.setEnabled(isEnabled);
        // The base create runs last, after every field is populated, and the same in-memory entity
        // is returned to the caller.
        super.create(item);
        return item;
    }

    @Override
    public DatamartMetric findByReportAndFamily (String reportId, String family) {
        // JPA getSingleResult throws NoResultException when no metric matches the report and
        // family, and NonUniqueResultException when two or more do, so callers handle those cases
        // as exceptions rather than a null return.
        return this
                .getEntityManager()
                .createNamedQuery("DatamartMetric.findByReportAndFamily", DatamartMetric.class)
                .setParameter("reportId", reportId)
                .setParameter("family", family)
                .getSingleResult();
    }

    @Override
    public Collection findByReport (String reportId) {
        // Returns every metric of the report via getResultList, which is empty rather than null
        // for a report with no metrics.
        return this
                .getEntityManager()
                .createNamedQuery("DatamartMetric.findByReport", DatamartMetric.class)
                .setParameter("reportId", reportId)
                .getResultList();
    }

}
