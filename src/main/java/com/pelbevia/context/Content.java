/*
 * Holds shared constants: integer message type codes, string keys used as message markers,
 * single-digit log head codes, and folder names used under the import path.
 */
package com.pelbevia.context;

public class Content {
    /**
     * The three type codes are distinct: data is 0, file is 1 and log is 2.
     */
    public static final int FILETYPE = 1;
    public static final int DATATYPE = 0;
    public static final int LOGTYPE = 2;
    /**
     * IdUtils uses this value in upper case as the table_name key, and as-is as the prefix of
     * generated server names.
     */
    public static final String PROXY_SERVER = "ProxyServer";
    public static final String PROXY_LOG_HAND = "plhand";
    public static final String NODE_MODEL_M = "M";

    // 消息标记
    public static final String FILEPROTOCOL = "fileprotocol";
    public static final String DESTNODEID = "destNodeId";
    public static final String OTHER_SELECT = "otherselect";
    public static final String EXTRACT = "extract";
    public static final String RESEND = "resend";
    public static final String RETRAN = "retran";// 系统重发
    public static final String CASCADE = "cascade";// 需要级联
    public static final String CASCADELOCAL = "cascade_local";// 级联下级数据
    public static final String ROUTERMSG = "routermsg";
    public static final String ROUTERRCV = "routerrcv";
    public static final String ROUTERSEND = "routersend";
    public static final String RCV = "rcv";
    public static final String TLQ_F_MSG = "tlq_f_msg";
    public static final String TLQ_F_DECODE = "tlqfdecode";
    public static final String DESTSOURCE = "destsource";
    /**
     * Code compares against the value as spelled here, "foreing", so any producer of this key must
     * use the same spelling.
     */
    public static final String FOREIGN = "foreing";
    public static final String SYBASE = "sybase";
    /**
     * The log head codes are the distinct strings "0" through "7", one for each log kind below.
     */
    public static final String PLOGHEAD = "0";
    public static final String SHLOGHEAD = "1";
    public static final String SELOGHEAD = "2";
    public static final String SYSLOG = "3";
    public static final String SYSSUBLOG = "4";
    public static final String SYSERRORLOG = "5";
    public static final String SYSLEDGER = "6";
    public static final String SYSERROROW = "7";
    public static final String LOGMSG = "logmsg";

    // 导入路径下文件夹名称
    public static final String IMP_FOLDER = "imp";

    public static final String IMP_SEND = "send";
    public static final String IMP_DOIMP = "impFileStore";

}
