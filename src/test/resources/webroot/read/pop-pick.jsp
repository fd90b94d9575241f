<%@ page errorPage="err.jsp" %><%@ taglib prefix="cf" uri="/WEB-INF/cfmail.tld" %>
<%-- cfpop selection by UID, then by message number: pop-pick.jsp?port=&user=&password=&uid=&num= --%>
<cf:cfpop server="127.0.0.1" port="${param.port}" username="${param.user}" password="${param.password}"
		UID="${param.uid}" name="byUid"/>
<%= pageContext.getAttribute("byUid") %>
<cf:cfpop server="127.0.0.1" port="${param.port}" username="${param.user}" password="${param.password}"
		messagenumber="${param.num}" name="byNum"/>
<%= pageContext.getAttribute("byNum") %>
