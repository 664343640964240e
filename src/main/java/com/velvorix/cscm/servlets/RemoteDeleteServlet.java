/*
 * Deletes one call by inum after checking a replay token that names that inum and was issued
 * within a minute. The wav and xml files are removed first, then the deletion is audited, and then
 * the calls row is deleted.
 */
package com.velvorix.cscm.servlets;

import com.velvorix.cscm.admin.Audit;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.cscm.engine.NGAFileSystem;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.util.database.QueryHelper;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Deletes the files and the DB record.
 * 
 */
public class RemoteDeleteServlet extends HttpServlet {
	
	private static Logger log = Logger.getLogger(RemoteDeleteServlet.class);

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		// Get uid
		
		String uid = req.getParameter("uid");
		
		long inum;
		
		try {
			
			// A null uid also ends here, since Long.parseLong throws NumberFormatException for
			// null.
			inum = Long.parseLong(uid);
			log.info("Remote delete request for inum: " + inum);
		}
		catch (NumberFormatException e) {
			log.error("bad uid: " + uid);
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Bad uid");
			return;
		}
		
		// get token parameter
		
		String token = req.getParameter("token");
		if (token == null) {
			log.error("missing token");
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing token");
			return;
		}
		
		ReplayToken rt = new ReplayToken(token);
		long tinum = rt.getInum();
		if (tinum != inum) {
			log.error("inum mismatch - token says " +tinum);
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Bad token");
			return;
		}
		
		long ttime = rt.getTime();
		// The window is 60000 ms either side of now, much narrower than the 960000 ms the details
		// servlet allows.
		if (Math.abs(System.currentTimeMillis() - ttime) > 60000) {
			log.error("token time mismatch");
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Bad ttime");
			return;
		}
		
		// Remove the recording files
		
		NGAFileSystem ngafs = new NGAFileSystem(SystemBean.getInstance().getCallsPath());
		
		File wavFile = ngafs.makeFile(inum, ".wav");
		File xmlFile = ngafs.makeFile(inum, ".xml");
		
		// Return values are ignored, so files that are already gone do not stop the audit or the
		// row delete.
		wavFile.delete();
		xmlFile.delete(); // regardless
		
		// audit the deletion
		
		if (CSCMProperties.getBoolean("api.auditdelete", true)) {
			Audit.logCallDeletion(rt.getUser(), inum);
		}

		// Delete the call details
		
		QueryHelper qh = null;
		try {
			qh = new CSCMQueryHelper();
			qh.prepareStatement("delete from calls where inum = ?");
			qh.setLong(1, inum);
			qh.executeUpdate();
		} catch (SQLException e) {
			log.error("sql exception in delete: " + e.getMessage());
			// On SQL failure the error is only logged and no error status is sent.
			return;
		} finally {
			// The helper is closed whether the update succeeded or threw.
			if (qh != null)
				qh.close();
		}
		
		// 200
	}

}
