<%@ page errorPage="err.jsp" %><%@ taglib prefix="cf" uri="/WEB-INF/cfmail.tld" %>
<%-- cfimap naming a connection that is not open: imap-noconn.jsp?connection=nope, or with
	&port=&user=&password= the connection is opened and closed first --%>
<% if (request.getParameter("user") != null) { %>
<cf:cfimap action="open" connection="${param.connection}" server="127.0.0.1" port="${param.port}" username="${param.user}" password="${param.password}"/>
<cf:cfimap action="close" connection="${param.connection}"/>
<% } %>
<cf:cfimap action="getHeaderOnly" connection="${param.connection}" name="q"/>
<%= pageContext.getAttribute("q") %>
