/*
 * Loads every file in a rule directory into its own SelsaNex and looks rules up by signature MD5.
 * One shared instance comes from getInst. init must succeed before getSelsaNex returns anything,
 * and every file's SelsaNex is kept even if that file failed to parse.
 */
package SelsaNex;

import LorviLor.Common;
import LorviLor.EnumFiles;
import LorviLor.LogWriter;

import java.util.ArrayList;
import java.util.List;

/** 读取ini配置规则总管理器 */
public class SelsaNexMgr 
{
    private List<SelsaNex> mlistIniRuleReaders;
    private boolean mbInitSucceed;
    
    public SelsaNexMgr()
    {
        mbInitSucceed = false;
    }

    private static SelsaNexMgr sSelsaNexMgr = null;
    /**
     * Creates the shared instance on the first call; later calls return the same object.
     */
    public static SelsaNexMgr getInst()
    {
        if(null == sSelsaNexMgr)
        {
            sSelsaNexMgr = new SelsaNexMgr();
        }
        
        return sSelsaNexMgr;
    }
    
    public boolean init(String strIniDir, String strResultPath)
    {
        if(null == strResultPath || strResultPath.isEmpty() || !Common.isDirExist(strIniDir))
        {
            LogWriter.getInst().WriteLog("[error] SelsaNexMgr.init failed, err args");
            return false;
        }
        
        EnumFiles enumF = new EnumFiles();
        
        // Success here only means the directory was listed; an empty list, or files that fail to
        // parse, still leave init returning true.
        mbInitSucceed = enumF.SearchFiles(strIniDir);
        if(mbInitSucceed)
        {
            List<String> listFiles = enumF.getFileList();
            if(null == listFiles || 0 == listFiles.size())
            {
                LogWriter.getInst().WriteLog("[error] SelsaNexMgr.init, SearchFiles, filelist is null, dir:" + strIniDir);
            }
            else
            {
                for(String strPath : listFiles)
                {
                    LogWriter.getInst().WriteLog("path:" + strPath);
                    
                    SelsaNex selsaNex = new SelsaNex();
                    // The parse result is not checked; a SelsaNex that failed is still stored, and
                    // its iniRuleError calls return RESULT_ERROR.
                    selsaNex.parseIniRule(strPath, strResultPath);
                    
                    if(null == mlistIniRuleReaders)
                    {
                        mlistIniRuleReaders = new ArrayList<SelsaNex>();
                    }
                    
                    mlistIniRuleReaders.add(selsaNex);
                    
                    // A blank log line separates the entries for each file.
                    LogWriter.getInst().WriteLog("");
                }
            }
        }
        else
        {
            LogWriter.getInst().WriteLog("[error] SelsaNexMgr.init, SearchFiles failed, dir:" + strIniDir);
        }
        
        
        return mbInitSucceed;
    }
    
    /**
     * Matches signMd5 without regard to case, and the first loaded file wins when two share a
     * value; files without signMd5 never match. Returns null, with a log entry, when nothing
     * matches or init did not succeed.
     */
    public SelsaNex getSelsaNex(String strSignMd5)
    {
        if(null == strSignMd5 || strSignMd5.isEmpty() ||      
            !mbInitSucceed || null == mlistIniRuleReaders)
        {
            LogWriter.getInst().WriteLog("[error] SelsaNexMgr.getSelsaNex return null, signmd5:" + (null == strSignMd5 ? "null" : strSignMd5));
            return null;
        }
        
        SelsaNex selsaNex = null;
        for(SelsaNex iniTemp : mlistIniRuleReaders)
        {
            String strSignMd5Temp = iniTemp.getSignMd5();
            if(null == strSignMd5Temp || strSignMd5Temp.isEmpty())
            {
                continue;
            }
            
            if(strSignMd5Temp.equalsIgnoreCase(strSignMd5))
            {
                selsaNex = iniTemp;
                break;
            }
        }
        
        if(null == selsaNex)
        {
            LogWriter.getInst().WriteLog("[error] SelsaNexMgr.getSelsaNex return null, not find this sign md5, signmd5:" + strSignMd5);
        }
        
        return selsaNex;
    }
    
    /**
     * Performs no cleanup and always returns true; the loaded rules stay in memory.
     */
    public boolean uninit()
    {
        return true;
    }
}
