/*
 * Groups the keys and operation codes of management control requests as nested enums and holds no
 * other logic. Most enums carry nothing beyond their constant names and ordinals. Seven of them
 * (TlqQcuConf, NodeCodeQueryOpCode, IsFileRcv, FileUploadOptType, DBInitOpCode, ResponseNodesType,
 * JMXConfOpCode) wrap a string that a private constructor sets and getCode returns, and only
 * DBInitOpCode also has a setter. Names such as OP_CODE, JDBC_URL and OVER_WRITE recur in several
 * enums, but each is a distinct constant of its own type.
 */
package com.pelbevia.dip.mng;

/**
 * 管理控制相关参数类。 包括管理控制各个类型的参数Key
 * 
 */
public class ControlParameters {

	/**
	 * TLQConfig 存储结构
	 *
	 */
	public enum TlqQcuConf {
		/**
		 * Mixes three kinds of value under one type: the first three codes are upper-case
		 * identifiers ending in DIR, TLQ_QCU_FILE_NAME is a file name with a .conf suffix, and
		 * TLQ_COMMENT_SYMBOL is the single character "#".
		 */
		TLQ_HOME_DIR("TLQHOMEDIR"), TLQ_CONF_DIR("TLQCONFDIR"), TLQ_RCV_FILE_DIR("TLQRCVFILESDIR"),
		TLQ_QCU_FILE_NAME("tlqcu_qcu1.conf"),

		TLQ_COMMENT_SYMBOL("#");

		private String code;

		private TlqQcuConf(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}

	/**
	 * 操作TLQ Queue枚举
	 * 
	 */
	public enum TLQQueueOpType {
		/**
		 * Constants without a code are identified by name and ordinal, so inserting or reordering
		 * constants here changes the ordinal() of every later one.
		 */
		ADD, UPDATE, DELETE;
	}

	/**
	 * Queue类型
	 * 
	 */
	public enum TLQQueType {
		LQ, RQ, SQ;
	}

	/**
	 * Control节点状态枚举
	 * 
	 */
	public enum State {
		ACTIVE, UNACTIVE
	}

	/**
	 * 控制触发器类型枚举
	 * 
	 */
	public enum OpTrigger {

		ADD, REMOVE

	}

	/**
	 * 查询节点目录编码参数枚举
	 */
	public enum NodeCodeQueryParameters {
		OP_CODE
	}

	/**
	 * 查询节点目录编码服务分派操作码枚举
	 */
	public enum NodeCodeQueryOpCode {
		/**
		 * getCode gives "0" for LOCAL, "1" for UPPER and "2" for MNG. These are strings set in the
		 * constructor, not ordinals, even though the numbers coincide.
		 */
		LOCAL("0"), UPPER("1"), MNG("2");

		private String code;

		private NodeCodeQueryOpCode(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}

	/**
	 * 发送文件交换参数枚举
	 */
	public enum FileExchangeParameters {

		/**
		 * 源业务系统编码
		 */
		BIZ_CODE_SRC,

		/**
		 * 目的业务系统编码
		 */
		BIZ_CODE_DEST,

		/**
		 * 源文件名称
		 */
		FILE_NAME,

		/**
		 * 存储时的文件新名称
		 */
		FILE_NEW_NAME,

		/**
		 * TLQ文件名称
		 */
		FILE_NAME_TLQ,

		/**
		 * 源文件相对路径
		 */
		FILE_RELATIVE_PATH,

		/**
		 * 文件大小
		 */
		FILE_SIZE,

		/**
		 * 文件总大小的字符形式(格式：100M 200G 1T)
		 */
		FILE_SIZE_STR,

		/**
		 * 文件传输信息表(tble_node_fileexchang_info)编码
		 */
		FILE_INFO_DBID,

		/**
		 * 文件流转信息表(tble_node_fileexchang_log)编码
		 */
		FILE_LOG_DBID,

		/**
		 * 找到节点后是否需要路由IF_ROUTE(0：表示源节点路由，即：找到TONODE后只将微服务发送到TONODE，1：表示找到TONODE后需要依次将微服务发送到经过的每个节点。其中如果TONODE有多条路径，以第一条路径为准。)
		 */
		IF_ROUTE,

		/**
		 * 最终的目的节点编码
		 */
		DEST_NODE,

		/**
		 * 文件传输方式OPTTYPE
		 */
		OPT_TYPE,

		/**
		 * 管理节点编码MNGNODECODE
		 */
		MNG_NODE_CODE,

		/**
		 * 管理节点IP
		 */
		MNG_NODE_IP,

		/**
		 * 管理节点JMX端口
		 */
		MNG_NODE_JMX_PORT,

		/**
		 * 管理节点JMX用户名
		 */
		MNG_NODE_JMX_USER,

		/**
		 * 管理节点JMX密码
		 */
		MNG_NODE_JMX_PWD,

		/**
		 * 管理节点TLQ QCU名称
		 */
		TLQ_QCU_NAME,

		/**
		 * 该参数只在OPTTYPE=0时有效，表示指定管理节点TLQ 队列名称必须指定
		 */
		TLQ_QUE_NAME,

		/**
		 * TLQ端口
		 */
		TLQ_PORT,

		/**
		 * 该参数只在IFROUTE=0时有效， 该参数如果为空表示当前节点链接对象的isSuperposition属性值该参数如果设置后，需要查询tble_nodelink表
		 * 该参数设置为N，表示按1（或者其他任意）条处理，保证数据发送方在一定时间内必须有顺序，保证数据接收方接收后处理的文件的顺序。
		 * 该参数设置为Y，表示不按1条（或者其他任意）条处理，默认值。
		 */
		NODE_LINK_ISSUPERPOSITION,

		/**
		 * 节点之间链路，文件发送节点编码
		 */
		NODE_LINK_SEND,

		/**
		 * 节点之间链路，文件接收节点编码
		 */
		NODE_LINK_RECEIVE,

		/**
		 * 文件交换列表编码
		 */
		FILE_EXCHANG_LIST,

		/**
		 * 文件交换任务编码
		 */
		FILE_TASK_ID,

		/**
		 * 文件交换信息
		 */
		FILE_TASK_INFO,

		/**
		 * 业务系统编码
		 */
		BIZ_SYSTEM_CODE,

		/**
		 * 任务编码
		 */
		TASK_ID,

		/**
		 * 交换包标识
		 */
		PROP_ID,

		/**
		 * 业务信息存储的表名
		 */
		TABLE_NAME,

		/**
		 * 备注
		 */
		REMARK,

		/**
		 * TI处理节点编码
		 */
		LAST_NODE_ID,

		/**
		 * 关联的ID
		 */
		FILE_RWID,

		/**
		 * 文件落地目录
		 */
		SINKDIR,

		/**
		 * 处理业务所在位置，TI或DI
		 */
		BIZ_POS;
	}

	/**
	 * 发送文件交换 结果反馈参数枚举
	 */
	public enum IsFileRcv {
		/**
		 * NOT, IS and OVER map to "0", "1" and "2". Incoming code text must be matched against
		 * getCode(), because valueOf expects the constant name, such as "IS".
		 */
		NOT("0"), IS("1"), OVER("2");

		private String code;

		private IsFileRcv(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}

	/**
	 * 上传文件参数枚举
	 */
	public enum FileUploadOptType {
		/**
		 * FAIL is "0" and SUCCESS is "1", the same pairing as ResponseNodesType, but the two are
		 * separate types, so their constants never compare equal.
		 */
		FAIL("0"), SUCCESS("1");

		private String code;

		private FileUploadOptType(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}

	/**
	 * TI4操作码枚举
	 */
	public enum TI4OpCode {
		/**
		 * TI4OpCode, TLQOpCode, TI2OpCode, TI2BusinessOpCode and TWOpCode all declare QUERY, START
		 * and STOP, yet a constant from one enum never equals the same-named constant from
		 * another.
		 */
		QUERY, START, STOP
	}

	/**
	 * 部署应用参数枚举
	 * 
	 */
	public enum TI4DeployApp {
		/**
		 * 操作码
		 */
		OP_CODE,

		/**
		 * 应用名
		 */
		APP_FILE_NAME,

		/**
		 * 应用包的byte[]类型
		 */
		APP_DATA,

		/**
		 * 如果应用存在，是否覆盖之 true 覆盖 false 不覆盖
		 */
		OVER_WRITE
	}

	/**
	 * TI4连接池配置参数枚举
	 * 
	 */
	public enum ConfigTI4ConnPool {
		/**
		 * Eleven keys. The four JDBC_* names also appear in SysDBParameters, ExecuteSQL,
		 * QueryDBSchemaParameters and InitDBParameters, and each enum keeps its own copy, so
		 * adding a key here adds it nowhere else.
		 */
		DATASOURCE_NAME, OP_CODE, JDBC_DRIVER_NAME, JDBC_URL, JDBC_USER, JDBC_PWD, PREPARED_STATEMENT_CACHE_SIZE, CHECK_VALID_CONN, CHECK_VALID_CONN_FREQUENCY, CHECK_VALID_CONN_SQL, OVER_WRITE
	}

	/**
	 * TI4核心状态参数枚举
	 * 
	 */
	public enum TI4CoreStatusParameters {
		OP_CODE;
	}

	/**
	 * TLQ操作码枚举
	 * 
	 */
	public enum TLQOpCode {
		QUERY, START, STOP;
	}
   
	/**
	 * TI2操作码枚举
	 * 
	 */
	public enum TI2OpCode {
		QUERY, START, STOP;
	}
	
	
	/**
	 * TI2业务操作码枚举
	 * 
	 */
	public enum TI2BusinessOpCode {
		QUERY, START, STOP;
	}
	
	/**
	 * TI2业务部署操作枚举
	 * 
	 */
	public enum TI2BusinessDeployOpCode {
		DEPLOY, UNDEPLOY;
	}

	/**
	 * TI2业务控制参数枚举
	 * 
	 */
	public enum ControlTI2BusinessParameters {
		/**
		 * Seventeen keys in one flat enum, with the FLOW_* and LOG_* constants placed among
		 * OP_CODE and PORT, so inserting a constant shifts the ordinals of all later ones.
		 */
		OP_CODE, DOMAIN_CODE, BUSINES_CONFIG_CONTENT, OVER_WRITE, FLOW_INFO, PORT, ADAPTER_NAME, FLOW_PROPS_FILE, FLOW_ID, FLOW_FRONT_CODE, FLOW_MODE, FLOW_NAME, FLOW_PORT, FLOW_PROPS_TYPE, LOG_DATA_NAME, LOG_FLOW_CODE, NODE_NOTE
	}

	/**
	 * TW操作码枚举
	 * 
	 */
	public enum TWOpCode {
		QUERY, START, STOP;
	}

	/**
	 * TLQ核心状态参数枚举
	 * 
	 */
	public enum TLQCoreStatusParameters {
		OP_CODE;
	}

	/**
	 * Transcall服务参数
	 * 
	 */
	public enum SysTrans {
		/** 传输模式 */
		TRANS_MODE,
		/** 操作类型 */
		OP_TYPE,
		/** 数据内容 */
		DATA_CONTENT,
		/** 调用程序类名 */
		CLASS_NAME;

	}

	/**
	 * 系统数据库连接参数
	 * 
	 */
	public enum SysDBParameters {
		/** 驱动类名 */
		JDBC_DRIVER_NAME,
		/** 数据库JDBC的URL */
		JDBC_URL,
		/** 数据库用户名 */
		JDBC_USER,
		/** 数据库密码 */
		JDBC_PWD;
	}

	/**
	 * Transcall Log处理服务参数
	 *
	 */
	public enum FileLogTrans {
		/**
		 * 数据内容
		 */
		DATA_CONTENT,
		/**
		 * 调用程序类名
		 */
		CLASS_NAME;
	}

	/**
	 * 查询数据库结构参数
	 * 
	 */
	public enum QueryDBSchemaParameters {

		DB_TYPE, JDBC_DRIVER_NAME, JDBC_URL, JDBC_USER, JDBC_PWD, SCHEMA, TABLENAME, SCHEMANAME, SERVICENAME, TABLENAMELIST, TABLETYPELIST, TRIGGERMODE;
	}

	/**
	 * 执行SQL参数
	 * 
	 */
	public enum ExecuteSQL {
		JDBC_DRIVER_NAME, JDBC_URL, JDBC_USER, JDBC_PWD, SQL_CONTENT;
	}

	/**
	 * 节点初始化服务参数
	 * 
	 */
	public enum InitNodeParameters {
		NODE_INFO;
	}

	/**
	 * 数据库类型定义类
	 *
	 */
	public enum DBTypes {
		/**
		 * Constant names mix cases (oracle, KingBase, DM, mysql5), and Enum.valueOf matches them
		 * exactly, so a lookup of "Oracle" or "MYSQL" throws IllegalArgumentException.
		 */
		oracle, oracle8, mysql, sqlserver, sqlserver2005, sybase, openbase, informix, db2, maxdb, postgresql, KingBase, DM, mysql5, xugu
	}

	/**
	 * 数据库操作码枚举
	 * 
	 */
	public enum DBInitOpCode {
		/**
		 * INIT is "1" and UNINIT is "2", so unlike the other coded enums these codes do not start
		 * at "0".
		 */
		INIT("1"), UNINIT("2");

		private String code;

		private DBInitOpCode(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
		
		/**
		 * Each enum constant is a single shared instance, so calling setCode changes what
		 * getCode() returns for every user of that constant in the JVM until it is set again.
		 */
		public void setCode(String code){
			this.code=code;
		}
		
	}

	/**
	 * 数据库初始化参数类
	 * 
	 */
	public enum InitDBParameters {
		OP_CODE, DB_TYPE, JDBC_DRIVER_NAME, JDBC_URL, JDBC_USER, JDBC_PWD;
	}

	/**
	 * 获取本级/上级/管理节点目录编码参数枚举
	 * 
	 */
	public enum NodeCodesParameters {
		/**
		 * 本级节点目录编码
		 */
		LOCAL_NODE_CODE,

		/**
		 * 上级节点目录编码
		 */
		UPPER_NODE_CODE,

		/**
		 * 管理节点目录编码
		 */
		MNG_NODE_CODE;
	}

	/**
	 * 服务分派参数 响应节点类型
	 */
	public enum ResponseNodesType {
		FAIL("0"), SUCCESS("1");
		private String code;

		private ResponseNodesType(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}

	/**
	 * 获取节点系统信息的类型
	 *
	 */
	public enum NodeSysType {
		/**
		 * CPU信息
		 */
		CPU,
		/**
		 * 内存信息
		 */
		MEM,
		/**
		 * 硬盘信息
		 */
		DISK,
		/**
		 * 网络信息
		 */
		NET
	}
	
	/**
	 * 获取CDC抽取名称参数
	 * 
	 */
	public enum GetCDCExtractNamesParameters{
		HOSTNAME, MONITOR_PORT, MONITOR_USER, MONITOR_PWD
	}
	
	/**
	 * 取消订阅CDC表参数
	 * 
	 */
	public enum UNSubCDCTableParameters{
		HOSTNAME, CDC_PORT, CDC_USER, CDC_PWD, SUB_NAME, EXTRACT_NAME;
	}
	
	/**
	 * JMX配置操作枚举类
	 * 
	 */
	public enum JMXConfOpCode {
		DOWNLOAD("0"), UPLOAD("1");

		private String code;

		private JMXConfOpCode(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}
	/**
	 * JMX配置参数枚举
	 *
	 */
	public enum JMXConfParameters{
		OP_CODE, CONF_CONTENT;
	}
}
