/*
 * Groups the changes recorded under one named audit operation, together with its status and
 * creation date. The change list is copied at construction, may be null, and grows through
 * addChange. findChange looks up an existing change by property name and type, so callers can
 * avoid adding a second change for the same property.
 */
package com.galroto.ctf.rest.foundation.entities.auditing;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

@ApiModel(
    value = "Audit Operation",
    description = "Represents an audit operation (collection of changes)")
@JsonTypeName("audit-operation")
@EntityVersion(1)
public class AuditOperationEntity extends AbstractEntity {

    private final String operation;
    /**
     * The Date reference passed to the constructor is kept and returned by getDateCreated without
     * copying, so it is shared with the caller.
     */
    private final Date dateCreated;
    private final String status;
    /**
     * Null when no changes were given or added; addChange creates the list on first use.
     */
    private List<AuditChangeEntity> changes;

    @JsonCreator
    @SuppressFBWarnings(value="EI_EXPOSE_REP2")
    public AuditOperationEntity(@JsonProperty("operation") String operation,
                                @JsonProperty("status") String status,
                                @JsonProperty("dateCreated") Date dateCreated,
                                @JsonProperty("changes") List<AuditChangeEntity> changes) {
        this.operation = operation;
        this.status = status;
        this.dateCreated = dateCreated;
        // Copying means later edits to the caller's list do not alter this entity. A null argument
        // keeps the list null, so NON_EMPTY leaves it out of the JSON.
        this.changes = (changes == null) ? null : new ArrayList<>(changes);
    }

    @ApiModelProperty(value = "Operation name", required = true)
    @JsonProperty("operation")
    public String getOperation() {
        return operation;
    }

    @ApiModelProperty(value = "Date of the operation", required = true)
    @JsonProperty("dateCreated")
    @SuppressFBWarnings(value="EI_EXPOSE_REP")
    public Date getDateCreated() {
        return dateCreated;
    }

    @ApiModelProperty(value = "Operation status", required = true)
    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    @ApiModelProperty(value = "List of changes performed as part of this operation", required = false)
    @JsonProperty("changes")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<AuditChangeEntity> getChanges() {
        return changes;
    }

    @JsonIgnore
    public AuditChangeEntity findChange(String property, String propertyType) {
        AuditChangeEntity result = null;
        if (changes != null) {
            Optional<AuditChangeEntity> opt = changes.stream()
                .filter(ch -> {
                    return StringUtil.isEqual(property, ch.getPropertyName()) &&
                           StringUtil.isEqual(propertyType, ch.getPropertyType());
                })
                .findFirst();
            if (opt.isPresent()) {
                result = opt.get();
            }
        }
        return result;
    }

    @JsonIgnore
    public void addChange(AuditChangeEntity ace) {
        if (changes == null) {
            changes = new ArrayList<>();
        }
        changes.add(ace);
    }
}
