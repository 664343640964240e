package com.velvorix.cscm.admin;

import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.util.database.QueryHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.log4j.Logger;

public class StnPool
{
	private static Logger log = Logger.getLogger(StnPool.class);
	private String name;
	private String stnrangeclass;
	public ArrayList<StnRange> stnRanges=new ArrayList<StnRange>();
	
	/**
	 * Loads the pool's ranges from the stnranges table; a null or empty name gives an empty pool
	 * with no database access. Database errors are logged rather than thrown, so a failed load
	 * also leaves the pool empty or partly filled.
	 */
	public StnPool(String name,String stnrangeclass)
	{
		this.name=name;
		this.stnrangeclass=stnrangeclass;
		if (name==null || name.length()==0) return;
		
		// Read the stations in the pool from the database
		QueryHelper qh=null;
		try
		{
			qh = new CSCMQueryHelper();
			qh.prepareStatement("select * from stnranges where pool=?");
			qh.setString(1,name);
			ResultSet rs=qh.executeQuery();
			while (rs.next())
			{
				long base=rs.getLong("base");
				long size=rs.getLong("size");
				String comment=rs.getString("comment");
				int numdigits=rs.getInt("numdigits");
				int id=rs.getInt("stnrangeid");
				StnRange rng=StnRange.GetInstance(stnrangeclass);
				// Passing exists=true keeps the stored id and stops init from inserting the row a
				// second time.
				rng.init(name,base,size,comment,numdigits,true,id);
				stnRanges.add(rng);
			}
			// Sorting by base lets callers list the ranges in ascending order.
			Collections.sort(stnRanges);
		} catch (SQLException e)
		{
			log.error(e.getMessage());
		}
		catch (Exception e)
		{
			log.error(e.getMessage(),e);
		}
		finally
		{
			if (qh!=null) qh.close();
		}
	}
	

	/**
	 * Builds the pool from a comma-separated station list; any parse or overlap error is thrown on
	 * to the caller.
	 */
	public StnPool(String name,String stnrangeclass,String stns) throws Exception
	{
		this.name=name;
		this.stnrangeclass=stnrangeclass;
		populate(stns);
	}
	public StnRange[] getStnRanges()
	{
		// This lock covers only the array copy; the other methods change stnRanges without holding
		// it.
		synchronized (stnRanges)
		{
			return stnRanges.toArray(new StnRange[stnRanges.size()]);
		}
	}

	/**
	 * Removes ranges from the end so that removing an element never shifts the ones still to be
	 * visited. Each range also deletes its own database row and settings.
	 */
	public void wipe()
	{
		for (int i=stnRanges.size()-1;i>=0;i--)
		{
			StnRange rng=stnRanges.get(i);
			rng.wipe();
			stnRanges.remove(i);
		}
		log.info("Station pool "+name+" deleted");
	}

	public boolean overlaps(StnRange stns)
	{
		return overlaps(stns,null);
	}

	/**
	 * Ranges are matched on id, so a range being edited can be tested against the pool without
	 * clashing with its own stored copy.
	 */
	public boolean overlaps(StnRange stns,StnRange ignore)
	{
		for (StnRange rng:stnRanges)
		{
			if ( (ignore==null || rng.getId()!=ignore.getId()) && rng.overlaps(stns) ) return true;
		}
		return false;
	}
	
	/**
	 * True only when every station of stnRng lies inside some range of this pool. The got array
	 * holds one flag per station, so the size must fit in an int.
	 */
	public boolean includes(StnRange stnRng)
	{
		if (stnRng.size()>Integer.MAX_VALUE) {
			// too big to compare
			log.warn("Cannot compare huge ranges");
			return false;
		}
		boolean[] got=new boolean[(int) stnRng.size()];
		int numgot=0;
		for (int i=0;i<got.length;i++) got[i]=false;
		for (StnRange rng:stnRanges)
		{
			if (rng.overlaps(stnRng))
			{
				for (int j=0;j<rng.size();j++)
				{
					// Calculate offset of one range within the other
					long offset=rng.getBase()+j-stnRng.getBase();
					if (offset>=0 && offset<got.length)
					{
						// Remember this station is available
						got[(int)offset]=true;
						// numgot is incremented even when got[offset] was already set.
						numgot++;
					}
				}
			}
		}
		return (numgot==stnRng.size());
	}
	
	
	public void addStnRange(StnRange stns)
	{
		stns.setPool(name);
		stnRanges.add(stns);
		Collections.sort(stnRanges);
	}

	/**
	 * Matching on the digit count as well as the base means 005 and 0005 stay distinct ranges.
	 */
	public StnRange getStnRange(long base,int length)
	{
		for (StnRange stnRange : stnRanges)
		{
			if (stnRange.getBase()==base && stnRange.getNumdigits()==length)
				return stnRange;
		}
		return null;		
	}
	
	public StnRange getStnRange(String name)
	{
		for (StnRange stnRange : stnRanges)
		{
			if (stnRange.getName().equals(name)) return stnRange;
		}
		return null;
	}
	
	public boolean removeStnRange(long base,int numdigits)
	{
		StnRange rng=null;
		for (int i=0;i<stnRanges.size();i++)
		{
			StnRange candidate=stnRanges.get(i);
			if (candidate.getBase()==base && candidate.getNumdigits()==numdigits)
			{
				rng=candidate;
				rng.wipe();
				stnRanges.remove(i);
				log.info("Station range "+rng.getName()+" deleted from pool "+name);
				break;
			}
		}
		return (rng!=null);
	}

	/**
	 * The long sizes are summed into an int, so the total wraps past Integer.MAX_VALUE.
	 */
	public int size()
	{
		int n=0;
		for (StnRange stnRange : stnRanges)
		{
			 n+=stnRange.size();
		}
		return n;
	}
	public String ListStns()
	{
		StringBuffer List=new StringBuffer("");
		for (StnRange stnRange : stnRanges)
		{
			if (List.length() > 0) List.append(", ");
			List.append(stnRange.getName());
		}
		return List.toString();
	}
	public String getName() { return name; }
	
	/**
	 * Convert a string containing comma-separated stations and/or ranges
	 * into the list of StnRange items of this pool.
	 * @throws Exception
	 */
	public void populate(String stnlist) throws Exception
	{
		// Builds the new list separately, so the current ranges are replaced only once the whole
		// list has parsed with no overlaps.
		ArrayList<StnRange> newstns = new ArrayList<StnRange>();
		try
		{
			// A null stnlist throws here, before the null check in the loop condition is reached.
			stnlist=stnlist.trim();
			int start=0;
			while (stnlist!=null && start<stnlist.length())
			{
				// Get next station/range in comma separated list
				int end=stnlist.indexOf(",",start);
				if (end==-1) end=stnlist.length();
				String sub=stnlist.substring(start,end);
				
				// Create new station range containing this
				// station or range of stations
				StnRange newrng = StnRange.GetInstance(stnrangeclass);
				// Each new range is written to the database as soon as it is created, so every
				// failure path must wipe it again.
				newrng.init(name,sub,"");
				
				// Check this doesn't overlap any previously
				// entered station ranges
				for (StnRange newstn : newstns)
				{
					if (newstn.overlaps(newrng))
					{
						// Overlapping range found, do not enter
						newrng.wipe();
						throw new Exception("err.stnrange.duplicate");
					}
				}
				newstns.add(newrng);
				// Stepping past the comma; text after a trailing comma is never read, because
				// start then equals the length.
				start=end+1;
			}
			// No overlaps found and no exceptions, replace the current set
			// of station ranges with the new set
			for (StnRange oldrng : stnRanges) oldrng.wipe();
			stnRanges=newstns;
			
			// Sort them into order for clarity
			Collections.sort(stnRanges);
		}
		catch (Exception e)
		{
			// If anything went wrong, wipe the new list of ranges
			for (int i=newstns.size()-1;i>=0;i--)
			{
				// Undoes the database rows already written for this list; the range that failed
				// the overlap test was wiped above.
				StnRange rng=newstns.get(i);
				rng.wipe();
			}
			throw e;
		}
	}


	/**
	 * @return the stnrangeclass
	 */
	public String getStnrangeclass() {
		return stnrangeclass;
	}
}
