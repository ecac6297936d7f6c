/*
 * Stores one name and value pair attached to a command execution as a row of its own. The foreign
 * key to the execution is written from this side, so callers must set commandExecution on each
 * parameter as well as adding it to the execution's collection. Equality and hashing rest on the
 * generated id alone.
 */
package com.galroto.tf.server.apps.replication.domain;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.domain.Base;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * Class that represents replication command parameters. Aimed to store properties
 * of the {@link com.galroto.tf.server.apps.replication.domain.ReplicaCommand}.
 */
@Entity
@Table(name = "replica_command_param")
public class ReplicaCommandParameter extends Base {

    @Transient
    protected Logger mLogger = Logger.getLogger(getClass().getName());

    /**
     * String key drawn from its own database sequence through a custom Hibernate generator.
     */
    @Id
    @GenericGenerator(name="COMMAND_PARAM_SEQ", strategy="com.galroto.ctf.idgeneration.StringSequenceGenerator",
            parameters={@Parameter(name="sequence", value="replica_command_param_key_seq")})
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "COMMAND_PARAM_SEQ")
    private String id;

    /**
     * Owning side of the link: this field's value is what fills COMMAND_EXEC_ID. Saving or
     * updating a parameter also saves or updates its execution.
     */
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "COMMAND_EXEC_ID", nullable = true, updatable = true, insertable = true)
    @Cascade(CascadeType.SAVE_UPDATE)
    private ReplicaCommandExecution commandExecution;

    /**
     * Name and value are insert-only; changing them after the first save is not written.
     */
    @Column(name = "NAME", updatable = false)
    private String name;

    @Column(name = "VALUE", updatable = false)
    private String value;

    public ReplicaCommandParameter() {}

    /**
     * Includes the execution's own toString, so printing a parameter also prints its execution.
     */
    @Override
    public String toString() {
        return name + " , " + value + " > " + commandExecution;
    }

    public ReplicaCommandParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Hash and equality use only id, so they stay consistent with each other.
     */
    @Override
    public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

    @Override
    public boolean equals(Object otherCmdExec) {
        if (this == otherCmdExec) {
			return true;
		}
        if (otherCmdExec == null) {
			return false;
		}
        if (getClass() != otherCmdExec.getClass()) {
			return false;
		}
        ReplicaCommandParameter other = (ReplicaCommandParameter) otherCmdExec;
        if (id == null && other.id != null) {
			return false;
		}
        if (id != null && !id.equals(other.id)) {
			return false;
		}
        return true;
    }

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	public ReplicaCommandExecution getCommandExecution() {
		return commandExecution;
	}

	public void setCommandExecution(ReplicaCommandExecution commandExecution) {
		this.commandExecution = commandExecution;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getPrefix() {
		return "";
	}

}
