/*
 * Holds the inputs of the team chart commands: the team id for the team and chart services, and a
 * project path string naming the project in titles.
 */
package com.galroto.ctf.saturn.client.apps.chart;

import javax.enterprise.context.Dependent;

@Dependent
public class TeamSummaryChartDataRequest {
    private String mTeamId;
    private String mProjectPath;
    
    public String getTeamId() {
        return mTeamId;
    }
    
    public void setTeamId(String teamId) {
        this.mTeamId = teamId;
    }

    public String getProjectPath() {
        return mProjectPath;
    }

    public void setProjectPath(String projectPath) {
        this.mProjectPath = projectPath;
    }
}
