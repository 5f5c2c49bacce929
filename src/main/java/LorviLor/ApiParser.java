/*
 * Loads a space-separated api-to-permission table and answers which apis need a given permission.
 * Three lazily created instances, for apis, interfaces and receivers, each keep their own table.
 * init must succeed before parserApi returns anything.
 */
package LorviLor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class ApiParser {
	private class ApiInfo {
		public String mstrApi;  //格式：方法名+方法签名,即([参数列表类型名1;][参数列表类型名2;][...])返回值类型名
		public String mstrPermission;  //敏感权限
	}
	
	private boolean mbInit = false;
	private List<ApiInfo> mlistApiInfos = new ArrayList<ApiInfo>();
	private static ApiParser sApiParser = null;
	private static ApiParser sInterfaceParser = null;
	private static ApiParser sReceiverParser = null;
	
	public static synchronized ApiParser getReceiverParser() {
		if(null == sReceiverParser) {
			sReceiverParser = new ApiParser();
		}
		
		return sReceiverParser;
	}
	
	public static synchronized ApiParser getInterfaceParser() {
		if(null == sInterfaceParser) {
			sInterfaceParser = new ApiParser();
		}
		
		return sInterfaceParser;
	}
	
	public static synchronized ApiParser getInst() {
		if(null == sApiParser) {
			sApiParser = new ApiParser();
		}
		
		return sApiParser;
	}
	
	private ApiParser() {
		
	}
	
	/**
	 * After a successful load, later calls return true without rereading the file. Each line must
	 * split on single spaces into exactly two non-empty tokens; for example " PERM" gives an empty
	 * first token. A bad line stops the load and returns false, and rows read before it stay in
	 * the list.
	 */
	public synchronized boolean init(String ApiDbPath) {
		if(mbInit) {
			return mbInit;
		}
		if(!Common.isFileExist(ApiDbPath)) {
			LogWriter.getInst().WriteLog("[error] ApiParser.init failed, file is not exist, api_file:" + ApiDbPath);
			return false;
		}
		mbInit = true;
		
		try {
			BufferedReader reader = new BufferedReader(new FileReader(ApiDbPath));
			String lineStr;
			// Every api name is also added to the shared SmaliFileMgr.mApiNames list.
			List<String> apiNames = SmaliFileMgr.mApiNames;
			while((lineStr = reader.readLine()) != null) {
				String[] strs = lineStr.split(" ");
				if(2 != strs.length) {
					LogWriter.getInst().WriteLog("[error] 1、ApiParser.parserApi failed. "
							+ "parser line err, linestr:\"" + lineStr + "\"");
					this.mbInit = false;
					break;
				}						
				if(strs[0] == null || strs[0].isEmpty() || strs[1] == null || strs[1].isEmpty()) {
					LogWriter.getInst().WriteLog("[error] 2、ApiParser.parserApi failed. "
							+ "parser line err, linestr:\"" + lineStr + "\"");
					mbInit = false;
					break;
				}
				
				ApiInfo info = new ApiInfo();
				info.mstrApi = strs[0];
				info.mstrPermission = strs[1];
				
				if(!apiNames.contains(strs[0])) {
					apiNames.add(strs[0]);
				}
				if(!mlistApiInfos.contains(info)) {
					mlistApiInfos.add(info);
				}
			}
			
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.getInst().WriteLog("[error] ApiParser.parserApi failed." + " api_file:" + ApiDbPath + ", e:" + e.toString());
			mbInit = false;
		}
		
		return mbInit;
	}
	
	/**
	 * Returns the distinct apis whose permission equals the argument exactly, in load order. The
	 * list is empty if nothing matches, and null is returned if the table is not loaded or the
	 * permission is null or empty.
	 */
	public synchronized List<String> parserApi(String permission) {
		if(!mbInit || null == permission || permission.isEmpty()) {
			return null;
		}
		
		List<String> list = new ArrayList<String>();
		for(ApiInfo info : mlistApiInfos) {
			if(info.mstrPermission.equals(permission)) {
				if(!list.contains(info.mstrApi)) {
					list.add(info.mstrApi);
				}
			}
		}
		
		return list;		
	}
	
	/**
	 * Names already copied into SmaliFileMgr.mApiNames stay there.
	 */
	public synchronized void uninit() {
		mbInit = false;
		mlistApiInfos.clear();
	}
}
