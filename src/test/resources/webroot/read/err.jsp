<%@ page isErrorPage="true" %><%-- Shows the error a tag threw: its class and message. --%>
ERROR <%= exception.getClass().getName() %>: <%= exception.getMessage() %>
