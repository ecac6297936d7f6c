/*
 * Declares the repository contract for team chart data: per-priority open counts and
 * open-versus-closed counts, each looked up by a team's numeric surrogate id.
 */
package com.galroto.ctf.ejb.chart.domain;

import com.galroto.ctf.dataobject.chart.OpenByPriorityDataPoint;
import com.galroto.ctf.dataobject.chart.OpenVsCloseDataPoint;
import com.galroto.ctf.ejb.common.domain.Repository;

import java.util.List;

public interface ChartRepository extends Repository {

    public List<OpenByPriorityDataPoint> getTeamOpenByPriorityData(int teamSurrogateId);

    public List<OpenVsCloseDataPoint> getTeamOpenVsCloseData(int teamSurrogateId);

}
