/*
 * Struts form bean that carries a replica server's id, name, description and three Integer command
 * settings between a page and its action, with a getter and setter for each field. Struts calls
 * reset before it fills the bean from request parameters, so each field starts out null and a
 * value left out of the request stays null.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Action Form for a replica server.
 */

public class ReplicaServerForm extends SfValidatorForm {

    private static final long serialVersionUID = -654762546541915257L;
    private String mReplicaId;
    private String mName;
    private String mDescription;
    /**
     * These are Integer rather than int so that a missing value can be held as null. Callers
     * reading them must allow for null, because reset sets every one of them to null.
     */
    private Integer mCommandPollPeriod;
    private Integer mCommandConcurrencyLong;
    private Integer mCommandConcurrencyShort;

    /**
     * Clears all six fields to null. A field the request does not send then reads as null rather
     * than keeping a value from an earlier use of the bean.
     */
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        setReplicaId(null);
        setName(null);
        setDescription(null);
        setCommandPollPeriod(null);
        setCommandConcurrencyLong(null);
        setCommandConcurrencyShort(null);
    }

    public String getReplicaId() {
        return mReplicaId;
    }

    public void setReplicaId(String replicaId) {
        this.mReplicaId = replicaId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }
    /**
     * @return Returns the commandPollPeriod.
     */
    public Integer getCommandPollPeriod() {
        return mCommandPollPeriod;
    }
    /**
     * @param newCommandPollPeriod The commandPollPeriod to set.
     */
    public void setCommandPollPeriod(Integer newCommandPollPeriod) {
        this.mCommandPollPeriod = newCommandPollPeriod;
    }
    /**
     * @return Returns the commandConcurrencyLong.
     */
    public Integer getCommandConcurrencyLong() {
        return mCommandConcurrencyLong;
    }
    /**
     * @param newCommandConcurrencyLong The commandConcurrencyLong to set.
     */
    public void setCommandConcurrencyLong(Integer newCommandConcurrencyLong) {
        this.mCommandConcurrencyLong = newCommandConcurrencyLong;
    }
    /**
     * @return Returns the commandConcurrencyShort.
     */
    public Integer getCommandConcurrencyShort() {
        return mCommandConcurrencyShort;
    }
    /**
     * @param newCommandConcurrencyShort The commandConcurrencyShort to set.
     */
    public void setCommandConcurrencyShort(Integer newCommandConcurrencyShort) {
        this.mCommandConcurrencyShort = newCommandConcurrencyShort;
    }

}
