/*
 * Declares two chart-data lookups, each returning a list of data points for one team id.
 */
package com.galroto.ctf.chart.service;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.dataobject.chart.OpenByPriorityDataPoint;
import com.galroto.ctf.dataobject.chart.OpenVsCloseDataPoint;

import java.util.List;

/**
 * Local business interface of the ChartServiceImpl session bean.
 */
public interface ChartService {

    /**
     * The session key is a varargs parameter, so callers may pass none or several.
     */
    List<OpenByPriorityDataPoint> getTeamOpenByPriorityData(String teamId, String... userSessionKey)
            throws NoSuchObjectException;

    List<OpenVsCloseDataPoint> getTeamOpenVsCloseData(String teamId, String... userSessionKey)
            throws NoSuchObjectException;
}
