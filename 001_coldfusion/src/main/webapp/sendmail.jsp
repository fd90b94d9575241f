<%@ taglib uri="/WEB-INF/cfmail.tld" prefix="cf" %>
<cf:cfmail from="app@localhost" to="${param.to}" subject="Hello" server="${param.server}" port="${param.port}">
Hello from the server.
</cf:cfmail>
Sent.
