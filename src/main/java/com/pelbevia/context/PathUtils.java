/*
 * Returns the process working directory and the import-file store path, which is read from the
 * system configuration on each call.
 */
package com.pelbevia.context;

import com.pelbevia.dip.mng.server.MngAgent;

public class PathUtils {
    /*程序当前目录*/
    public static String getLocalPath() {
        String path = System.getProperty("user.dir");
        return path;
    }

    /*获取导入数据源文件存放路径*/
    public static String getImportPath() {
        String path = MngAgent.getSysConfiger().getImpFileStore();
        return path;
    }
}
