/*
 * Implements the chart repository by running named Hibernate queries through the JPA entity
 * manager's underlying session. Both methods take the same steps: unwrap the session, load the
 * named query, bind the team surrogate id, and map each result row onto a data-point bean by
 * column alias.
 */
package com.galroto.ctf.ejb.chart.domain;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.dataobject.chart.OpenByPriorityDataPoint;
import com.galroto.ctf.dataobject.chart.OpenVsCloseDataPoint;
import com.galroto.ctf.ejb.common.domain.JPARepository;

import java.util.List;

import javax.enterprise.context.Dependent;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;

@Dependent
public class JPAChartRepository extends JPARepository implements ChartRepository {

    private static final Logger smLogger =
        Logger.getLogger(JPAChartRepository.class);

    @Override
    public List<OpenByPriorityDataPoint> getTeamOpenByPriorityData(
        int teamSurrogateId
    ) {
        // Unwrapping to a Hibernate Session is needed because the named-query lookup and result
        // transformer used here are Hibernate APIs, not JPA ones.
        Session hibernateSession =
            getEntityManager().unwrap(org.hibernate.Session.class);
        Query query = hibernateSession.getNamedQuery(
            "getTeamOpenByPrioChartData"
        );
        query.setParameter("teamSurrogateId", teamSurrogateId);
        // aliasToBean fills bean properties whose names match the query's column aliases, so the
        // named query's aliases must match the data point's property names.
        query.setResultTransformer(
            Transformers.aliasToBean(OpenByPriorityDataPoint.class)
        );
        return query.list();
    }

    @Override
    public List<OpenVsCloseDataPoint> getTeamOpenVsCloseData(
        int teamSurrogateId
    ) {
        Session hibernateSession =
            getEntityManager().unwrap(org.hibernate.Session.class);
        Query query = hibernateSession.getNamedQuery(
            "getTeamOpenVsCloseChartData"
        );
        query.setParameter("teamSurrogateId", teamSurrogateId);
        query.setResultTransformer(
            Transformers.aliasToBean(OpenVsCloseDataPoint.class)
        );
        return query.list();
    }

}
