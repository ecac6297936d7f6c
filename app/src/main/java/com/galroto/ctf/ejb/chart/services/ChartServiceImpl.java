/*
 * Serves team chart data by resolving a team id to a team, reading raw counts from the chart
 * repository by surrogate id, then padding the result so every expected category appears and
 * sorting it into a fixed display order. Both methods share this flow, and categories with no rows
 * from the repository appear with a count of zero.
 */
package com.galroto.ctf.ejb.chart.services;

import com.galroto.ctf.chart.service.ChartService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.dataobject.chart.OpenByPriorityDataPoint;
import com.galroto.ctf.dataobject.chart.OpenVsCloseDataPoint;
import com.galroto.ctf.ejb.SessionContextInterceptor;
import com.galroto.ctf.ejb.chart.domain.ChartRepository;
import com.galroto.ctf.team.service.TeamService;
import com.jalvinex.sf.server.services.tracker.TrackerConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

@Singleton
@Local({ChartService.class})
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@Interceptors({SessionContextInterceptor.class})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class ChartServiceImpl implements ChartService {

    @Inject
    ChartRepository chartRepository;

    @Inject
    TeamService teamService;

    public List<OpenByPriorityDataPoint> getTeamOpenByPriorityData(
        String teamId, 
        String ... userSessionKey
    ) throws NoSuchObjectException {
        Team team = null;
        try {
            // The lookup runs with an empty session-key array rather than the caller's keys, and a
            // permission failure is reported as a missing team, so callers see one kind of error.
            team = teamService.getTeamData(teamId, new String[]{});
        } catch(PermissionDeniedException ex) {
            throw new NoSuchObjectException(teamId);
        }
        List<OpenByPriorityDataPoint> actualData = chartRepository.getTeamOpenByPriorityData(team.getSurrogateId());
        List<OpenByPriorityDataPoint> allPrioritiesChartData = new ArrayList<OpenByPriorityDataPoint>();
        // One point is added per entry of PRIORITY_ARRAY: if the repository returned a point equal
        // (by its equals) to the zero-count placeholder for that priority, that point is used,
        // else the placeholder, so the chart has every priority.
        for (int i=0; i < TrackerConstants.PRIORITY_ARRAY.length; i++) {
            OpenByPriorityDataPoint dataPoint = new OpenByPriorityDataPoint(TrackerConstants.PRIORITY_ARRAY[i], 0);
            allPrioritiesChartData.add(actualData.contains(dataPoint) ?  actualData.get(actualData.indexOf(dataPoint)) :  dataPoint);
        }
        Collections.sort(allPrioritiesChartData, new Comparator<OpenByPriorityDataPoint>() {
            @Override
            public int compare(OpenByPriorityDataPoint o1, OpenByPriorityDataPoint o2) {
                // Priority 0 sorts after every other priority and the rest sort ascending, so
                // priorities 0, 3, 1 come out as 1, 3, 0.
                if (o2.getPriority() == 0)
                    return -1;
                else if (o1.getPriority() == 0)
                    return 1;
                else
                    return o1.getPriority() - o2.getPriority();
            }
        });
        return allPrioritiesChartData;
    }

    public List<OpenVsCloseDataPoint> getTeamOpenVsCloseData(
        String teamId, 
        String ... userSessionKey
    ) throws NoSuchObjectException { 
        Team team = null;
        try {
            team = teamService.getTeamData(teamId, new String[]{});
        } catch(PermissionDeniedException ex) {
            throw new NoSuchObjectException(teamId);
        }
        List<OpenVsCloseDataPoint> actualData = chartRepository.getTeamOpenVsCloseData(team.getSurrogateId());
        List<OpenVsCloseDataPoint> allStatusClassChartData = new ArrayList<OpenVsCloseDataPoint>();
        // Same padding as for priorities, but over a fixed pair of status classes, so the list
        // holds exactly these two entries.
        String[] allStatusClass = new String[]{"Open", "Close"};
        for (int i=0; i < allStatusClass.length; i++) {
            OpenVsCloseDataPoint dataPoint = new OpenVsCloseDataPoint(allStatusClass[i], 0);
            allStatusClassChartData.add(actualData.contains(dataPoint) ?  actualData.get(actualData.indexOf(dataPoint)) :  dataPoint);
        }
        Collections.sort(allStatusClassChartData, new Comparator<OpenVsCloseDataPoint>() {
            @Override
            public int compare(OpenVsCloseDataPoint o1, OpenVsCloseDataPoint o2) {
                // Reversed string order: because "Open" compares greater than "Close", Open comes
                // first.
                return o2.getStatusClass().compareTo(o1.getStatusClass());
            }
        });
        return allStatusClassChartData;
    }

}
