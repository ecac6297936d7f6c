<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The comments or the change log of an item, by selectedTab (AuditTrailController: auditHistoryList, one row a transaction,
     totalTransactionsCount). --%>
<div id="auditTrail"><p><c:forEach var="t" items="comments,history"><a id="${t}Tab" href="?selectedTab=${t}"><bean:message bundle="common" key="audit_trail.tab.${t}"/></a> </c:forEach>(${totalTransactionsCount})</p>
<table border="1" id="${selectedTab == 'history' ? 'changeLog' : 'comments'}"><c:forEach var="trx" items="${auditHistoryList}"><c:choose>
  <c:when test="${selectedTab == 'history'}"><c:forEach var="op" items="${trx.operations}"><c:forEach var="ch" items="${op.auditChanges}">
    <tr><td><c:out value="${trx.dateCreated}"/></td><td><c:out value="${trx.createdByFullname}"/></td><td><c:out value="${ch.propertyName}"/></td>
      <td><c:out value="${ch.formattedOldValue}"/> -&gt; <c:out value="${ch.formattedNewValue}"/></td></tr></c:forEach></c:forEach></c:when>
  <c:when test="${not empty trx.comments || not empty trx.attachments}"><tr><td><c:out value="${trx.dateCreated}"/></td><td><c:out value="${trx.createdByFullname}"/></td>
    <td><c:forEach var="cm" items="${trx.comments}"><pre><c:out value="${cm.description}"/></pre></c:forEach></td>
    <td><c:forEach var="a" items="${trx.attachments}"><c:out value="${a.fileName}"/> </c:forEach></td></tr></c:when>
</c:choose></c:forEach></table></div>
