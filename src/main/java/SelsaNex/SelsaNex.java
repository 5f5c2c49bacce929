/*
 * Holds the rules read from one ini file and checks analysis results against them. parseIniRule
 * feeds the file through IniReader with this object as the callback. onReadInfo stores the
 * baseInfo identity fields and, for each category section named by a ResultMgr constant, a
 * RuleDesc built by the addDesc overloads. iniRuleError is then called per category to compare the
 * expected operation with whether call sequences were found, flagging mismatches. processRuleError
 * writes a pass or error record and copies the ini and sample files when any entry is flagged.
 */
package SelsaNex;

import LorviLor.Common;
import LorviLor.LogWriter;
import LorviLor.ResultMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** 读取单个ini文件类 */
public class SelsaNex implements IniReader.IIniReaderCallBack
{
    /**
     * Return codes of iniRuleError.
     */
    public static final int RESULT_ERROR = -1;  // 此类出错
    public static final int RESULT_SUCCEED = 0;    // 数据标准
    public static final int RESULT_FAIL = 1;   // 数据错误
    
    /**
     * One entry per category section, keyed by section name in mstrCls; the describe and operation
     * keys may arrive in either order and update the same entry.
     */
    private class RuleDesc
    {
        public String mstrCls;    //类
        public String mstrDesc;   //描述信息
        public int mnOp;         //操作
        /**
         * Set by iniRuleError on a mismatch and read by processRuleError to choose the error
         * output.
         */
        public boolean mbDataError;   // 如果是ture 表示原始数据不正确 需要人工修改！
            
        public RuleDesc()
        {
            // -1 records that no operation key was read, and iniRuleError treats it like any
            // non-zero value.
            mnOp = -1;
        }
    }
    
    private int mnId;
    private String mstrPath;        //此ini记录位置
    private String mstrPkgName;    //包名
    private String mstrSignMd5;    
    private String mstrResultDir;   // 结果输出目录
    
    /**
     * Set from the IniReader result; iniRuleError and processRuleError refuse to work while it is
     * false.
     */
    private boolean mbInitSucceed;
    
    /**
     * Created lazily on the first category entry, so it stays null for a file with no category
     * sections, which makes iniRuleError return RESULT_ERROR.
     */
    private List<RuleDesc> mlistDesc;
    
    @Override
    public boolean onReadInfo(String strPath, String strSection, String strKey, String strValue)
    {
        // Any bad argument returns false, which makes IniReader stop and report failure.
        if(null == strPath || strPath.isEmpty() || null == strSection || strSection.isEmpty() ||
                null == strKey || strKey.isEmpty() || null == strValue)
        {
            LogWriter.getInst().WriteLog("[error] SelsaNex.onReadInfo return false, err args");
            return false;
        }
        
        // Recorded on every call, so mstrPath is set only once at least one pair has been
        // delivered; processRuleError uses it for the ini copy.
        mstrPath = strPath;
        
        boolean bRet = true;
        String strSec = strSection;
        
        if(strSection.equals("baseInfo"))
        {
            // ID
            if (strKey.equals("id"))
            {
                if(strValue.isEmpty())
                {
                    bRet = false;
                    LogWriter.getInst().WriteLog("[error] SelsaNex.onReadInfo return false, id is null, path:" + strPath);
                }
                else
                {
                    // Integer.parseInt throws on non-numeric text such as "12a"; IniReader catches
                    // the exception and the whole parse fails.
                    mnId = Integer.parseInt(strValue);
                    LogWriter.getInst().WriteLog("id=" + mnId);
                }
            }
            else if (strKey.equals("package"))    // 包名
            {
                if(strValue.isEmpty())
                {
                    bRet = false;
                    LogWriter.getInst().WriteLog("[error] SelsaNex.onReadInfo return false, package is null, path:" + strPath);
                }
                else
                {
                    mstrPkgName = strValue;
                    LogWriter.getInst().WriteLog("package=" + mstrPkgName);
                }
            }
            else if (strKey.equals("signMd5"))    // 签名md5
            {
                mstrSignMd5 = strValue;
                LogWriter.getInst().WriteLog("signMd5=" + mstrSignMd5);
            }

            // Clearing strSec keeps baseInfo keys out of the rule list below.
            strSec = "";
        }
        else if(strSection.equals(ResultMgr.CATEGORY_FINE_LOCATION) ||
                strSection.equals(ResultMgr.CATEGORY_COARSE_LOCATION) ||
                strSection.equals(ResultMgr.CATEGORY_WIFI_LOCATION) ||
                strSection.equals(ResultMgr.CATEGORY_READ_CONTACTS) ||
                strSection.equals(ResultMgr.CATEGORY_WRITE_CONTACTS) ||
                strSection.equals(ResultMgr.CATEGORY_CALL_LOG) ||
                strSection.equals(ResultMgr.CATEGORY_READ_SMS) ||
                strSection.equals(ResultMgr.CATEGORY_RECEIVE_SMS) ||
                strSection.equals(ResultMgr.CATEGORY_GET_PHONE_NUMBER))
        {
            
        }
        else
        {
            // Sections other than baseInfo and the listed categories are ignored.
            strSec = "";
        }
        
        if(!strSec.isEmpty())
        {
            // Within a category section only describe and operation are used; other keys return
            // true and are ignored.
            if(strKey.equals("describe"))
            {
                bRet = addDesc(strSec, strValue);
            }
            else if(strKey.equals("operation"))
            {
                // An empty operation value is skipped rather than parsed, which leaves mnOp at -1;
                // a non-numeric value throws, as it does for id.
                if(!strValue.isEmpty())
                {
                    int nOp = Integer.parseInt(strValue);
                    bRet = addDesc(strSec, nOp);
                }
            }
        }
        
        return bRet;
    }
    
    /**
     * Must run before iniRuleError or processRuleError; strResultDir is stored even when reading
     * fails.
     */
    public boolean parseIniRule(String strPath, String strResultDir)
    {
        mstrResultDir = strResultDir;
        
        IniReader ir = new IniReader();

        mbInitSucceed = ir.read(strPath, this);
        if(!mbInitSucceed)
        {
            LogWriter.getInst().WriteLog("[error] SelsaNex.parseIniRule return false, path:" + (null == strPath ? "null" : strPath));
        }
        
        return mbInitSucceed;
    }
    
    public int getId()
    {
        return mnId;
    }
    
    public String getPkgName()
    {
        return mstrPkgName;
    }
    
    public String getSignMd5()
    {
        return mstrSignMd5;
    }
    
    /**
     * 此规则是否合法
     * @return -1 error 0 succeed 1 fail
     */
    public int iniRuleError(String strCls, boolean bHaveMthSeqs)
    {
        // Returns RESULT_ERROR when the rule file was not parsed or had no category sections.
        if(null == strCls || strCls.isEmpty() || null == mlistDesc || !mbInitSucceed)
        {
            LogWriter.getInst().WriteLog("[error] SelsaNex.iniRuleError, err args");
            return RESULT_ERROR;
        }
        
        // Stays RESULT_FAIL if no entry matches strCls.
        int nRet = RESULT_FAIL;
        boolean bFind = false;
        
        for(RuleDesc rule : mlistDesc)
        {
            if(null == rule.mstrCls)
            {
                continue;
            }
            
            if(rule.mstrCls.equals(strCls))
            {
                // Operation 0 with call sequences present is the only mismatch: mnOp 0 with
                // bHaveMthSeqs true gives RESULT_FAIL and flags the entry, while mnOp 1 or -1
                // gives RESULT_SUCCEED; without sequences every match succeeds.
                if(bHaveMthSeqs)    // 如果有调用序列
                {
                    if(0 == rule.mnOp)
                    {
                        nRet = RESULT_FAIL;
                        rule.mbDataError = true;
                        LogWriter.getInst().WriteLog("[info] SelsaNex.iniRuleError, data err, cls:" + strCls + ", id:" + mnId + ", signmd5:" + (null == mstrSignMd5 ? "null" : mstrSignMd5) + ", pkgname:" + (null == mstrPkgName ? "null" : mstrPkgName));
                    }
                    else
                    {
                        nRet = RESULT_SUCCEED;
                    }
                }
                else    // 表示没有找到调用序列 因此在ini标记中是 正常的
                {
                    nRet = RESULT_SUCCEED;
                }
                
                bFind = true;
                // Only the first matching entry is checked; the addDesc overloads keep section
                // names unique in the list.
                break;
            }
        }

        if(!bFind)
        {
            LogWriter.getInst().WriteLog("[warn] SelsaNex.iniRuleError, not found cls, cls:" + strCls + ", id:" + mnId + ", signmd5:" + (null == mstrSignMd5 ? "null" : mstrSignMd5) + ", pkgname:" + (null == mstrPkgName ? "null" : mstrPkgName));
        }
        
        return nRet;
    }
    
    /**
     * Returns false only when its preconditions fail; copy failures are logged but the method
     * still returns true.
     */
    public boolean processRuleError(String strApkPath)
    {
        if(null == mstrResultDir || mstrResultDir.isEmpty() || null == mlistDesc || !mbInitSucceed ||
                null == strApkPath || !Common.isFileExist(strApkPath))
        {
            return false;
        }
        
        String strError = "";
        // Builds a '*'-terminated list of flagged categories, so flagged entries A and B give
        // "A*B*"; an empty result sends the record to passData.txt instead.
        for(RuleDesc rule : mlistDesc)
        {
            if(null != rule.mstrCls && !rule.mstrCls.isEmpty() && rule.mbDataError)
            {
                strError += rule.mstrCls + "*";
            }
        }

        LogWriter logWriter = new LogWriter();
        logWriter.setAppend(true);
        logWriter.setFlushAfterWrite(true);
        
        if(!strError.isEmpty())
        {
            // When any rule is flagged, one line is appended to ErrorData.txt in the result
            // directory.
            logWriter.init(mstrResultDir + File.separator + "ErrorData.txt");
            
            if(null != mstrPath && !mstrPath.isEmpty())
            {
                String strNewPath = mstrResultDir + File.separator + "ini" + File.separator + Common.getFileName(mstrPath);
                // The sample copy is prefixed with the rule id, so sample.apk with id 12 becomes
                // sample/12__sample.apk.
                String strApkNew = mstrResultDir + File.separator + "sample" + File.separator + mnId + "__" + Common.getFileName(strApkPath);
                
                String strDir = mstrResultDir + File.separator + "ini";
                if(!Common.isDirExist(strDir))
                {
                    Common.CreateDir(strDir);
                }
                
                strDir = mstrResultDir + File.separator + "sample";
                if(!Common.isDirExist(strDir))
                {
                    Common.CreateDir(strDir);
                }
                
                // Both copies are attempted even if the first one reports failure.
                boolean bRet = Common.copyFile(mstrPath, strNewPath);
                boolean bRet2 = Common.copyFile(strApkPath, strApkNew);

                if(!bRet || !bRet2)
                {
                    String strInfo = "[error] renameFile failed, id:" + mnId + ", errCls:" + strError + ", path:" + mstrPath + "\r\n";
                    logWriter.OnlyWriteBuffer(strInfo);
                }
                else
                {
                    String strInfo = "[succeed] id:" + mnId + ", errCls:" + strError + ", inipath:" + strNewPath + ", apkpath:" + strApkNew + "\r\n";
                    logWriter.OnlyWriteBuffer(strInfo);
                }
            }
            else
            {
                // With no recorded ini path, no files are copied and only the error line is
                // written.
                String strInfo = "[error] id:" + mnId + ", errCls:" + strError + "\r\n";
                logWriter.OnlyWriteBuffer(strInfo);
            }
        }
        else
        {
            logWriter.init(mstrResultDir + File.separator + "passData.txt");
            String strInfo = "[succeed] id:" + mnId + ", pkgname:" + mstrPkgName + ", path:" + mstrPath + "\r\n";
            logWriter.OnlyWriteBuffer(strInfo);
        }
        
        // Closes this call's own writer; both branches above call init on it before writing.
        logWriter.uninit();
        logWriter = null;
        return true;
    }
    
    /**
     * Finds the entry by section name or creates one; a later describe for the same section
     * overwrites the earlier text. Returns false only for an empty name.
     */
    private boolean addDesc(String strCls, String strDesc)
    {
        if(null == strCls || strCls.isEmpty())
        {
            return false;
        }
        
        if(null == mlistDesc)
        {
            mlistDesc = new ArrayList<RuleDesc>();
        }
        
        boolean bFound = false;
        for(RuleDesc rule : mlistDesc)
        {
            if(null == rule.mstrCls)
            {
                continue;
            }
            
            if(rule.mstrCls.equals(strCls))
            {
                rule.mstrDesc = strDesc;
                LogWriter.getInst().WriteLog("cls:" + strCls + "desc=" + strDesc);
                
                bFound = true;
                break;
            }
        }
        
        if(!bFound)
        {
            RuleDesc rule = new RuleDesc();
            rule.mstrCls = strCls;
            rule.mstrDesc = strDesc;
            
            LogWriter.getInst().WriteLog("cls:" + strCls + "desc=" + strDesc);
            
            mlistDesc.add(rule);
        }
        
        return true;
    }
    
    /**
     * The same find-or-create as the describe overload, but it sets the operation; when the
     * operation key repeats, the last value is kept.
     */
    private boolean addDesc(String strCls, int nOp)
    {
        if(null == strCls || strCls.isEmpty())
        {
            return false;
        }
        
        if(null == mlistDesc)
        {
            mlistDesc = new ArrayList<RuleDesc>();
        }
        
        boolean bFound = false;
        for(RuleDesc rule : mlistDesc)
        {
            if(null == rule.mstrCls)
            {
                continue;
            }
            
            if(rule.mstrCls.equals(strCls))
            {
                rule.mnOp = nOp;
                LogWriter.getInst().WriteLog("cls:" + strCls + "op=" + nOp);
                
                bFound = true;
                break;
            }
        }
        
        if(!bFound)
        {
            RuleDesc rule = new RuleDesc();
            rule.mstrCls = strCls;
            rule.mnOp = nOp;
            
            LogWriter.getInst().WriteLog("cls:" + strCls + "op=" + nOp);
            
            mlistDesc.add(rule);
        }
        
        return true;
    }
}
