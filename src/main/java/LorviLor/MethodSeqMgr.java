/*
 * Turns one apk's smali folder into call sequences for a permission and sorts each sequence by
 * whether a rule matches it. init must run first: it clears SmaliFileMgr's static mFileHashs,
 * scans the folder and opens both csv writers. scanMethodSeq and scanReceiver then build sequences
 * through SmaliFileMgr, and addSequence passes each one to RuleMgr. A matched sequence sends its
 * rules to ResultMgr and goes to the analysed csv; any other goes to the need-analyse csv and to a
 * pending list that ResultMgr receives per permission. uninit closes both writers, which writes
 * out their buffered text.
 */
package LorviLor;

import LorviLor.RuleMgr.RuleInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the call sequences that reach the apis, interfaces and receivers of a permission,
 * matches them against the rules and writes them to the analysed or the need-analyse csv.
 */
public class MethodSeqMgr {
	/**
	 * Appended to a class name to form the step that stands for creating an instance of that
	 * class.
	 */
	public static String NEW_INSTANCE_SIGN = "-><kingsoft-new-instance>";		// FileParser记录new-instance时用的方法名
	public static String ON_RECEIVE_SIGN = "->onReceive(Landroid/content/Context;Landroid/content/Intent;)V";
	
	private ResultMgr mResultMgr;
	private SmaliFileMgr mSmaliFileMgr;
	/**
	 * Each csv has its own LogWriter, separate from the shared log, and stays buffered until
	 * uninit unless flushing is turned on.
	 */
	private LogWriter mAnalyzedLog = new LogWriter();
	private LogWriter mNeedAnalyzeLog = new LogWriter();
	
	public MethodSeqMgr(ResultMgr resultMgr) {
		mResultMgr = resultMgr;
	}
	
	public boolean init(String strSmaliDir, String strAnalyzedCsv, String strNeedAnalyzeCsv, int nMaxRecursionLevel) {
		// 调用者表是静态的, 每个apk都要从空表开始
		SmaliFileMgr.mFileHashs.clear();
		mSmaliFileMgr = new SmaliFileMgr(nMaxRecursionLevel);
		// A failed scan returns before either csv is opened, so later writes to them return false
		// and do nothing.
		if (!mSmaliFileMgr.startScan(strSmaliDir)) {
			LogWriter.getInst().WriteLog("[error] MethodSeqMgr.init, SmaliFileMgr.startScan failed, dir:" + strSmaliDir);
			return false;
		}
		
		// Short-circuit: if the analysed csv fails to open, the need-analyse csv is never opened.
		return mAnalyzedLog.init(strAnalyzedCsv) && mNeedAnalyzeLog.init(strNeedAnalyzeCsv);
	}
	
	/**
	 * bInterface false: listMethods are apis, each followed by its callers. bInterface true: they
	 * are interfaces, each followed by the creation of an implementing class and its callers.
	 */
	public boolean scanMethodSeq(String strPermission, List<String> listMethods, boolean bInterface) {
		List<String> listPending = new ArrayList<String>();
		for (String strMethod : listMethods) {
			if (!bInterface) {
				// An api starts its own sequences; with bAlone false, an api that nothing calls
				// adds no sequence at all.
				if (!addCallerSequences(strPermission, strMethod, strMethod, false, listPending)) {
					return false;
				}
				continue;
			}
			
			List<String> listImplCls = mSmaliFileMgr.getImplClasses(strMethod);
			// Null aborts the permission before ResultMgr gets its pending list, though sequences
			// already written stay in the csv files.
			if (listImplCls == null) {
				return false;
			}
			for (String strCls : listImplCls) {
				String strNewInstance = strCls + NEW_INSTANCE_SIGN;
				// E.g. LocationListener implemented by MyLocationListener gives the interface, the
				// class's new-instance step, then each caller of that step.
				String strStart = strMethod + SmaliFileMgr.INVOKE_SIGN + strNewInstance;
				if (!addCallerSequences(strPermission, strStart, strNewInstance, true, listPending)) {
					return false;
				}
			}
		}
		
		// ResultMgr is told once per call, with the pending list and its size, even when the list
		// is empty.
		return mResultMgr.setNeedAnalyzePermission(strPermission, listPending, listPending.size());
	}
	
	public boolean scanReceiver(String strPermission, List<ManifestParser.ReceiverInfo> listRevInfos, List<String> listIntentFilters) {
		List<String> listPending = new ArrayList<String>();
		for (String strIntentFilter : listIntentFilters) {
			// A filter that yields no class adds nothing; unlike scanMethodSeq, this loop never
			// returns false early.
			List<String> listCls = mSmaliFileMgr.getClsByIntentFilter(strIntentFilter, listRevInfos);
			if (listCls == null) {
				continue;
			}
			for (String strCls : listCls) {
				// Each sequence is the filter name followed by the class's onReceive.
				addSequence(strPermission, strIntentFilter + SmaliFileMgr.INVOKE_SIGN + strCls + ON_RECEIVE_SIGN, listPending);
			}
		}
		
		return mResultMgr.setNeedAnalyzePermission(strPermission, listPending, listPending.size());
	}
	
	public void uninit() {
		mAnalyzedLog.uninit();
		mNeedAnalyzeLog.uninit();
	}
	
	/**
	 * Adds strStart followed by each caller sequence of strMethod; with bAlone, strStart alone
	 * when nothing calls strMethod.
	 */
	private boolean addCallerSequences(String strPermission, String strStart, String strMethod, boolean bAlone, List<String> listPending) {
		List<String> listSeqs = mSmaliFileMgr.getCallerSequences(strMethod);
		if (listSeqs == null) {
			LogWriter.getInst().WriteLog("[error] MethodSeqMgr, getCallerSequences failed, mth:" + strMethod);
			return false;
		}
		
		// 下一次调用会清空这个列表, 先复制
		listSeqs = new ArrayList<String>(listSeqs);
		// With bAlone, a new-instance step that has no callers still yields the one-step sequence,
		// so the implementing class is recorded.
		if (listSeqs.isEmpty() && bAlone) {
			addSequence(strPermission, strStart, listPending);
		}
		for (String strSeq : listSeqs) {
			addSequence(strPermission, strStart + SmaliFileMgr.INVOKE_SIGN + strSeq, listPending);
		}
		return true;
	}
	
	private void addSequence(String strPermission, String strSeq, List<String> listPending) {
		// Matching runs on the sequence alone; the permission only labels the csv line.
		List<RuleInfo> listRules = RuleMgr.getInst().matchRules(strSeq);
		if (listRules != null && !listRules.isEmpty()) {
			mResultMgr.setMatchRuleInfos(listRules);
			// Line format: permission, a comma, the sequence, then CRLF; the write result is not
			// checked.
			mAnalyzedLog.OnlyWriteBuffer(strPermission + "," + strSeq + "\r\n");
		} else {
			mNeedAnalyzeLog.OnlyWriteBuffer(strPermission + "," + strSeq + "\r\n");
			listPending.add(strSeq);
		}
	}
}
