package com.velvorix.testing;

import static org.junit.Assert.assertEquals;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.calldetails.Recording;
import com.velvorix.cscm.calldetails.UCID;
import com.velvorix.cscm.engine.DatabaseHelper;
import com.velvorix.util.wave.G711WavHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Calls stored as the recorder stores a finished recording: its XML details and a two-second
 * µ-law WAV in the calls tree, then DatabaseHelper.insertCall. Numbers n give the inums
 * serial*10^9 + 913000000 + n, far above those the recorder hands out.
 */
public class TestCalls
{
	public static long insert(int n, long startedAt, String owner, long ucid) throws Exception
	{
		SystemBean sys = SystemBean.getInstance();
		// With serial 12 and n 5 this gives 12913000005; n must stay below 87000000, or the inum
		// runs into the block of the next serial.
		long inum = sys.getLicense().getSerialnumber() * 1000000000L + 913000000L + n;
		Recording rec = Recording.getNewRec(inum);
		rec.setStartTime(new Date(startedAt));
		rec.setEndTime(new Date(startedAt + 2000));
		rec.setRecordingType("stnbulk");
		rec.setUniversalcallid(new UCID(ucid));
		rec.addParty(owner, "Ann");
		rec.addParty("5550100", null);
		rec.addOwner(owner);
		rec.setIncoming(true);
		File wav = sys.getRecorder().getNgafs().makeFile(inum, ".wav");
		// makeFile gives only the path, and its folders in the calls tree may not exist yet;
		// FileOutputStream fails without them.
		wav.getParentFile().mkdirs();
		try (OutputStream o = new FileOutputStream(wav)) {
			// Format 7 is µ-law, one byte a sample at 8000 a second, so 16000 samples are the two
			// seconds between the start and end times set above.
			new G711WavHeader((short) 7, 16000).write(o);
			for (int i = 0; i < 16000; i++)
				o.write(0x80 + (int) (40 * Math.sin(i * 0.3)));
		}
		rec.write();
		assertEquals(1, new DatabaseHelper().insertCall(rec, true));
		return inum;
	}
}
