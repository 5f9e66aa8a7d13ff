package com.pelbevia.ftp;

/**
 * Keys written and matched by FileMsg.toByte and fromString as "key: value" lines. Changing a
 * value changes that text, so writer and reader must use the same constants. The "tranSign" key is
 * a literal in FileMsg, not a constant here.
 */
public class FileContent {

	// C->client
	public static final String HOST = "host";// C:string ip
	public static final String RESPATH = "respath";// C: string 源路径
	public static final String DESTPATH = "destpath";// C: string 目标路径
	public static final String SIZE = "size";// C: long 文件大小
	public static final String FILENAME = "filename"; // C: string 文件名称
	public static final String ASYNC = "async"; // C: boolean 是否异步
	public static final String EVENT = "event"; // C: string 处理方法
	public static final String DELETE = "delete"; // C: boolean 是否删除父目录
	public static final String REMOVE = "remove"; // C: boolean 是否删除源文件
	public static final String BACK = "back"; // S: string 返回备份目录，
												// 异步时需要放置异步操作的反向操作
	public static final String STARTP = "startp"; // 断点续传时返回2点续传起点
	public static final String FMSG = "fmsg"; //ftp client 根据path回传的文件实例
	public static final String PROPID = "propid"; //上传属性ID
	public static final String BSONFMSG = "bfmsg";
	public static final String DESTIP = "destip";
	public static final String RESENDMSG = "resendMsg";
	public static final String SENDMSG = "sendMsg";
	public static final String REALNAME = "realName";	
	public static final String RESNODEID = "resNodeId"; // 源节点Id
	public static final String DESTNODEID = "destNodeId"; // 目的节点Id
	public static final String DATATYPE = "dataType"; // 传输数据类型
	public static final String FILETRAN = "filetran"; // 传输类型
	public static final String LICENSE="license"; 
	public static final String LOCALNODE = "localNode_find";
	public static final String NODEMONITOR="nodeMonitor";
	
	
	
}
