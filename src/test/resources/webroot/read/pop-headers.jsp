<%@ page errorPage="err.jsp" %><%@ taglib prefix="cf" uri="/WEB-INF/cfmail.tld" %>
<%-- cfpop getHeaderOnly: pop-headers.jsp?port=&user=&password=[&startrow=] --%>
<cf:cfpop server="127.0.0.1" port="${param.port}" username="${param.user}" password="${param.password}"
		startrow="${empty param.startrow ? 1 : param.startrow}" action="getHeaderOnly" name="q"/>
<%= pageContext.getAttribute("q") %>
