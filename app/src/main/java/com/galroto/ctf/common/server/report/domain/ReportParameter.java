package com.galroto.ctf.common.server.report.domain;

/**
 * One parameter value of a saved report.
 */
public interface ReportParameter {

    String getParameterName();

    /**
     * @return the serialized value of the parameter
     */
    byte[] getParameterValue();
}
