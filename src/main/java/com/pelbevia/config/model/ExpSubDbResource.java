/*
 * Describes a database-backed sub-resource: its data source and schema, its table name, whether
 * several tables are involved, formatting information for loading, and two integer flags for
 * clearing data on export and skipping inserts into the target. It is a field-bound JAXB bean
 * under the ExpSubDbResource root element and is also Java-serializable. Values pass through the
 * accessors untouched.
 */
package com.pelbevia.config.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 *  功能： TDIP 数据库库资源信息表实体类信息
 **/
@XmlRootElement(name="ExpSubDbResource")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpSubDbResource implements Serializable
{
	/**
	 * The explicit ID keeps previously serialized objects loadable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 3025260991160182982L;
	// 数据源ID
	private String datasource_id;
	// 修改人
	private String update_user;
	// 模式名
	private String schema_name;
	// 修改时间
	private java.util.Date update_time;
	// 备注
	private String remark;
	// 是否是多目录表
	private Integer is_multi_table;
	// 表名
	private String table_name;
	// 子资源ID
	private String sub_resource_id;
	// 记录状态
	private Integer record_state;
	// 格式化入库信息
	private String canvas_info;
    // 导出是否清除数据
	private Integer clear_data_flag;
    // 是否跳过目标库插入
	private Integer insert_flag;

	public void setDatasource_id(String datasource_id)
	{
		this.datasource_id = datasource_id;
	}
	public String getDatasource_id()
	{
		return this.datasource_id;
	}

	public void setUpdate_user(String update_user)
	{
		this.update_user = update_user;
	}
	public String getUpdate_user()
	{
		return this.update_user;
	}

	public void setSchema_name(String schema_name)
	{
		this.schema_name = schema_name;
	}
	public String getSchema_name()
	{
		return this.schema_name;
	}

	public void setUpdate_time(java.util.Date update_time)
	{
		this.update_time = update_time;
	}
	public java.util.Date getUpdate_time()
	{
		return this.update_time;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}
	public String getRemark()
	{
		return this.remark;
	}

	/**
	 * Nothing here ties this flag to table_name; a resource marked as multi-table can still carry
	 * a single table name.
	 */
	public void setIs_multi_table(Integer is_multi_table)
	{
		this.is_multi_table = is_multi_table;
	}
	public Integer getIs_multi_table()
	{
		return this.is_multi_table;
	}

	public void setTable_name(String table_name)
	{
		this.table_name = table_name;
	}
	public String getTable_name()
	{
		return this.table_name;
	}

	public void setSub_resource_id(String sub_resource_id)
	{
		this.sub_resource_id = sub_resource_id;
	}
	public String getSub_resource_id()
	{
		return this.sub_resource_id;
	}

	public void setRecord_state(Integer record_state)
	{
		this.record_state = record_state;
	}
	public Integer getRecord_state()
	{
		return this.record_state;
	}

	/**
	 * Accepts any string; its content is not parsed or validated here.
	 */
	public void setCanvas_info(String canvas_info)
	{
		this.canvas_info = canvas_info;
	}

	public String getCanvas_info()
	{
		return this.canvas_info;
	}

	/**
	 * Both flags are nullable Integers, so a resource that never set them returns null; code that
	 * treats them as on/off switches must handle null before comparing.
	 */
	public Integer getClear_data_flag()
	{
		return this.clear_data_flag;
	}

	public void setClear_data_flag(Integer clear_data_flag)
	{
		this.clear_data_flag = clear_data_flag;
	}

	public Integer getInsert_flag() {
		return insert_flag;
	}

	public void setInsert_flag(Integer insert_flag) {
		this.insert_flag = insert_flag;
	}
}
