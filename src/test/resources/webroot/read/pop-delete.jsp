<%@ page errorPage="err.jsp" %><%@ taglib prefix="cf" uri="/WEB-INF/cfmail.tld" %>
<%-- cfpop delete by message number: pop-delete.jsp?port=&user=&password=&num= --%>
<cf:cfpop server="127.0.0.1" port="${param.port}" username="${param.user}" password="${param.password}"
		action="delete" messagenumber="${param.num}"/>
deleted <%= request.getParameter("num") %>
