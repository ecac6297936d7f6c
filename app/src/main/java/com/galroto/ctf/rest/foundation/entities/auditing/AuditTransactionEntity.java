/*
 * Represents one audit transaction on an object: who performed it, when, its optional comments and
 * the operations it contains, each holding property changes. Callers construct it with the
 * transaction id and then feed it history records through either merge method, which ignores
 * records for other transaction ids. Each merge finds or creates the operation by name and adds a
 * change only when that operation has none with the same property name and type, so the first
 * record seen for a property wins. Only the row-based merge also fills old and new value detail
 * maps, through setValueDetails.
 */
package com.galroto.ctf.rest.foundation.entities.auditing;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.galroto.ctf.dataobject.auditing.AuditChangeData;
import com.galroto.ctf.dataobject.auditing.AuditHistoryData;
import com.galroto.ctf.rest.foundation.controller.AuditController;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.jalvinex.sf.server.services.auditing.AuditHistoryRow;
import com.jalvinex.sf.server.services.field.UserValueDO;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

@ApiModel(
    value = "Audit Transaction",
    description = "Represents an audit transaction(collection of operations)")
@JsonTypeName("audit-transaction")
@EntityVersion(1)
public class AuditTransactionEntity extends AbstractEntity {

    private final String objectId;
    private final String id;
    private final String createdByUsername;
    private final String createdByFullname;
    private final Date dateCreated;
    private List<AuditOperationEntity> operations;
    /**
     * Null until setComments is called; the array is stored and returned as given, not copied.
     */
    private String[] comments;

    @JsonCreator
    @SuppressFBWarnings(value="EI_EXPOSE_REP2")
    public AuditTransactionEntity(@JsonProperty("id") String id,
                                  @JsonProperty("objectId") String objectId,
                                  @JsonProperty("createdByUsername") String createdByUsername,
                                  @JsonProperty("createdByFullname") String createdByFullname,
                                  @JsonProperty("dateCreated") Date dateCreated,
                                  @JsonProperty("operations") List<AuditOperationEntity> operations) {
        this.id = id;
        this.objectId = objectId;
        this.createdByUsername = createdByUsername;
        this.createdByFullname = createdByFullname;
        this.dateCreated = dateCreated;
        // The list is copied, so later edits to the argument do not affect this entity. Null stays
        // null, and the property is then left out of the JSON.
        this.operations = (operations == null) ? null : new ArrayList<>(operations);
        this.comments = null;
    }

    @ApiModelProperty(value = "Transaction id", required = true)
    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @ApiModelProperty(value = "TeamForge object id", required = true)
    @JsonProperty("objectId")
    public String getObjectId() {
        return objectId;
    }

    @ApiModelProperty(value = "Username of the user who performed the transaction", required = true)
    @JsonProperty("createdByUsername")
    public String getCreatedByUsername() {
        return createdByUsername;
    }

    @ApiModelProperty(value = "Full name of the user who performed the transaction", required = true)
    @JsonProperty("createdByFullname")
    public String getCreatedByFullname() {
        return createdByFullname;
    }

    @ApiModelProperty(value = "Date of the transaction", required = true)
    @JsonProperty("dateCreated")
    @SuppressFBWarnings(value="EI_EXPOSE_REP")
    public Date getDateCreated() {
        return dateCreated;
    }

    @ApiModelProperty(value = "Operations performed in this transaction", required = false)
    @JsonProperty("operations")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<AuditOperationEntity> getOperations() {
        return operations;
    }

    @ApiModelProperty(value = "Comments", required = false)
    @JsonProperty("comments")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @SuppressFBWarnings(value="EI_EXPOSE_REP")
    public String[] getComments() {
        return comments;
    }

    @JsonProperty("comments")
    @SuppressFBWarnings(value="EI_EXPOSE_REP2")
    public void setComments(String[] comments) {
        this.comments = comments;
    }

    @JsonIgnore
    public AuditOperationEntity findOperation(String operationKey) {
        AuditOperationEntity result = null;
        if (operations != null) {
            Optional<AuditOperationEntity> opt = operations.stream()
                .filter(op -> StringUtil.isEqual(operationKey, op.getOperation()))
                .findFirst();
            if (opt.isPresent()) {
                result = opt.get();
            }
        }
        return result;
    }

    @JsonIgnore
    public void addOperation(AuditOperationEntity aoe) {
        if (operations == null) {
            operations = new ArrayList<>();
        }
        operations.add(aoe);
    }

    @JsonIgnore
    public void merge(AuditHistoryRow ahr) {
        if (StringUtil.isEqual(ahr.getTransactionId().getGuid(), getId())) {
            AuditOperationEntity aoe = findOperation(ahr.getOperation());
            // A new operation takes its status and date from the first row that names it; later
            // rows with the same operation name do not update them.
            if (aoe == null) {
                aoe = new AuditOperationEntity(ahr.getOperation(),
                                               AuditController.getChangeStatusString(ahr.getChangeStatus()),
                                               ahr.getDateCreated(), null);
                addOperation(aoe);
            }
            // The name and type pair identifies a change within an operation, so a repeated row
            // for the same property leaves the existing change, including its value details,
            // untouched.
            if (aoe.findChange(ahr.getPropertyName(), ahr.getPropertyType()) == null) {
                AuditChangeEntity ace = new AuditChangeEntity(ahr.getPropertyName(),
                                                              ahr.getPropertyType(),
                                                              ahr.getOldValue(),
                                                              ahr.getNewValue(),
                                                              ahr.getFlexField());
                // Each call reads only its own side of the row and writes only the matching detail
                // map on the change.
                setValueDetails(ahr, ace, true);
                setValueDetails(ahr, ace, false);

                aoe.addChange(ace);
            }
        }
    }

    @JsonIgnore
    public void merge(AuditHistoryData ahd) {
        if (StringUtil.isEqual(ahd.getTransactionId(), getId()) && (ahd.getOperations() != null)) {
            for (AuditHistoryData.AuditOperation ao : ahd.getOperations()) {
                AuditOperationEntity aoe = findOperation(ao.getOperation());
                if (aoe == null) {
                    aoe = new AuditOperationEntity(ao.getOperation(),
                                                   AuditController.getChangeStatusString(ao.getChangeStatus()),
                                                   ao.getDateCreated(), null);
                    addOperation(aoe);
                }
                // An operation with no change list is still created, so it appears with its status
                // and date but no changes.
                if (ao.getAuditChanges() != null) {
                    for (AuditChangeData acd : ao.getAuditChanges()) {
                        if (aoe.findChange(acd.getPropertyName(), acd.getPropertyType()) == null) {
                            AuditChangeEntity ace = new AuditChangeEntity(acd.getPropertyName(),
                                                                          acd.getPropertyType(),
                                                                          acd.getOldValue(),
                                                                          acd.getNewValue(),
                                                                          acd.isFlexField());
                            aoe.addChange(ace);
                        }
                    }
                }
            }
        }
    }

    @JsonIgnore
    private void setValueDetails(AuditHistoryRow ahr, AuditChangeEntity ace, boolean isOld) {
        Object[] values = isOld ? ahr.getOldValueData() : ahr.getNewValueData();
        if (values != null) {
            for (Object obj : values) {
                String key = null;
                // LinkedHashMap keeps insertion order, so the fields serialize in the order they
                // are put below.
                Map<String, String> data = new LinkedHashMap<>();
                if (obj instanceof AttachmentData) {
                    AttachmentData ad = (AttachmentData) obj;
                    key = ad.getAttachmentId();
                    data.put("id", ad.getAttachmentId());
                    data.put("fileName", ad.getFileName());
                    data.put("mimeType", ad.getMimeType());
                    data.put("fileSize", Long.toString(ad.getFileSize()));
                    data.put("deleted", Boolean.toString(ad.isDeleted()));
                } else if (obj instanceof UserValueDO) {
                    UserValueDO uvd = (UserValueDO) obj;
                    key = uvd.getUsername();
                    data.put("id", uvd.getUserKey().getGuid());
                    data.put("username", uvd.getUsername());
                    data.put("fullName", uvd.getFullName());
                } else if ((obj instanceof String) && ahr.getPropertyName().endsWith("_association")) {
                    // Every String element of one array gets the same key, the row's old or new
                    // value, so each put replaces the previous one and only the last element's
                    // title remains.
                    key = isOld ? ahr.getOldValue() : ahr.getNewValue();
                    data.put("id", key);
                    data.put("title", (String) obj);
                }
                // Skips elements that matched no branch, and also attachments or users whose id or
                // username is null.
                if ((key != null) && !data.isEmpty()) {
                    if (isOld) {
                        ace.setOldValueData(key, data);
                    } else {
                        ace.setNewValueData(key, data);
                    }
                }
            }
        }
    }
}
