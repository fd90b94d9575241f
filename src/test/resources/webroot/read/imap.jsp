<%@ page errorPage="err.jsp" %><%@ taglib prefix="cf" uri="/WEB-INF/cfmail.tld" %>
<%-- cfimap, each action on one open connection: imap.jsp?port=&user=&password=&dir= --%>
<cf:cfimap action="open" connection="c" server="127.0.0.1" port="${param.port}" username="${param.user}" password="${param.password}"/>
<cf:cfimap action="createFolder" connection="c" folder="Archive"/>
<cf:cfimap action="getHeaderOnly" connection="c" name="headers"/>
headers: <%= pageContext.getAttribute("headers") %>
<cf:cfimap action="markRead" connection="c" messagenumber="1"/>
<cf:cfimap action="getAll" connection="c" attachmentpath="${param.dir}" name="all"/>
all: <%= pageContext.getAttribute("all") %>
<cf:cfimap action="moveMail" connection="c" messagenumber="1" newFolder="Archive"/>
<cf:cfimap action="renameFolder" connection="c" folder="Archive" newFolder="Old"/>
<cf:cfimap action="listAllFolders" connection="c" name="folders"/>
folders: <%= pageContext.getAttribute("folders") %>
<cf:cfimap action="delete" connection="c" messagenumber="1"/>
<cf:cfimap action="getHeaderOnly" connection="c" folder="Old" name="old"/>
old: <%= pageContext.getAttribute("old") %>
<cf:cfimap action="deleteFolder" connection="c" folder="Old"/>
<cf:cfimap action="listAllFolders" connection="c" name="after"/>
after: <%= pageContext.getAttribute("after") %>
<cf:cfimap action="close" connection="c"/>
closed
