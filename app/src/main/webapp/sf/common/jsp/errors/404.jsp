<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<tiles:insert page="/common/jsp/layout.jsp" flush="false">
  <tiles:put name="bundle" value="common"/>
  <tiles:put name="title" value="error.404.title"/>
  <tiles:put name="body" type="string"><h1><bean:message bundle="common" key="error.404.title"/></h1>
    <p><bean:message bundle="common" key="error.404.message"/></p></tiles:put>
</tiles:insert>
