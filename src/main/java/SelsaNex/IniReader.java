/*
 * Parses an ini-style text file line by line and hands each key/value pair, tagged with the
 * section it sits under, to a callback supplied by the caller. read drives the loop, isNoteLine
 * filters out comment lines, and the callback's return value decides whether parsing goes on. The
 * current section is the most recent bracketed name, so pairs are reported in file order and any
 * pair before the first section header is dropped.
 */
package SelsaNex;

import LorviLor.Common;
import LorviLor.LogWriter;

import java.io.BufferedReader;
import java.io.FileReader;

/** 读取ini配置文件类 */
public class IniReader
{
    /**
     * strPath is the same path that was given to read and is passed unchanged on every call.
     */
    public interface IIniReaderCallBack
    {
        /**
         * 读取ini
         * @param strSection [] 里的内容
         * @param strKey = 左边的内容
         * @param strValue = 右边的内容
         * @return false 表示停止读取
         */
        public boolean onReadInfo(String strPath, String strSection, String strKey, String strValue);
    }
    
    /**
     * 读取文件入口
     * @param strPath ini文件绝对路径
     */
    public boolean read(String strPath, IIniReaderCallBack iCallBack)
    {
        // Null arguments fail before any file access or logging.
        if(null == strPath || null == iCallBack)
        {
            return false;
        }
        
        if(!Common.isFileExist(strPath))
        {
            LogWriter.getInst().WriteLog("[error] SelsaNex.iniRuleParser failed, file is not exist, api_file:" + strPath);
            return false;
        }
        
        // Stays true unless the callback returns false or an exception occurs, so a file that
        // yields no pairs at all still returns true.
        boolean bRet = true;
        
        // Any exception, including one thrown by the callback, ends the read and yields false; the
        // reader is closed either way.
        try (BufferedReader reader = new BufferedReader(new FileReader(strPath)))
        {
            String lineStr = "";
            String strSection = "";
            String strKey = "";
            String strValue = "";
            
            while((lineStr = reader.readLine()) != null)
            {
                if(lineStr.isEmpty())
                {
                    continue;
                }
                
                // 忽略note行
                if(isNoteLine(lineStr))
                {
                    continue;
                }

                // A line is a section header when it has '[' followed later by ']' with at least
                // one character between them; text outside the brackets is ignored, so "
                // [baseInfo] x" sets the section to "baseInfo".
                int nStart = lineStr.indexOf("[");
                int nEnd = -1;
                if(-1 != nStart)
                {
                    nEnd = lineStr.indexOf("]", nStart);
                }
                
                // An empty "[]" fails the length test and falls through to the key path, where it
                // is dropped because it has no '='.
                if(-1 != nEnd && nEnd > nStart + 1)    // 找到含有section的内容 记录在strsection中
                {
                    strSection = lineStr.substring(nStart + 1, nEnd);
                }
                else
                {
                    // Pairs that appear before the first valid section header are skipped
                    // silently.
                    if(null == strSection || strSection.isEmpty())
                    {
                        continue;
                    }
                    else    // 把当前的section内容读入callback去
                    {
                        // Splits at the first '=' with no trimming: "a = b=c" gives key "a " and
                        // value " b=c"; a line that starts with '=' is skipped.
                        int nPos = lineStr.indexOf("=");
                        if(-1 == nPos || 0 == nPos)
                        {
                            continue;
                        }

                        strKey = lineStr.substring(0, nPos);
                        strValue = lineStr.substring(nPos + 1);
                        
                        if(null == strKey || strKey.isEmpty())
                        {
                            continue;
                        }
                        
                        bRet = iCallBack.onReadInfo(strPath, strSection, strKey, strValue);
                        // A false from the callback stops reading at once and becomes the method's
                        // result.
                        if(!bRet)
                        {
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e) 
        {
            bRet = false;
            e.printStackTrace();
            LogWriter.getInst().WriteLog("[error] SelsaNex.iniRuleParser failed. api_file:" + strPath + ", e:" + e.toString());
        }
        
        return bRet;
    }
    
    // \; 前面只有空格(或在行首)就认为是注释行
    private boolean isNoteLine(String strLine)
    {
        if(null == strLine || strLine.isEmpty())
        {
            return false;
        }
        
        // Looks for the two-character sequence backslash then semicolon; a plain ';' on its own
        // does not mark a comment.
        int nPos = strLine.indexOf("\\;");
        if(-1 == nPos)
        {
            return false;
        }
        else if(0 == nPos)
        {
            return true;
        }
        else
        {
            // Only space characters count as leading blanks, so a tab before the marker makes the
            // line an ordinary line.
            boolean bAllSpace = true;
            for(int nIdx = 0; nIdx < nPos; nIdx++)
            {
                char c = strLine.charAt(nIdx);
                if(' ' != c)
                {
                    bAllSpace = false;
                    break;
                }
            }
            
            return bAllSpace;
        }
    }
}
