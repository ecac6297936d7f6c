/*
 * Builds the audit log of one object as a date-ordered list of transactions, after checking that
 * the caller may view the object. Two auditing-service queries are combined into one
 * AuditTransactionEntity per transaction id: the first covers association and attachment history,
 * the second the object's own history. Comment text for each transaction comes from the audit rows
 * where they carry it, and otherwise from a single batched CommentService lookup. txnEntities,
 * txnIds and txnCommentListMap are built up across these passes before the list is sorted and
 * handed off for paging. A static helper also turns numeric change-status codes into title-case
 * names.
 */
package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.auditing.service.AuditingService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.comment.service.CommentService;
import com.galroto.ctf.dataobject.auditing.AuditHistoryData;
import com.galroto.ctf.dataobject.comment.CommentData;
import com.galroto.ctf.rest.foundation.entities.auditing.AuditTransactionEntity;
import com.galroto.ctf.rest.foundation.entities.auditing.AuditTransactionsEntity;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.jalvinex.sf.server.services.auditing.AuditChangeStatus;
import com.jalvinex.sf.server.services.auditing.AuditHistoryList;
import com.jalvinex.sf.server.services.auditing.AuditHistoryRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

@Api(value = "Auditing",
     consumes = MediaType.APPLICATION_JSON,
     produces = MediaType.APPLICATION_JSON)
@Path("/objects/{objectid}/auditlog")
public class AuditController extends FoundationController {

    @Inject
    private AuditingService auditingService;
    @Inject
    private CommentService commentService;

    @GET
    @ApiOperation("Gets a collection of audit transactions performed on the specified TeamForge object")
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_FORBIDDEN,
                    message = "No permission to view the object"),
            @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND,
                    message = "Invalid object id")
    })
    @SuppressFBWarnings("WMI_WRONG_MAP_ITERATOR")
    public AuditTransactionsEntity getAuditLog(
            @ApiParam(value = "Object identifier",
                    required = true)
            @PathParam("objectid") String objectid,
            @ApiParam(value = "Offset",
                    required = false)
            @DefaultValue("0") @QueryParam("offset") int offset,
            @ApiParam(value = "Max. number of transactions to be returned in one call",
                    required = false)
            @DefaultValue("-1") @QueryParam("count") int count,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace)
                    throws SfApplicationException {

        // The key and path are resolved and the view.view permission is checked before any audit
        // data is read.
        ObjectKey objKey = coreService.getObjectKey(objectid, sessionKey);
        com.jalvinex.sf.server.types.Path path = coreService.getObjectPath(objKey, sessionKey);
        checkPermission(userDO.getUsername(), objKey.getObjectType().findOperationByName("view.view"), path, sessionKey);

        AuditHistoryList ahl = auditingService.getAuditHistoryIncludeAssociationAndAttachment(objKey, null, sessionKey);
        // Insertion-ordered map, so the stable sort at the end keeps first-seen order among
        // transactions with equal creation dates.
        Map<String, AuditTransactionEntity> txnEntities = new LinkedHashMap<>();
        // Collects every transaction id seen in either pass; it later decides which ids still need
        // a comment lookup.
        Set<String> txnIds = new TreeSet<>();
        for (Object ahrObj : ahl) {
            // AuditHistoryList is iterated as raw Objects, so each element is cast to a row.
            AuditHistoryRow ahr = (AuditHistoryRow)ahrObj;
            String transactionId = ahr.getTransactionId().getGuid();
            if (!txnIds.contains(transactionId)) {
                txnIds.add(transactionId);
            }
            // Get-or-create: the first row of a transaction supplies its id, object id, creator
            // and date, and every row, including that first one, is then merged in.
            AuditTransactionEntity ate =
                    (txnEntities.containsKey(transactionId))? txnEntities.get(transactionId) : null;
            if (ate == null) {
                ate = new AuditTransactionEntity(transactionId,
                        ahr.getObjectId().getGuid(),
                        ahr.getCreatedBy(),
                        ahr.getCreatorFullName(),
                        ahr.getDateCreated(), 
                        null);
                txnEntities.put(transactionId, ate);
            }
            ate.merge(ahr);
        }

        Map<String, List<String>> txnCommentListMap = new HashMap<>();
        // Second source: the object's audit history looked up by the id string, with offset 0 and
        // count -1.
        List<AuditHistoryData> allAuditList = auditingService.getAuditHistory(objectid, 0, -1, sessionKey);
        // Snapshot taken before this loop adds new keys. For example, transaction A from the first
        // pass gets none of these rows merged, while a transaction B seen only here is created by
        // its first row and every B row is merged.
        Set<String> firstPassTxnIds = new TreeSet<>(txnEntities.keySet());
        for (AuditHistoryData ahd: allAuditList) {
            String txnId = ahd.getTransactionId();
            if (!txnIds.contains(txnId)) {
                txnIds.add(txnId);
            }

            AuditTransactionEntity ate =
                    (txnEntities.containsKey(txnId))? txnEntities.get(txnId) : null;
            if (ate == null) {
                ate = new AuditTransactionEntity(txnId,
                        ahd.getObjectId(),
                        ahd.getCreatedByUsername(),
                        ahd.getCreatedByFullname(),
                        ahd.getDateCreated(), 
                        null);
                txnEntities.put(txnId, ate);
            }
            // merge runs for every row of a transaction not built by the first pass.
            if (!firstPassTxnIds.contains(txnId)) {
                ate.merge(ahd);
            }

            // Comments are taken only from the first row seen for a transaction. A null entry
            // still marks the id as handled, so that transaction is left out of the later
            // CommentService lookup.
            if (!txnCommentListMap.containsKey(txnId)) {
                List<String> txnComments =
                        ((ahd.getComments() != null) && !ahd.getComments().isEmpty())?
                                ahd.getComments().stream().map(c->c.getDescription()).collect(Collectors.toList()) :
                                    null;
                txnCommentListMap.put(txnId, txnComments);
            }
        }

        // merge comments
        if (!txnIds.isEmpty()) {

            // Only transactions that have no entry from the second pass, in practice those found
            // only by the first query, need their comments fetched.
            Set<String> fetchCommentTxnIds = txnIds.stream().filter(t->!txnCommentListMap.containsKey(t)).collect(Collectors.toSet());
            
            // find comments
            if (!fetchCommentTxnIds.isEmpty()) {
                // One batched lookup for all remaining transaction ids, rather than one call per
                // transaction.
                List<CommentData> comments =  commentService.findComments(objectid, fetchCommentTxnIds, sessionKey);
                if(comments != null && !comments.isEmpty()) { // comments exists
                    // Groups comment descriptions by transaction. Each new list is put into both
                    // maps, so descriptions added later also appear in txnCommentListMap through
                    // the shared list.
                    Map<String, List<String>> txnCommentMap = new HashMap<>();
                    for (CommentData cd: comments) {
                        String txnId = cd.getTransactionId();
                        List<String> txnComments =
                                (txnCommentMap.containsKey(txnId))? txnCommentMap.get(txnId) : null;
                        if (txnComments == null) {
                            txnComments = new ArrayList<>();
                            txnCommentMap.put(txnId, txnComments);
                            txnCommentListMap.put(txnId, txnComments);
                        }
                        txnComments.add(cd.getDescription());
                    }

                }
            }

            // Null or empty lists are skipped. The ate null check covers comment rows whose
            // transaction id has no entity.
            for (String txnId: txnCommentListMap.keySet()) {
                List<String> txnComments = txnCommentListMap.get(txnId);
                if (txnComments != null && !txnComments.isEmpty()) {
                    AuditTransactionEntity ate = txnEntities.get(txnId);
                    if (ate != null) {
                        ate.setComments(txnComments.toArray(new String[txnComments.size()]));
                    }
                }
            }
        }

        // Sorts ascending by creation date. Stream.sorted is stable on this ordered stream, so
        // ties keep the map's insertion order.
        List<AuditTransactionEntity> sortedList = txnEntities.values().stream().
                sorted((txn1,txn2)->txn1.getDateCreated().compareTo(txn2.getDateCreated())
                ).collect(Collectors.toList());

        // The builder starts from the class-level path /objects/{objectid}/auditlog; offset and
        // count paging is done by fromAuditTransactionList on the full sorted list.
        UriBuilder uriBuilder = UriBuilder.fromResource(AuditController.class);
        return AuditTransactionsEntity.fromAuditTransactionList(
                uriBuilder, objectid,
                sortedList,
                offset, count,
                resourceSpace.getVersionNumber());
    }

    /**
     * Returns a string (titlecase) for the given change status value.
     *
     * @param changeStatusValue the change status value
     * @return a title-case string for the given change status value.
     */
    public static String getChangeStatusString(Integer changeStatusValue) {
        // A null code maps to null rather than to the string "null".
        if (changeStatusValue == null) {
            return null;
        }
        // only non-negative values are mapped to AuditChangeStatus
        if (changeStatusValue >= 0) {
            // Only the six statuses below get names, and SET_RANK becomes "SetRank" without a
            // space. Any other result falls through to the number itself, so for example -3
            // returns "-3".
            AuditChangeStatus status = AuditChangeStatus.forValue(changeStatusValue);
            if (status == AuditChangeStatus.APPROVED) {
                return "Approved";
            } else if (status == AuditChangeStatus.DERIVED) {
                return "Derived";
            } else if (status == AuditChangeStatus.PENDING) {
                return "Pending";
            } else if (status == AuditChangeStatus.REJECTED) {
                return "Rejected";
            } else if (status == AuditChangeStatus.SET) {
                return "Set";
            } else if (status == AuditChangeStatus.SET_RANK) {
                return "SetRank";
            }
        }
        // otherwise just return the integer value
        return Integer.toString(changeStatusValue);
    }

}
