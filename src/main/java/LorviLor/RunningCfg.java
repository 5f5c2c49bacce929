/*
 * Saves and reloads a resume point for a run over many apks, kept as one line
 * "index,count,apkPath,basePath" in a config file. init loads that line only when its base path
 * matches the current one. Record overwrites the line with the current position, and isFilter
 * reports whether a given apk is the recorded one so the caller can skip it. Record and isFilter
 * return false until init has succeeded.
 */
package LorviLor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class RunningCfg {
	private String mstrBasePath = "";
	private String mstrCfgPath = "";
 	private boolean mbInit = false;
 	
 	private String mstrCurApkPath = "";
 	private int mnApkCount = -1;
 	private int mnCurIndex = -1;
 	
	public boolean init(String strCfgPath, String strBasePath) {
		mstrCfgPath = strCfgPath;
		mstrBasePath = strBasePath;
		mbInit = true;
		
		// A missing config file is not an error: init still returns true, and index and count stay
		// at -1, so isFilter later returns false.
		File file = new File(strCfgPath);
		try {
			if (file.isFile()) {
				try (BufferedReader br = new BufferedReader(new FileReader(file))) {
					String strLine = null;
				
					if ((strLine = br.readLine()) != null) {
						String []strs = strLine.split(",");
						// A path holding a comma splits into more than four fields, so that line
						// is ignored and the defaults remain.
						if (4 == strs.length && strBasePath.equals(strs[3])) {
							mnCurIndex = Integer.parseInt(strs[0]);
							mnApkCount= Integer.parseInt(strs[1]);
							mstrCurApkPath = strs[2];
						}
					}
				}
			}
		} catch (Exception e ) {
			mbInit = false;
			e.printStackTrace();
			LogWriter.getInst().WriteLog("[error] RunningCfg.init failed, cfg:"+strCfgPath+", e:"+e.toString());
		}
		return mbInit;
	}
	
	public boolean Record(String strCurApkPath, int nApkCount, int nCurIdx) {
		if (!mbInit) {
			return false;
		}
		
		LogWriter log = new LogWriter();
		// Append is off, so each call replaces the file with a single line, e.g.
		// "3,10,/a/b.apk,/a".
		log.setAppend(false);
		boolean bRet = log.init(mstrCfgPath);
		if (bRet) {
			String strInfo = String.format("%d,%d,%s,%s", nCurIdx, nApkCount,
					strCurApkPath, mstrBasePath);
			bRet = log.OnlyWriteBuffer(strInfo);
			if (!bRet) {
				LogWriter.getInst().WriteLog("[error] RunningCfg.Record, log.WriteLog failed, cfg:"+mstrCfgPath);
			}
			log.uninit();
		}else {
			LogWriter.getInst().WriteLog("[error] RunningCfg.Record, log.init failed, cfg:"+mstrCfgPath);
		}
		
		if (bRet&&!strCurApkPath.equalsIgnoreCase("[end]")) {
			System.out.println("RunningCfg_Record, path:"+strCurApkPath);
		}
		
		return bRet;
	}
	
	public boolean isFilter(String strApkPath) {
		if (!mbInit) {
			return false;
		}
		
		if (null == strApkPath || strApkPath.isEmpty() || mstrCurApkPath.isEmpty()) {
			return false;
		}
		
 		// With the defaults of -1 and -1, or once the index has reached the count, nothing is
 		// filtered.
 		if (mnCurIndex >= mnApkCount) {
			return false;
		}
		
		if (!strApkPath.equalsIgnoreCase(mstrCurApkPath)) {
			return false;
		} 
		
		LogWriter.getInst().WriteLog("[warn] apk is filter by running cfg, apk:"+strApkPath);
		return true;
	}
	
	public boolean uninit() {
		mbInit = false;
 		
		mstrBasePath = "";
		mstrCfgPath = "";
		mstrCurApkPath = "";
	 	mnApkCount = -1;
	 	mnCurIndex = -1;
	 	
		return false;
	}
	
}
