/*
 * Keeps an integer counter per token id in the licencetokens table. It loads the counter on
 * construction, inserting a zero row when none exists, and writes each change straight back.
 */
package com.velvorix.cscm.admin;

import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.util.database.QueryHelper;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.jsp.JspException;

/**
 * Allows for non-volatile storage of temporarily counts.
 */
public class LicToken {
	private String key;
	private int tokenid;
	private int value;

	public LicToken(String key, int tokenid)
		throws JspException
	{
		QueryHelper qh = null;
		try {
			qh = new CSCMQueryHelper();
			qh.prepareStatement("select tokenvalue from licencetokens where tokenid=?");
			qh.setInt(1,tokenid);
			ResultSet rs = qh.executeQuery();
			if (rs.next())
			{
				value = rs.getInt(1);
			}
			else
			{
            	// The first helper is closed before a second one runs the insert; the values are
            	// positional as token id, key and a zero value.
            	qh.close();
 				qh = null;
				qh = new CSCMQueryHelper();
				qh.prepareStatement("insert into licencetokens values (?,?,0)");
				qh.setInt(1,tokenid);
				qh.setString(2,key);
				qh.executeUpdate();
				value = 0;
			}

            this.key = key;
            this.tokenid = tokenid;
		} catch (SQLException e) {
			throw new JspException("err.license.create " + e.getMessage(), e);
		}
		finally {
			if (qh != null) qh.close();
	}
	}

    public String getKey() { return key; }
	public int getValue() { return value; }
	public int getTokenid() { return tokenid; }

    public void setValue(int value) throws JspException
	{
    	// An unchanged value skips the database; the field is updated only after the update
    	// succeeds, so after a failure it still holds the stored value.
    	if (value == this.value) return;
		QueryHelper qh = null;
		try {
			qh = new CSCMQueryHelper();
			qh.prepareStatement("update licencetokens set tokenvalue=? where tokenid=?");
			qh.setInt(1,value);
			qh.setInt(2,tokenid);
			qh.executeUpdate();
			this.value = value;
		}
		catch (SQLException e)
		{
			throw new JspException("err.license.set", e);
		}
		finally {
			if (qh != null) qh.close();
	}
	}
}
