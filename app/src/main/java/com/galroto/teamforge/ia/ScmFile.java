/*
 * Describes one changed file by name, version and status, with a second name and version in the
 * ref fields; as a named complex type with no root element, it only appears nested inside other
 * messages.
 */
package com.galroto.teamforge.ia;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A file changed by an SCM commit.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ScmFile", propOrder = {"fileName", "version", "status", "refFileName", "refVersion"})
public class ScmFile implements Serializable {

    private static final long serialVersionUID = 1L;
    protected String fileName;
    protected String version;
    // A free string; no set of allowed values is checked here.
    protected String status;
    // Null when the message carries no refFileName; this class does not tie it to fileName or
    // version.
    protected String refFileName;
    protected String refVersion;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String value) {
        this.fileName = value;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

    public String getRefFileName() {
        return refFileName;
    }

    public void setRefFileName(String value) {
        this.refFileName = value;
    }

    public String getRefVersion() {
        return refVersion;
    }

    public void setRefVersion(String value) {
        this.refVersion = value;
    }

}
