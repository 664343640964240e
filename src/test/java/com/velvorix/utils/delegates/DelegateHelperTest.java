package com.velvorix.utils.delegates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvorix.util.database.CachedResultSet;
import com.velvorix.utils.layout.Layout;
import com.velvorix.utils.servlets.FakeWeb;
import com.velvorix.utils.session.SessionState;

import org.junit.Test;

/**
 * A result kept in the session is sorted and paged the way the result pages ask for it.
 */
public class DelegateHelperTest
{
	@Test
	public void sortAndPageAResult() throws Exception
	{
		CachedResultSet crs = new CachedResultSet(new String[] { "username", "calls" });
		crs.AddRow(new Object[] { "b", 2L });
		// b and d tie at 2 and a has no count, so the default sort on calls meets both a tie and a
		// null.
		crs.AddRow(new Object[] { "a", null });
		crs.AddRow(new Object[] { "c", 10L });
		crs.AddRow(new Object[] { "d", 2L });
		SessionState ss = new SessionState();
		ss.setLayout(new Layout("browse"));
		ss.setCrs(crs);
		// The refresh must reset both this page and the unknown sort column below, to page 1 and
		// to calls.
		ss.setPage(3);
		ss.setSortColumn("gone");

		// a sort column the new result lacks falls back to the default
		DelegateHelper.sortAfterRefresh("calls", true, ss);
		assertEquals("calls", ss.getSortColumn());
		assertEquals(1, ss.getPage());

		FakeWeb web = new FakeWeb();
		// The column is named in capitals and still sorts on username; descending gives d, c, b,
		// a.
		assertTrue(DelegateHelper.pageOrSort(web.request("editmode", "sort", "col", "USERNAME", "dir", "desc"), ss));
		assertEquals("dcba", names(crs));
		assertTrue(DelegateHelper.pageOrSort(web.request("editmode", "page", "page", "2"), ss));
		assertEquals(2, ss.getPage());
	}

	private static String names(CachedResultSet crs)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < crs.getRows(); i++)
			sb.append(crs.getRow(i).getColumn(1));
		return sb.toString();
	}
}
