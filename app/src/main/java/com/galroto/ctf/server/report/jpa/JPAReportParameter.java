package com.galroto.ctf.server.report.jpa;

import com.galroto.ctf.common.server.report.domain.ReportParameter;

import java.io.Serializable;
import java.util.Arrays;

import javax.persistence.Basic;
import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Domain object for REPORT_PARAMETER table.
 *
 *
 */
@Entity
@Cacheable
@Table(name = "report_parameter")
public class JPAReportParameter implements ReportParameter, Serializable {
    private static final long serialVersionUID = -1597571648941532799L;
    /**
     * The mapping annotations sit on the getters, so the provider uses property access. The
     * getter/setter pairs, not these fields, define the persistent properties.
     */
    private int surrogateId;
    private String parameterName;
    private byte[] parameterValue;
    private JPAReport report;

    /**
     * Gets the surrogate id.
     *
     * @return the surrogate id
     */
    @Id
    @Column(name = "surrogate_id")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "report_parameter_seq_gen")
    @SequenceGenerator(
            name = "report_parameter_seq_gen",
            sequenceName = "report_parameter_key_seq",
            allocationSize = 77)
    public int getSurrogateId() {
        // Ids are taken from report_parameter_key_seq in blocks of 77 per database fetch. The
        // database sequence must increment by that same size, or generated keys can overlap.
        return surrogateId;
    }

    /**
     * Sets the surrogate id.
     *
     * @param surrogateId
     *            the new surrogate id
     */
    public void setSurrogateId(int surrogateId) {
        this.surrogateId = surrogateId;
    }

    /**
     * Gets the parameter name.
     *
     * @return the parameter name
     */
    @Basic
    @Column(name = "parameter_name")
    public String getParameterName() {
        return parameterName;
    }

    /**
     * Sets the parameter name.
     *
     * @param name
     *            the new parameter name
     */
    public void setParameterName(String name) {
        this.parameterName = name;
    }

    /**
     * Gets the parameter value.
     *
     * @return the parameter value
     */
    @Basic
    @Column(name = "parameter_value")
    public byte[] getParameterValue() {
        return parameterValue;
    }

    /**
     * Sets the parameter value.
     *
     * @param value
     *            the new parameter value
     */
    public void setParameterValue(byte[] value) {
        this.parameterValue = value;
    }

    /**
     * Gets the report.
     *
     * @return the report
     */
    @ManyToOne
    @JoinColumn(name = "report_id")
    public JPAReport getReport() {
        // This side holds the report_id foreign key. Setting the report here is what stores the
        // link.
        return report;
    }

    /**
     * Sets the report.
     *
     * @param report
     *            the new report
     */
    public void setReport(JPAReport report) {
        this.report = report;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Arrays.toString prints each byte as a number, so {1, 2} gives "[1, 2]". A null value
        // gives "null".
        return "JPAReportParameter [surrogateId=" + surrogateId +
                ", parameterName=" + parameterName + ", parameterValue=" +
                Arrays.toString(parameterValue) + ", report=" +
                report + "]";
    }
}
