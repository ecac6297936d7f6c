/*
 * Holds the single yes-or-no answer to a pre-commit check, bound to the SCMPreCommitResponse
 * element.
 */
package com.galroto.teamforge.ia;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Whether an SCM commit may proceed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"result"})
@XmlRootElement(name = "SCMPreCommitResponse")
public class SCMPreCommitResponse implements Serializable {

    private static final long serialVersionUID = 1L;
    // A primitive, so it starts as false: a response that was never set, or was read from XML
    // without a result element, says the commit may not proceed.
    protected boolean result;

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean value) {
        this.result = value;
    }

}
