/*
 * Turns unread control records into theme-resource metadata rows and reports the ids it generated.
 * HandleProvinceMngData2Dxp calls HandInDatas. For each record, HandInDatas first inserts an
 * rds_source_pub row. It then branches on type to write a table with its column rows, a file row,
 * or a folder row. After that it adds scope rows when a target code is present, updates the
 * source_pub row with the branch result, and marks the control record with status 1. The collected
 * ids come back in a map keyed by the table-name constants, which is handed on to
 * DxpNodeCascadeData2MngCenter.
 */
package com.pelbevia.dip.cascade.job;

import com.pelbevia.dip.cascade.dao.BaseCascadeDAOImpl;
import com.pelbevia.dip.cascade.dao.CascadeDAO;
import com.pelbevia.dip.cascade.dao.DxpCascadeDAO;
import com.pelbevia.dip.cascade.dao.DxpCascadeDAOImpl;
import com.pelbevia.dip.cascade.datasync.DxpNodeCascadeData2MngCenter;
import com.pelbevia.dip.cascade.model.ControlData;
import com.pelbevia.dip.cascade.model.ExchangeData;
import com.pelbevia.dip.cascade.model.MyTable;
import com.pelbevia.dip.cascade.model.TableCol;
import com.pelbevia.dip.cascade.model.TableColDesc;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.moni.task.ITask;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.dip.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 
 * 定时扫描控制表中未读的记录，每条记录对应一个主题资源，将这些数据转为主题视图需要的元数据格式，插入到数据库中。
 * type=0：数据表；type=1：文件；type=4：文件夹；其他类型跳过。
 * 
 */
public class HandInPubData implements ITask, Job
{

	/**
	 * Source of unread control and exchange records, and the place where processed control records
	 * get their status.
	 */
	private CascadeDAO upCascadeDAO;

	/**
	 * Receives every rds_* insert and update, and also answers the node and org lookups.
	 */
	private DxpCascadeDAO dxpCascadeDAO;

	/**
	 * Local node code, read once in the constructor. It is used as node_id and logic_node_id and
	 * to resolve org_id.
	 */
	private String nodeId;

	/**
	 * These constants are the keys of the map returned by HandInDatas. Each one names the table
	 * that its listed ids were inserted into.
	 */
	public static final String RDSTABLERESOURCE = "rds_table_resource";

	public static final String RDSTABLECOLUMN = "rds_table_column";

	public static final String RDSFILE = "rds_file";

	public static final String RDSFOLDER = "rds_folder";

	public static final String RDSSOURCEPUB = "rds_source_pub";

	public static final String RDSPUBSCOPE = "rds_pub_scope";

	/**
	 * Runs only the insert step, without the hand-off to DxpNodeCascadeData2MngCenter. The
	 * constructor still needs MngAgent's configuration to be available.
	 */
	public static void main(String[] args)
	{
		HandInPubData handInPubData = new HandInPubData();
		handInPubData.HandInDatas();
	}

	public HandInPubData()
	{
		upCascadeDAO = new BaseCascadeDAOImpl();
		dxpCascadeDAO = new DxpCascadeDAOImpl();
		nodeId = MngAgent.getSysConfiger().getLocalNodeCode();
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException
	{
		execute();
	}

	@Override
	public void execute()
	{
		// 将省级管控中心的数据处理为DXP可以接受的格式的数据
		HandleProvinceMngData2Dxp();
	}

	public void HandleProvinceMngData2Dxp()
	{
		Map<String, List<String>> idMap = HandInDatas();
		if (idMap == null)
		{
			// 没有要处理的数据
			return;
		}
		DxpNodeCascadeData2MngCenter dxpNodeCascadeData2MngCenter = DxpNodeCascadeData2MngCenter.getInstance();
		// startPubJob runs before sendCascadeData2MngCenter, and both receive the same id map.
		dxpNodeCascadeData2MngCenter.startPubJob(idMap);
		dxpNodeCascadeData2MngCenter.sendCascadeData2MngCenter(idMap);
	}

	/**
	 * Returns null when there are no unread records. Otherwise it returns a map in which all six
	 * keys are present, and any of the lists may be empty.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, List<String>> HandInDatas()
	{
		// 获取这次要接入的数据集合
		List<ControlData> unReadControlData = upCascadeDAO.getUnReadControlData();
		// 存放插入的表结构主题资源的Id
		List<String> tableIdList = new ArrayList<>();
		// 存放插入的文件资源的Id
		List<String> fileIdList = new ArrayList<>();
		// 存放插入的文件夹资源的id
		List<String> folderIdList = new ArrayList<>();
		// 存放每个列的id
		List<String> colIdList = new ArrayList<>();
		// 接入的公共数据的Id
		List<String> rdsSourcePubIdList = new ArrayList<>();
		// 存放访问范围表中的Id
		List<String> RdsPubScopeIds =new ArrayList<>();

		if (unReadControlData.size() <= 0)
		{
			// Returns before any insert, so the caller treats null as nothing to do.
			return null;
		}

		for (ControlData conData : unReadControlData)
		{
			// 首先将主题资源表元信息生成
			// 来存储公共数据的关系表Map
			Map<String, Object> rdsSourcePubMap = new HashMap<String, Object>();
			// 生成主键Id
			String rdsSourcePubId = "C_" + StringUtil.getRandomId();
			// A C_ prefix on a random id. This id ties together the resource rows, the scope rows
			// and the later update for this record.
			rdsSourcePubMap.put("id", rdsSourcePubId);
			rdsSourcePubMap.put("pub_name", conData.getPubName());
			rdsSourcePubMap.put("org_id", SystemJdbcTemplate.getOrgIdByNodeId(nodeId));
			rdsSourcePubMap.put("node_id", nodeId);
			rdsSourcePubMap.put("server_id", MngAgent.getSysConfiger().getLocalServerId());
			// 设置type字段
			int type = conData.getType();
			// Maps the control type to the stored type: 0→1, 1→2, 3→3, 4→4. Any other value leaves
			// type unset. Type 3 gets a value here but has no branch below, so it is skipped after
			// its row is written.
			if (0 == type)
			{
				rdsSourcePubMap.put("type", 1);
			} else if (1 == type)
			{
				rdsSourcePubMap.put("type", 2);
			} else if (3 == type)
			{
				rdsSourcePubMap.put("type", 3);
			} else if (4 == type)
			{
				rdsSourcePubMap.put("type", 4);
			}

			// Written as literal text. The branch result, which holds the generated resource_id,
			// goes to updateRdsSourcePubById further down.
			rdsSourcePubMap.put("resource_id", "resource_id");
			// 设置访问的省地市信息编码字段
			rdsSourcePubMap.put("target_code", conData.getTargetCode());
			// 设置biz_code字段的值
			rdsSourcePubMap.put("biz_code", conData.getBizCode());
			// 设置管控中心id
			rdsSourcePubMap.put("mng_node_id", MngAgent.getSysConfiger().getMngNodeCode());
			// 管控中心下发的pub_id
			rdsSourcePubMap.put("pub_resource_id", conData.getId());
			
			//插入rds_source_pub关系表
			dxpCascadeDAO.addRdsSourcePub(rdsSourcePubMap);
			// The id is collected before the type branch. Records that are skipped later (missing
			// file, unknown type) therefore still appear under RDSSOURCEPUB, with their row
			// already inserted.
			rdsSourcePubIdList.add(rdsSourcePubId);

			Map<String, Object> dealResultMap = null;
			if (0 == conData.getType())
			{
				// 处理数据表类型的数据(主题视图中为数据表)
				dealResultMap = dealTableData(conData, rdsSourcePubId);
				// The map from dealTableData carries the table's resource_id and the list of
				// generated column ids.
				tableIdList.add((String) dealResultMap.get("resource_id"));

				colIdList.addAll((List<String>) dealResultMap.get("colIds"));
			} else if (1 == conData.getType())
			{
				// 处理文件类型的数据（主题视图中为文件）
				dealResultMap = dealFileData(conData, rdsSourcePubId);
				// When the file check fails, continue skips the scope rows, the source_pub update
				// and the status change. The control record is therefore not marked with status 1.
				boolean flag = (Boolean) dealResultMap.get("flag");
				// 文件不存在时跳过该记录
				if (!flag)
				{
					// 不放入到插入到数据库中
					continue;
				}
				fileIdList.add((String) dealResultMap.get("resource_id"));
			} else if (4 == conData.getType())
			{
				dealResultMap = dealFolderData(conData, rdsSourcePubId);
				folderIdList.add((String) dealResultMap.get("resource_id"));
			} else
			{
				// Any other type, including 3, is skipped the same way: no scope rows, no update
				// and no status change.
				try
				{
					throw new Exception("未知数据类型，数据类型不存在");
				} catch (Exception e)
				{
					e.getMessage();
					continue;
				}
			}
			//只有targetCode不为空的记录才插入到pubscope
			if (null!= conData.getTargetCode()){
				// Only null is checked, so any non-null target code goes to dealRdsPubScope.
				RdsPubScopeIds.addAll(dealRdsPubScope(conData.getTargetCode(),rdsSourcePubId));
			}
			// 处理成功，更新rds_source_pub关系表
			dealResultMap.put("rdsSourcePubId", rdsSourcePubId);
			// The branch result now also carries rdsSourcePubId, so a single map holds both the
			// row id and the generated resource_id for the update.
			dxpCascadeDAO.updateRdsSourcePubById(dealResultMap);

			// 更新操作状态
			upCascadeDAO.updateControlDataOperatStatById(conData.getId(), 1);
		}

		// 存放各种表的表名和对应的id结合
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		// 将表结构主题资源的Id集合放入
		map.put(RDSTABLERESOURCE, tableIdList);
		// 将文件主题资源的集合放入
		map.put(RDSFILE, fileIdList);
		// 将文件夹的集合放入
		map.put(RDSFOLDER, folderIdList);
		// 将公共数据的Id集合放入
		map.put(RDSSOURCEPUB, rdsSourcePubIdList);
		// 将列的Id集合放入
		map.put(RDSTABLECOLUMN, colIdList);
		//将访问主体范围放入
		map.put(RDSPUBSCOPE,RdsPubScopeIds);
		// The keys use the constants above, so a consumer looks up, for example, map.get(RDSFILE)
		// to get the inserted file ids.
		return map;
	}
	
	/**
	 * 处理访问主体范围
	 * @param targetCode 逗号分隔的机构编码，或 all
	 * @param rdsPubId rds_source_pub的Id
	 * @return 插入的访问范围记录Id
	 */
	public List<String> dealRdsPubScope(String targetCode, String rdsPubId)
	{
		// Uses its own DAO instance rather than the dxpCascadeDAO field.
		DxpCascadeDAO dxpDao = new DxpCascadeDAOImpl();
		List<String> scopeIdList = new ArrayList<>();
		String id="";
		// The comparison ignores case, so "ALL" also takes the else branch and writes one row with
		// scope_all=1 and no org. A null targetCode would throw here.
		if (!(targetCode.toLowerCase()).equals("all"))
		{
			// Each comma-separated code becomes its own row with a fresh UUID. For example, "A,B"
			// gives two rows and two ids. Codes are not trimmed, so " B" is looked up exactly as
			// written.
			String[] codes = targetCode.split(",");
			for(String code : codes)
			{
				Map<String, Object> scopeMap = new HashMap<>();
				id = UUID.randomUUID().toString();
				scopeMap.put("id",id);
				scopeMap.put("rds_pub_id", rdsPubId);
				scopeMap.put("scope_org_id", SystemJdbcTemplate.getOrgIdByCode(code));
				dxpDao.addRdsPubScope(scopeMap);
				scopeIdList.add(id);
			}
			return scopeIdList;
		} else
		{
			Map<String, Object> scopeMap = new HashMap<>();
			id = UUID.randomUUID().toString();
			scopeMap.put("id",id);
			scopeMap.put("rds_pub_id",rdsPubId);
			scopeMap.put("scope_all",1);
			dxpDao.addRdsPubScope(scopeMap);
			scopeIdList.add(id);
			return scopeIdList;
		}
	}
	

	/*
	 * 处理表类型的控制数据
	 * 
	 */
	private Map<String, Object> dealTableData(ControlData conData, String rdsSourcePubId)
	{
		Map<String, Object> resultMap = new HashMap<String, Object>();
		// Without a schema, nothing is inserted and null is returned.
		if (null == conData.getDataSchema())
		{
			return null;
		}
		// 将datascheam转为MyTable类型
		MyTable myTable = JsonHelper.fromJson(conData.getDataSchema(), MyTable.class);
		// 获取数据库表的描述信息
		TableCol colDes = myTable.getTable();
		// 获取数据库表的表名
		String tableName = colDes.getName();
		String typeName = colDes.getType_name();
		// 生成表结构主题资源的记录的Id
		String resource_id = "t_" + StringUtil.getRandomId();

		// 构造主题资源表的元信息
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("id", resource_id);
		dataMap.put("name", conData.getPubName());
		// 获取本地节点编码
		String node = MngAgent.getSysConfiger().getLocalNodeCode();
		// org_id is resolved from the record's source code. org_name, below, is looked up by the
		// local node code and is left out when no org is found.
		dataMap.put("org_id", SystemJdbcTemplate.getOrgIdByCode(conData.getSourceCode()));

		// 通过本地节点编码获取机构名称，即org_name字段的值
		Map<String, String> orgMap = dxpCascadeDAO.findOrgByNodeId(node);
		if (orgMap != null)
		{
			dataMap.put("org_name", orgMap.get("org_name"));
		}
		// 设置表的名称
		dataMap.put("table_name", tableName);
		// 设置主题ID，填写默认值为1
		dataMap.put("theme_id", 1);
		// 设置source_code字段值
		dataMap.put("source_code", conData.getSourceCode());
		// pub_id links this table row back to its rds_source_pub row.
		dataMap.put("pub_id", rdsSourcePubId);
		dataMap.put("cata_id", conData.getCatalogId());
		// 插入一条数据表类型的元信息
		dxpCascadeDAO.addRdsTable(dataMap);

		// 获取表的列描述
		List<TableColDesc> colDescs = colDes.getFieldList();
		// 用来存放每个列的id
		List<String> colIds = new ArrayList<String>();
		// 生成每个列的描述
		for (TableColDesc tabColDesc : colDescs)
		{
			// One column row is written per field, each with an unprefixed random id. An empty
			// field list yields no rows and an empty colIds list.
			Map<String, Object> colMap = new HashMap<String, Object>();
			String colId = StringUtil.getRandomId();
			colMap.put("col_id", colId);
			colMap.put("res_name", conData.getPubName());
			colMap.put("colName", tabColDesc.getName());
			colMap.put("colType", tabColDesc.getType());
			colMap.put("colLen", tabColDesc.getTypelen());
			colMap.put("isPriKey", tabColDesc.isPrimarykey());
			colMap.put("isNull", tabColDesc.isNullable());
			colMap.put("tableId", resource_id);
			colMap.put("tabname", tableName);
			colMap.put("type_name", typeName);
			colMap.put("colComments", tabColDesc.getComments());
			// 将每个列对应的Id放入到列主题资源的Id集合里面
			colIds.add(colId);
			// 提交操作
			dxpCascadeDAO.addRdsTableColumn(colMap);
		}
		// HandInDatas reads both keys: colIds goes into RDSTABLECOLUMN and resource_id goes into
		// RDSTABLERESOURCE.
		resultMap.put("colIds", colIds);
		resultMap.put("resource_id", resource_id);
		return resultMap;
	}

	/*
	 * 处理文件类型的控制数据
	 */
	private Map<String, Object> dealFileData(ControlData conData, String rdsSourcePubId)
	{
		Map<String, Object> resultMap = new HashMap<String, Object>();
		// 标记，默认为false
		boolean flag = false;
		// 生成rds_file表的插入记录的主键id
		String resource_id = "file_" + StringUtil.getRandomId();
		// 文件已经存在
		if (conData.getType() == 1 && IsExists(conData.getId()))
		{
			// Reached only when IsExists found exactly one exchange record whose path exists on
			// disk. Otherwise flag stays false and nothing is inserted, though a resource_id is
			// still generated and returned.
			Map<String, Object> fileMap = new HashMap<String, Object>();

			// 构造主题资源表对应的文件
			fileMap.put("id", resource_id);
			fileMap.put("file_name", conData.getPubName());
			fileMap.put("pub_id", rdsSourcePubId);

			// 设置文件路径
			// 获取mng_id为mngId的数据交换 表记录的集合， 有且仅有一个
			List<ExchangeData> exchange = upCascadeDAO.getUnReadExchangeDataByMngId(conData.getId());
			// The same query already ran in IsExists and found exactly one record, which get(0)
			// reads again here. A null path is stored as an empty string.
			String path = exchange.get(0).getFilePath();
			fileMap.put("file_path", path == null ? "" : path);
			fileMap.put("org_id", SystemJdbcTemplate.getOrgIdByCode(conData.getSourceCode()));
			fileMap.put("source_code", conData.getSourceCode());
			// 填写当前节点id
			fileMap.put("logic_node_id", nodeId);
			// findNodeById has to return a map for the local node, because its name field is read
			// directly.
			fileMap.put("logic_node_name", dxpCascadeDAO.findNodeById(nodeId).get("name"));
			fileMap.put("cata_id", conData.getCatalogId());
			// 插入操作
			dxpCascadeDAO.addRdsFile(fileMap);
			// flag is set only after addRdsFile, so true means the file row was written.
			flag = true;
		}
		resultMap.put("flag", flag);
		resultMap.put("resource_id", resource_id);
		return resultMap;
	}

	/**
	 * Inserts one rds_folder row every time. Unlike files, the folder path is not checked on disk.
	 * An empty path is stored when no exchange record exists, and when there are several records
	 * the first one's path is used.
	 */
	private Map<String, Object> dealFolderData(ControlData conData, String rdsSourcePubId)
	{
		Map<String, Object> resultMap = new HashMap<String, Object>();
		// 生成rds_folder表的插入记录的主键id
		String resource_id = "folder_" + StringUtil.getRandomId();
		Map<String, Object> folderMap = new HashMap<String, Object>();
		// 构造主题资源表对应的文件夹
		folderMap.put("id", resource_id);
		folderMap.put("folder_name", conData.getPubName());
		// 设置文件夹路径
		// 获取mng_id为mngId的数据交换 表记录的集合，取第一个
		List<ExchangeData> list = upCascadeDAO.getUnReadExchangeDataByMngId(conData.getId());
		if (list.size() > 0)
		{
			folderMap.put("folder_path", list.get(0).getFilePath());
		} else
		{
			folderMap.put("folder_path", "");
		}
		folderMap.put("pub_id", rdsSourcePubId);
		folderMap.put("org_id", SystemJdbcTemplate.getOrgIdByCode(conData.getSourceCode()));
		folderMap.put("source_code", conData.getSourceCode());
		folderMap.put("logic_node_id", nodeId);
		folderMap.put("logic_node_name", dxpCascadeDAO.findNodeById(nodeId).get("name"));
		folderMap.put("cata_id", conData.getCatalogId());
		// 插入操作
		dxpCascadeDAO.addRdsFolder(folderMap);
		resultMap.put("resource_id", resource_id);
		return resultMap;

	}

	/*
	 * 判断数据交换表中记录的文件是否存在
	 */
	private boolean IsExists(String controlId)
	{
		// 根据控制表的Id获取数据交换表中的信息
		List<ExchangeData> exchange = upCascadeDAO.getUnReadExchangeDataByMngId(controlId);
		// 只有一条记录时，取其文件下载路径判断文件是否存在
		if (exchange.size() == 1)
		{
			// Zero records or several records count as not existing. With exactly one record, the
			// answer is File.exists on its path, which is also true when the path names a
			// directory.
			String path = exchange.get(0).getFilePath();
			File file = new File(path);
			if (file.exists())
			{
				return true;
			} else
			{
				return false;
			}
		} else
		{
			return false;
		}
	}
}
