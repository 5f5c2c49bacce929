package LorviLor;

/**
 * Appends one status line per apk to a record file, flushing after each write so each record
 * reaches the file at once. init must be called first, and AddRecord ignores null or empty apk
 * paths.
 */
public class SampleSelectRecord {
	private LogWriter mRecorder;
	private boolean mInit = false;
	
	public boolean init(String strRecordPath) {
		mRecorder = new LogWriter();
		mRecorder.setAppend(true);
		mRecorder.setFlushAfterWrite(true);
		
		mInit = mRecorder.init(strRecordPath);
		return mInit;
	}
	
	public boolean AddRecord(String strApkPath, String strPkgName, int nSelectStatus) {
		if (!mInit || null == strApkPath || strApkPath.isEmpty()) {
			return false;
		}
		
		String strInfo = String.format("[%d],%s,%s\r\n", nSelectStatus, strApkPath, strPkgName == null ? "null" : strPkgName);
		return mRecorder.OnlyWriteBuffer(strInfo);
	}
	
	public boolean uninit() {
		if (mRecorder != null) {
			mRecorder.uninit();
		}
		return true;
	}
}
