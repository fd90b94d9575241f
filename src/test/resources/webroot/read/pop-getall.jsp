<%@ page errorPage="err.jsp" %><%@ taglib prefix="cf" uri="/WEB-INF/cfmail.tld" %>
<%-- cfpop getAll, attachments saved in dir: pop-getall.jsp?port=&user=&password=&dir= --%>
<cf:cfpop server="127.0.0.1" port="${param.port}" username="${param.user}" password="${param.password}"
		action="getAll" attachmentpath="${param.dir}" name="q"/>
<%= pageContext.getAttribute("q") %>
