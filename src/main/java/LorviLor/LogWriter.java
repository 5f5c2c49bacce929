package LorviLor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes a text file in the platform charset: the shared debug log (getInst) and the reports,
 * csv files and lists that other classes open with their own instance. Text is buffered and
 * written out at uninit unless setFlushAfterWrite(true) was called. Before init, writes return
 * false and do nothing else.
 */
public class LogWriter {
	/**
	 * Created on the first getInst call and shared by every class; instances made with new write
	 * their own file and do not touch it.
	 */
	private static LogWriter sLogWriter = null;
	
	private BufferedWriter mWriter = null;
	/**
	 * Read only when init opens the file, so set it before init; false truncates an existing file.
	 */
	private boolean mbAppend = true;
	private boolean mbFlushAfterWrite = false;
	
	public static synchronized LogWriter getInst() {
		if (sLogWriter == null) {
			sLogWriter = new LogWriter();
		}
		return sLogWriter;
	}
	
	public synchronized void setAppend(boolean bAppend) {
		mbAppend = bAppend;
	}
	
	public synchronized void setFlushAfterWrite(boolean bFlushAfterWrite) {
		mbFlushAfterWrite = bFlushAfterWrite;
	}
	
	/**
	 * Opens strPath, creating missing parent folders; a file already open is closed first.
	 */
	public synchronized boolean init(String strPath) {
		// Closing first writes out whatever the previous file still buffered, so reopening loses
		// nothing.
		uninit();
		try {
			File file = new File(strPath).getAbsoluteFile();
			File parent = file.getParentFile();
			if (parent != null && !parent.isDirectory()) {
				// The mkdirs result is not checked; a parent that could not be made makes the
				// stream constructor throw, and init returns false.
				parent.mkdirs();
			}
			mWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, mbAppend)));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			mWriter = null;
			return false;
		}
	}
	
	public synchronized void uninit() {
		if (mWriter == null) {
			return;
		}
		try {
			mWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mWriter = null;
	}
	
	/**
	 * Writes one line: a time stamp, the text and CRLF.
	 */
	public synchronized boolean WriteLog(String strLog) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return OnlyWriteBuffer("[" + df.format(new Date()) + "] " + strLog + "\r\n");
	}
	
	/**
	 * Writes the text exactly as given.
	 */
	public synchronized boolean OnlyWriteBuffer(String strInfo) {
		// A null text is refused like a write before init, and returns false.
		if (mWriter == null || strInfo == null) {
			return false;
		}
		try {
			mWriter.write(strInfo);
			if (mbFlushAfterWrite) {
				mWriter.flush();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
