/*
 * Maps one row of scm_replica, which describes a replica server: its approval state, connection
 * settings, command polling and concurrency limits, managing and master system IDs, and time of
 * last contact. Approval has three states, and a null approvalState means pending; isPending,
 * isAuthorized and isDenied are all derived from that field. The named queries select servers by
 * master external system ID, by approval state, or by both. Equality and hashing use only hostname
 * and port, never the generated key.
 */
package com.galroto.tf.server.apps.replication.domain;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.domain.Base;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

@Entity
@Table(name = "scm_replica")
@NamedQueries({
        // These query names carry no entity prefix, and callers look them up by these exact
        // strings. Both master-system queries bind the value as externalSystemId.
        @NamedQuery(name = "findByMasterExternalSystemId", query = "SELECT r FROM ReplicaServer r WHERE r.masterExternalSystemId = :externalSystemId"),
        @NamedQuery(name = "findAllByApprovalState", query = "SELECT r FROM ReplicaServer r WHERE r.approvalState = :approvalState"),
        @NamedQuery(name = "findByMasterExternalSystemIdAndApprovalState", query = "SELECT r FROM ReplicaServer r WHERE r.masterExternalSystemId = :externalSystemId and r.approvalState = :approvalState") })
public class ReplicaServer extends Base {

    // There is no pending constant, because pending is represented by a null approvalState. Values
    // are stored by name, so renaming a constant breaks the reading of existing rows.
    public static enum ApprovalState {
        APPROVED, DENIED
    }

    ;

    @Transient
    protected Logger mLogger = Logger.getLogger(this.getClass().getName());

    @GenericGenerator(name = "REPLICA_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = {
            @Parameter(name = "sequence", value = "scm_replica_key_seq") })
    @Id
    @GeneratedValue(generator = "REPLICA_SEQ")
    private String id;

    // The column allows null, and null is the pending state that isPending tests for.
    @Column(name = "APPROVAL_STATE")
    @Enumerated(EnumType.STRING)
    private ApprovalState approvalState;

    @Column(name = "NAME", nullable = false)
    private String name;

    @Column(name = "DESCRIPTION")
    private String description;

    // unique declares a single-column constraint for generated schemas, so two rows cannot share a
    // hostname even when their ports differ.
    @Column(name = "HOSTNAME", unique = true)
    private String hostname;

    @Column(name = "MANAGED_BY_ID", nullable = false)
    private String managedById;

    @Column(name = "MASTER_EXTERNAL_SYSTEM_ID", nullable = false)
    private String masterExternalSystemId;

    // A primitive boolean, so a new instance defaults to false. The Integer settings below start
    // as null, and their non-null columns reject a flush until they are set.
    @Column(name = "SSL", nullable = false)
    private boolean ssl;

    @Column(name = "PORT", nullable = false)
    private Integer port;

    @Column(name = "CONTEXT_PATH", nullable = false)
    private String contextPath;

    @Column(name = "VIEWER_PATH", nullable = false)
    private String viewerPath;

    @Column(name = "CONSOLE_PORT", nullable = false)
    private Integer consolePort;

    @Column(name = "CMD_POLL_PERIOD", nullable = false)
    private Integer commandPollPeriod;

    @Column(name = "CMD_CONCURRENCY_LONG", nullable = false)
    private Integer commandConcurrencyLong;

    @Column(name = "CMD_CONCURRENCY_SHORT", nullable = false)
    private Integer commandConcurrencyShort;

    // This timestamp column accepts null and stays null until it is set. TIMESTAMP keeps the time
    // of day as well as the date.
    @Column(name = "DATE_LAST_CONTACT", nullable = true)
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateLastContact;

    @Override
    public int hashCode() {
        // Null-safe: a null hostname or port contributes 0. With both null, the result is
        // 31*(31*1+0)+0 = 961. With a null hostname and port 8080, it is 961+8080 = 9041, because
        // an Integer hashes to its own value.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((hostname == null) ? 0 : hostname.hashCode());
        result = prime * result + ((port == null) ? 0 : port.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ReplicaServer other = (ReplicaServer) obj;
        // Compares hostname, then port, each null-safe, in step with hashCode. id, name and every
        // other field are ignored, so two unsaved instances with the same host and port are equal.
        if (hostname == null) {
            if (other.hostname != null) {
                return false;
            }
        } else if (!hostname.equals(other.hostname)) {
            return false;
        }
        if (port == null) {
            if (other.port != null) {
                return false;
            }
        } else if (!port.equals(other.port)) {
            return false;
        }
        return true;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ApprovalState getApprovalState() {
        return approvalState;
    }

    public void setApprovalState(ApprovalState newApprovalState) {
        this.approvalState = newApprovalState;
    }

    // True while no approval decision is stored; this is the only check that treats a null state
    // as a state.
    public boolean isPending() {
        return approvalState == null;
    }

    public boolean isAuthorized() {
        // isPending runs first, so equals is never called on a null state. A pending server is
        // therefore neither authorized nor denied.
        return (!isPending() && approvalState.equals(ApprovalState.APPROVED));
    }

    public boolean isDenied() {
        return (!isPending() && approvalState.equals(ApprovalState.DENIED));
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String newHostname) {
        this.hostname = newHostname;
    }

    public String getManagedById() {
        return managedById;
    }

    public void setManagedById(String managedById) {
        this.managedById = managedById;
    }

    public String getMasterExternalSystemId() {
        return masterExternalSystemId;
    }

    public void setMasterExternalSystemId(String masterExternalSystemId) {
        this.masterExternalSystemId = masterExternalSystemId;
    }

    public Date getDateLastContact() {
        return dateLastContact;
    }

    public void setDateLastContact(Date dateLastContact) {
        this.dateLastContact = dateLastContact;
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Integer getConsolePort() {
        return consolePort;
    }

    public void setConsolePort(Integer consolePort) {
        this.consolePort = consolePort;
    }

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public String getViewerPath() {
        return viewerPath;
    }

    public void setViewerPath(String viewerPath) {
        this.viewerPath = viewerPath;
    }

    public Integer getCommandPollPeriod() {
        return commandPollPeriod;
    }

    public void setCommandPollPeriod(Integer newCommandPollPeriod) {
        this.commandPollPeriod = newCommandPollPeriod;
    }

    public Integer getCommandConcurrencyLong() {
        return commandConcurrencyLong;
    }

    public void setCommandConcurrencyLong(Integer newCommandConcurrencyLong) {
        this.commandConcurrencyLong = newCommandConcurrencyLong;
    }

    public Integer getCommandConcurrencyShort() {
        return commandConcurrencyShort;
    }

    public void setCommandConcurrencyShort(Integer newCommandConcurrencyShort) {
        this.commandConcurrencyShort = newCommandConcurrencyShort;
    }

    public String getPrefix() {
        return "replica";
    }

}
