package com.pelbevia.config.util;

/**
 * Status values CheckFileSend passes to DBUtils.updateStatus for an import id. Changing a value
 * changes what is stored for new imports only. Rows written earlier keep the old text.
 */
public class Contents {
    //start import
    public static final String START_IMPORT = "startImport";
    //node import success
    public static final String NODE_IMPORT_SUCCESS = "nodeImportSuccess";
    //node import error
    public static final String NODE_IMPORT_ERROR = "nodeImportError";
    //center import success
    public static final String CENTER_IMPORT_SUCCESS = "centerImportSuccess";
    //center import error
    public static final String CENTER_IMPORT_ERROR = "centerImportError";
    //file push
    public static final String FILE_PUSH = "filePush";
    //file receive timeout
    public static final String FILE_RECEIVE_TIMEOUT = "fileReceiveTimeOut";
    //file check succcess
    public static final String FILE_CHECK_SUCCESS = "fileCheckSuccess";
    //file check error
    public static final String FILE_CHECK_ERROR = "fileCheckerror";
    //node_receive_handle_suc
    public static final String NODE_RECEIVE_FILE_HANDLE_SUCCESS = "node_receive_handle_suc";
    //node_receive_handle_err
    public static final String NODE_RECEIVE_FILE_HANDLE_ERROR = "node_receive_handle_err";
    
  //rollback center success
    public static final String CENTER_ROLLBACK_SUC = "center_rollback_success";
    //update center pub_resource error
    public static final String UPDATE_CENTER_PUB_ERROR = "center_update_pub_error";
    //update node pub_resource error
    public static final String UPDATE_NODE_PUB_ERROR = "node_update_pub_error";
}
