<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- the folder is locked by a running operation: the request attribute lockInfo (LockInfo) --%>
<tiles:insert page="/common/jsp/layout.jsp" flush="false">
  <tiles:put name="bundle" value="common"/>
  <tiles:put name="title" value="locked.title"/>
  <tiles:put name="body" type="string"><h1><bean:message bundle="common" key="locked.title"/></h1>
    <p><bean:message bundle="common" key="locked.message" arg0="${lockInfo.action}" arg1="${lockInfo.createdByUsername}"
      arg2="${lockInfo.creationDate}"/></p></tiles:put>
</tiles:insert>
