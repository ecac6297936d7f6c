/*
 * Carries a team chart command's output: the chart data JSON, the labels from ChartSummaryHelper
 * and a response type. The result starts as an empty JSON object, while labels and type stay null
 * until set.
 */
package com.galroto.ctf.saturn.client.apps.chart;

import org.json.simple.JSONObject;

/**
 * The response object for a chart data request.
 *
 */
public class TeamSummaryChartDataResponse {
    private JSONObject mResult = new JSONObject();
    private TeamSummaryChartDataResponseType mResponseType;
    private JSONObject mLabels;

    public JSONObject getResult() {
        return mResult;
    }
    
    public JSONObject getLabels() {
        return mLabels;
    }

    public void setResult(JSONObject result) {
        this.mResult = result;
    }

    public void setLabels(JSONObject labels) {
        this.mLabels = labels;
    }

    public TeamSummaryChartDataResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(TeamSummaryChartDataResponseType responseType) {
        this.mResponseType = responseType;
    }


}
