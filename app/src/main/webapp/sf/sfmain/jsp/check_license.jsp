<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The users against the licence (CheckLicenseAction: userCustomListPage of full name, username, limited, site
     admin, status; the counts). --%>
<h1><bean:message key="check_license.pagetitle"/></h1>
<p><bean:message key="check_license.counts" arg0="${standardUserCount}" arg1="${limitedUserCount}" arg2="${adminUserCount}" arg3="${deletedUserCount}"/></p>
<div><sf:pageXofY listname="userCustomList" listType="user"/> <sf:pageNav listname="userCustomList"/></div>
<table border="1"><c:forEach var="row" items="${userCustomListPage}"><tr>
  <td><c:out value="${row.get(1)}"/></td><td><c:out value="${row.get(0)}"/></td><td><c:out value="${row.get(2)}"/></td>
  <td><c:out value="${row.get(3)}"/></td><td><c:out value="${row.get(4)}"/></td></tr></c:forEach></table>
