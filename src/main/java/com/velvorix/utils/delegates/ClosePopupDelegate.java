/*
 * Answers a popup-closing command by storing a fresh session token and forwarding to an empty
 * page; returning true tells the caller the response is complete.
 */
package com.velvorix.utils.delegates;

import com.velvorix.utils.session.SessionState;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Close a popup window, going to empty file in response.
 */
public class ClosePopupDelegate implements RequestDelegate
{
	public boolean doRequest(HttpServletRequest request, HttpServletResponse response, SessionState ss) throws ServletException, IOException
	{
		DelegateHelper.setToken(request);
		request.getRequestDispatcher("../jsp/empty.jsp").forward(request,response);
		return true;
	}
}
