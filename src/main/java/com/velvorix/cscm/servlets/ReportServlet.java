/*
 * Produces a usage report for a period given in epoch seconds. When the disable flag is set it
 * answers 501. Otherwise it formats the usage records from ConfigHistory as tab-separated CRLF
 * lines, headed by the licence serial number and the period. The text is saved to usage.log under
 * the logs directory, replacing any earlier file, and then sent to the client as UTF-8 plain text.
 * Bad numbers, I/O failures and ConfigHistory failures all answer 400.
 */
package com.velvorix.cscm.servlets;

import com.velvorix.cscm.admin.ConfigHistory;
import com.velvorix.cscm.admin.ConfigHistoryException;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.recording.AccumulatedUsage;
import com.velvorix.cscm.service.CSCMProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ReportServlet extends HttpServlet {

	private static Logger log = Logger.getLogger(ReportServlet.class);
	/**
	 * Only GET is handled, and headOnly is always passed as false.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doWork(req,resp,false);
	}

	protected void doWork(HttpServletRequest req, HttpServletResponse resp, boolean headOnly) throws ServletException, IOException {
		if (CSCMProperties.getBoolean("cscm.disablereporting",false) == true) {
			resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, "Not Available");
			return;
		}
		
		log.info("Report request");
		
		try { 
			// create the output file
			File logsdir = new File (CSCMProperties.getWitnessHome(),"logs");
			
			File outfile = new File (logsdir,"usage.log");
			// The old report is removed first, so usage.log holds only this request's output.
			if (outfile.exists()) outfile.delete();
	
			// get the dates
			final java.sql.Date datefrom = new java.sql.Date(1000*Long.parseLong(req.getParameter("from")));
			// Each date comes from a seconds value multiplied by 1000, e.g. 1700 becomes 1700000
			// ms. A missing or non-numeric value makes parseLong throw NumberFormatException,
			// which is answered with 400.
			final java.sql.Date dateto = new java.sql.Date(1000*Long.parseLong(req.getParameter("")));
			
			log.info("Reporting from " + datefrom.toString() + ""+ dateto);
			
			//get the usage data for the period
			ArrayList<AccumulatedUsage> usages = ConfigHistory.getUsage(datefrom,dateto);
			
			//construct the report file contents
			StringBuffer out = new StringBuffer();
			
			//Time fields are written in ISO8601 format
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			
			//write first line - serial number tab from-time tab to-time
			out.append(SystemBean.getInstance().getLicense().getSerialnumber());
			// The header line is the serial, the from time and the to time separated by tabs; df
			// uses the JVM's default time zone.
			out.append("\t");
			out.append(df.format(datefrom));
			out.append("\t");
			out.append(df.format(dateto));
			out.append("\r\n");
			
			//write usage lines - shortname tab count tab list
			for (AccumulatedUsage usage: usages) {
				// Each usage line is the localized short name of the recording mode, its count and
				// its listing, separated by tabs.
				out.append(SystemBean.getLocalized(req,"recmode." + usage.getName()+".short"));
				out.append("\t");
				out.append(usage.getCount());
				out.append("\t");
				out.append(usage.getListing());
				out.append("\r\n");
			}
			log.debug("Usage Report: \r\n"+out.toString());
		
			// The writer is closed before the file length is read, so all bytes are on disk when
			// Content-Length is taken from the file.
			Writer w = new OutputStreamWriter(new FileOutputStream(outfile),"UTF-8");	
			w.write(out.toString());
			w.close();
			
			//output the report
			resp.setContentLength((int)outfile.length());
			// Setting the UTF-8 charset before getWriter makes the response bytes match the UTF-8
			// file whose length was sent.
			resp.setContentType("text/plain; charset=UTF-8");

			w = resp.getWriter();
			w.write(out.toString());
			w.close();
			
			} catch (IOException e) {
				log.error("IOException " + e.getMessage());
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST,"IO Exception"+e.getMessage());
			} catch (NumberFormatException e){
				log.error("Bad number fields");
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST,"Bad from and/or to fields");
				
			}catch (ConfigHistoryException e) {
				log.error("ConfigHistory exception " + e.getMessage());
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST,e.getMessage());	
			}
	}
}
