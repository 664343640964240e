<% response.sendRedirect("servlet/cscm"); %>
