package com.velvorix.utils.delegates;

import com.velvorix.utils.session.SessionState;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An object that is assigned to handle a server request. Returns true if the request
 * has been fully handled, false if processing should continue.
 */
public interface RequestDelegate
{
	/**
	 * True means the response has been written; false means the caller should go on.
	 */
	public boolean doRequest(HttpServletRequest request, HttpServletResponse response, SessionState ss) throws ServletException, IOException;
}
