/*
 * Verdict on a pre-commit check: a flag saying whether the commit is valid and a message, written
 * in that order under the root element DetailedSCMPreCommitResponse.
 */
package com.galroto.teamforge.ia;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Whether an SCM commit is valid, with a message explaining why not.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"validCommit", "commitValidityMessage"})
@XmlRootElement(name = "DetailedSCMPreCommitResponse")
public class DetailedSCMPreCommitResponse implements Serializable {

    private static final long serialVersionUID = 1L;
    // A primitive boolean, so a fresh object, or a reply that lacks this element, reads as false,
    // meaning not valid.
    protected boolean validCommit;
    protected String commitValidityMessage;

    public boolean isValidCommit() {
        return validCommit;
    }

    public void setValidCommit(boolean value) {
        this.validCommit = value;
    }

    public String getCommitValidityMessage() {
        return commitValidityMessage;
    }

    public void setCommitValidityMessage(String value) {
        this.commitValidityMessage = value;
    }

}
