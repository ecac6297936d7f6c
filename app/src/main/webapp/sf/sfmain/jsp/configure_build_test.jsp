<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Build and test (ConfigureBuildTestAction: the licence modes almMode, scmMode, devOpsMode, collaborationMode, trackerMode). --%>
<h1><bean:message key="configure_build_test.pagetitle"/></h1>
<p>ALM: ${almMode}, SCM: ${scmMode}, DevOps: ${devOpsMode}, Collaboration: ${collaborationMode}, Trackers: ${trackerMode}</p>
