<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The shared saved tracker searches a tracker component may show (TrackerComponentSearchListAction). --%>
<h3>${headerTitle}</h3>
<ul><c:forEach var="s" items="${sharedSearchList}"><li>${s.name}</li></c:forEach></ul>
