<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- the object was changed by someone else since the form was shown --%>
<tiles:insert page="/common/jsp/layout.jsp" flush="false">
  <tiles:put name="bundle" value="common"/>
  <tiles:put name="title" value="error.version-mismatch.title"/>
  <tiles:put name="body" type="string"><h1><bean:message bundle="common" key="error.version-mismatch.title"/></h1>
    <p><bean:message bundle="common" key="error.version-mismatch.message"/></p></tiles:put>
</tiles:insert>
