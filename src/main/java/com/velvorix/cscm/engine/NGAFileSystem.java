/*
 * Lays out recording files on disk in a directory tree derived from each numeric inum, and copies
 * or converts incoming streams into it. getLeafDir maps an inum to root/recorder/xxx/yy/zz, and
 * makeFile and the copy methods put the file named by the inum and extension inside that
 * directory. The find and delete routines walk the same tree for one recorder serial, picking the
 * lowest or highest numeric child at each level, to locate the oldest or newest inum or to remove
 * the oldest leaf and prune emptied parents. copyWavFile reads the wav header first and then
 * either re-encodes, hands off to linearCopy, or renames the original file.
 */
package com.velvorix.cscm.engine;

import com.velvorix.g726jni.G726U2GOutputStream;
import com.velvorix.g726jni.G726jniException;
import com.velvorix.util.wave.EyretelWavHeader;
import com.velvorix.util.wave.WavParser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;

import org.apache.log4j.Logger;

public class NGAFileSystem {

    private File root;
    /**
     * Zero-padding formats for path segments of two, three and six digits, so 5 becomes 05, 005 or
     * 000005.
     */
    private DecimalFormat nf2 = new DecimalFormat("00");
    private DecimalFormat nf3 = new DecimalFormat("000");
    private DecimalFormat nf6 = new DecimalFormat("000000");

    private static Logger log= Logger.getLogger(NGAFileSystem.class);

    public NGAFileSystem(File root) {
        this.root = root;
    }

    public NGAFileSystem(String root) {
        this(new File(root));
    }

    /**
     * The last two digits are dropped first, so 100 consecutive inums share one leaf. Example
     * 400506123456789: /100 gives 4005061234567, zz=67; /100 gives 40050612345, yy=45; /100 gives
     * 400506123, xxx=123; recorder=400506, giving root/400506/123/45/67.
     */
    public File getLeafDir(long inum) {
        inum /= 100;
        String zz = nf2.format(inum%100);    inum /= 100;
        String yy = nf2.format(inum%100);    inum /= 100;
        String xxx = nf3.format(inum%1000);
        String recorder = nf6.format(inum/1000);

        File f = new File(root, recorder);
        f = new File(f, xxx);
        f = new File(f, yy);
        f = new File(f, zz);
        return f;
    }

    public boolean leafDirExists(long inum) {
        File dir = getLeafDir(inum);

        return dir.exists();
    }
    
    /**
     * Returns true at once when the leaf already exists; otherwise it returns the result of
     * mkdirs, which also creates any missing parents.
     */
    public boolean createLeafDir(long inum) {
    	File ld = getLeafDir(inum);
    	if (ld.exists()) 
    		return true;
        return getLeafDir(inum).mkdirs();
    }
    
    /**
     * A missing file counts as success, so a repeated delete of the same inum and extension still
     * returns true.
     */
    public boolean deleteFile(long inum, String ext) {
        File target = makeFile(inum, ext);
        if (!target.exists())
            return true;
        return target.delete();
    }

    /*
     * routines to find and delete oldest month
     */
    public long findOldestInum(int serial) {
        // Descends the recorder's tree taking the lowest valid child at each level, and returns -1
        // as soon as any level has no usable child.
        String recorder = nf6.format(serial);
        // The base equals serial * 10^9, matching getLeafDir, where the recorder segment is inum /
        // 10^9; the three levels then add xxx*10^6, yy*10^4 and zz*100.
        long inum = 1000000000L * serial;
        long originum = inum;
        File f1 = new File(root, recorder);

        int i1 = findLowestChild(f1, 999);
        if (i1==-1)
            return -1L;
        inum += i1*1000000;
        File f2 = new File(f1, nf3.format(i1));
        int i2 = findLowestChild(f2, 99);
        if (i2==-1)
            return -1L;
        inum += i2*10000;
        File f3 = new File(f2, nf2.format(i2));
        int i3 = findLowestChild(f3, 99);
        if (i3==-1)
            return -1L;
        inum += i3*100;
        // When every level's lowest child is 0, the sum would equal the bare serial base; it is
        // bumped by one, e.g. serial 4 with 000/00/00 gives 4000000001 instead of 4000000000.
        if (inum == originum)
        	inum += 1;
        
        return inum;
    }
    
    /**
     * Follows the highest child at each level down to a leaf, then scans the file names in that
     * leaf and returns the largest numeric inum found, or -1 if none parse.
     */
    public long findHighestInum(int serial) {
        String recorder = nf6.format(serial);
        File f1 = new File(root, recorder);

        int i1 = findHighestChild(f1, 999);
        if (i1==-1)
            return -1L;
        File f2 = new File(f1, nf3.format(i1));
        int i2 = findHighestChild(f2, 99);
        if (i2==-1)
            return -1L;
        File f3 = new File(f2, nf2.format(i2));
        int i3 = findHighestChild(f3, 99);
        if (i3==-1)
            return -1L;
        File f4 = new File(f3, nf2.format(i3));
        String[] names = f4.list();
        long inum = -1L;
        // Each name is cut at its first dot, so "400506123456789.wav" parses as 400506123456789;
        // names that are not numbers are logged and skipped.
        for (String inumval:names) {
            int dot =inumval.indexOf('.'); 
            if (dot!=-1)
                inumval = inumval.substring(0, inumval.indexOf('.'));
            long thisinum;
            try {
                thisinum = Long.parseLong(inumval);
            }
            catch (NumberFormatException ex) {
                log.warn("foreign file in calls leaf dir: "+inumval);
                continue;
            }
            if (thisinum > inum)
                inum = thisinum;
        }
        return inum;
    }
    
    /**
     * Finds the oldest leaf the same way findOldestInum does, deletes its files and the leaf, and
     * returns the leaf's base inum without the +1 adjustment.
     */
    public long deleteOldestDir(int serial) {
        String recorder = nf6.format(serial);
        long inum = 1000000000L * serial;
        File f1 = new File(root, recorder);

        int i1 = findLowestChild(f1, 999);
        if (i1==-1)
            return -1L;
        inum += i1*1000000;
        File f2 = new File(f1, nf3.format(i1));
        int i2 = findLowestChild(f2, 99);
        if (i2==-1)
            return -1L;
        inum += i2*10000;
        File f3 = new File(f2, nf2.format(i2));
        int i3 = findLowestChild(f3, 99);
        if (i3==-1)
            return -1L;
        inum += i3*100;
        File leaf = new File(f3, nf2.format(i3));
        // The leaf's files must be removed first, because File.delete does not remove a directory
        // that still has entries.
        emptyDirectory(leaf);
        if (!leaf.delete())
            log.error("cannot delete: "+leaf.getAbsolutePath());
        // The yy directory, then the xxx directory, is removed only once it has no entries left;
        // the recorder directory is always kept.
        if (f3.list().length==0) {
            if (!f3.delete())
                log.error("cannot delete: "+f3.getAbsolutePath());
        }
        if (f2.list().length==0) {
            if (!f2.delete())
                log.error("cannot delete: "+f2.getAbsolutePath());
        }
        return inum;
    }

    /**
     * Ignores plain files, non-numeric names and numbers above maxExpected (logging each) and
     * returns the smallest remaining value, or -1 if the directory is missing or nothing
     * qualifies.
     */
    private int findLowestChild(File f, int maxExpected) {
        if (!f.exists()) 
            return -1;
        int lowest=-1;
        File[] children = f.listFiles();
        for (int i=0; i<children.length; i++) {
            if (!children[i].isDirectory()) {
                log.warn("plain file found in calls dir: "+children[i].getAbsolutePath());
            }
            else {
                int dir;
                try {
                    dir = Integer.parseInt(children[i].getName());
                }
                catch (NumberFormatException ex) {
                    log.warn("corrupt calls structure: "+children[i].getAbsolutePath());
                    continue;
                }
                if (dir > maxExpected)
                    log.warn("corrupt calls structure: "+children[i].getAbsolutePath());
                else if (lowest==-1)
                    lowest = dir;
                else if (dir<lowest)
                    lowest = dir;
            }
        }
        return lowest;
    }
    
    /**
     * Mirror of findLowestChild that keeps the largest valid numeric subdirectory instead.
     */
    private int findHighestChild(File f, int maxExpected) {
        if (!f.exists()) 
            return -1;
        int highest=-1;
        File[] children = f.listFiles();
        for (int i=0; i<children.length; i++) {
            if (!children[i].isDirectory()) {
                log.warn("plain file found in calls dir: "+children[i].getAbsolutePath());
            }
            else {
                int dir;
                try {
                    dir = Integer.parseInt(children[i].getName());
                }
                catch (NumberFormatException ex) {
                    log.warn("corrupt calls structure: "+children[i].getAbsolutePath());
                    continue;
                }
                if (dir > maxExpected)
                    log.warn("corrupt calls structure: "+children[i].getAbsolutePath());
                else if (highest==-1)
                    highest = dir;
                else if (dir>highest) 
                    highest = dir;
            }
        }
        return highest;
    }

    /**
     * Deletes the entries of dir one level deep, logging each one that cannot be removed; a
     * subdirectory that still has contents stays in place.
     */
    private void emptyDirectory(File dir) {
        if (!dir.exists() || !dir.isDirectory()) {
            log.error("empty dir is either missing or plain file");
        }
        File[] children = dir.listFiles();
        for (int i=0; i<children.length; i++) {
            if (!children[i].delete())
                log.error("cannot delete: "+children[i].getAbsolutePath());
        }
    }
    
    /**
     * Simple concatenation, e.g. 400506002843713 and ".out" give "400506002843713.out", so ext
     * must include its own dot.
     */
    public String makeFileName(long inum, String ext) {
        return Long.toString(inum) + ext;
    }
    
    public File makeFile(long inum, String ext) {
        return new File(getLeafDir(inum), makeFileName(inum, ext));
    }
    
    // copy the stream into the leaf dir for inum, waiting while no data is available
    public boolean copyFile(InputStream istream, long inum, String ext) throws IOException {
        String targFname = makeFileName(inum, ext);
        File target = new File(getLeafDir(inum), targFname);
        // Creates the leaf directory and any missing parents before the output file is opened.
        target.getParentFile().mkdirs();
        byte[] buffer=new byte[2048];
        OutputStream ostream = new BufferedOutputStream(new FileOutputStream(target), 8192);
        int length;
        // Only a read of -1 ends the loop; a zero-length read sleeps 100 ms and tries again.
        while ((length = istream.read(buffer))>=0) {
        	if (length != 0) 
        		ostream.write(buffer, 0, length);
        	else {
        		try {
        			Thread.sleep(100);
        		}
        		catch (InterruptedException ie) {}
        	}
        }
        // Both streams are closed only on normal completion; failures surface as IOException
        // instead of a false return.
        istream.close();
        ostream.close();
        return true;
    }
    
    // has side effect of re-encoding .wav to G726 or simply
    // renaming it depending on the input format
    public boolean copyWavFile(InputStream istream, File orig, long inum, Date startDate) throws IOException {
        // The target is always the .wav name in the inum's leaf, whichever branch below produces
        // it.
        String targFname = makeFileName(inum, ".wav");
        log.debug("targFname = "+targFname);
        File target = new File(getLeafDir(inum), targFname);    // primary target
        
        byte[] buffer = new byte[8000];
        
        log.debug("Looking at wav header");
        WavParser wp = new WavParser();
        try {
            // After parsing, the loops below read the rest of istream as sample data.
            wp.parse(istream);
        }
        catch (ParseException pe) {
            log.error("parse error wav header "+pe.getMessage());
            istream.close();
            return false;
        }
        int inputFormat = 0;
        // The header tag decides the path: 1 goes to linearCopy, 6 and 7 choose the codec input
        // format 2 or 1, 131 renames the original file, and any other tag fails.
        switch (wp.getTag()) {
        case 1:
        	// linear PCM
        	return linearCopy(wp, istream, target, startDate);
        case 6:
            inputFormat = 2;    // a-law
            break;
        case 7:
            inputFormat = 1;    // u-law
            break;
        case 131:
            // not re-encoding original file, so make the .wav
            istream.close();
            // The stream is closed unread and the original file is moved to the target, so orig no
            // longer exists at its old path when this succeeds.
            return orig.renameTo(target);
        default:
            log.error("bad wav file format tag: "+wp.getTag());
            istream.close();
            return false;
        }
        
        int inLength = wp.getLength();
        // Lengths above 720000000 or negative are rejected before any output file is created.
        if (inLength>720000000 || inLength<0) {
            log.error("wave file too long "+wp.getLength());
            istream.close();
            return false;
        }
        
        // The header is written to bos before any audio passes through the codec stream that wraps
        // bos, so it comes ahead of the encoded data.
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(target), 8000);
        OutputStream ostream = null;
        try {
            ostream=new G726U2GOutputStream(inputFormat, bos);
        }
        catch (G726jniException ge) {
            log.error("codec exception "+ge.getMessage());
            istream.close();
            bos.close();
            return false;
        }
        // The header is given a quarter of the input length, e.g. 8000 input bytes give 2000.
        EyretelWavHeader wh = new EyretelWavHeader(0, inLength/4);
        wh.setStartTime(startDate);
        wh.write(bos);
        
        int length;
        while ((length = istream.read(buffer))>=0) {
        	if (length != 0) 
        		ostream.write(buffer, 0, length);
        	else {
        		try {
        			Thread.sleep(100);
        		}
        		catch (InterruptedException ie) {}
        	}
        }
        istream.close();
        // Closing ostream writes out any data it still holds before bos is closed.
        ostream.close();
        bos.close();
        return true;
    }
    
    /**
     * Handles tag 1 input by writing a header and passing each block to
     * G726WordOutputStream.encodeAndWrite.
     */
    private boolean linearCopy(WavParser wp, InputStream istream, File target, Date startDate) throws IOException {
        int inLength = wp.getLength();
        byte[] buffer = new byte[16000];
        // This limit, 1440000000, is twice the one in copyWavFile.
        if (inLength>1440000000 || inLength<0) {
            log.error("wave file too long "+wp.getLength());
            istream.close();
            return false;
        }
        
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(target), 8000);
        G726WordOutputStream ostream = null;
        try {
            ostream = new G726WordOutputStream(bos);
        }
        catch (G726jniException ge) {
            log.error("codec exception "+ge.getMessage());
            istream.close();
            bos.close();
            return false;
        }
        // The header is given an eighth of the input length, e.g. 16000 input bytes give 2000.
        EyretelWavHeader wh = new EyretelWavHeader(0, inLength/8);
        wh.setStartTime(startDate);
        wh.write(bos);
        
        int length;
        // encodeAndWrite takes the buffer and the count read, so a short read is encoded only up
        // to length.
        while ((length = istream.read(buffer))>=0) {
        	if (length != 0) 
        		ostream.encodeAndWrite(buffer, length);
        	else {
        		try {
        			Thread.sleep(100);
        		}
        		catch (InterruptedException ie) {}
        	}
        }
        istream.close();
        bos.close();
        return true;
    }
    
    @Override
    public String toString() {
        return "NGAFileSystem on "+root;
    }
        
    /**
     * Demo run against a fixed root: prints the leaf path for one inum, checks and creates that
     * leaf, then copies a sample file into it as ".out".
     */
    public static void main(String[] args) {
        NGAFileSystem fs = new NGAFileSystem(new File("c:\\calls"));
        System.out.println(fs.getLeafDir(400506123456789L));
        System.out.println(fs.leafDirExists(400506123456789L));
        System.out.println(fs.createLeafDir(400506123456789L));
        System.out.println(fs.leafDirExists(400506123456789L));
        
        try {
            System.out.println(fs.copyFile(new FileInputStream("c:\\temp\\400506002843713.OUT"), 400506002843713L, ".out"));
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
