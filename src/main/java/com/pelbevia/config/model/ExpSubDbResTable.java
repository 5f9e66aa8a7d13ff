/*
 * Describes one table belonging to a database sub-resource: its name, the sub-resource it belongs
 * to, whether it is the master table, its save order and export path settings, plus creation and
 * update details. JAXB binds it by field under the root element ExpSubDbResTable, so the
 * snake_case field names are the XML element names. The accessors only copy values in and out,
 * with no checks.
 */
package com.pelbevia.config.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 功能： TDIP 资源节点目录表实体类信息
 **/
@XmlRootElement(name="ExpSubDbResTable")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpSubDbResTable implements Serializable
{
	/**
	 * Pinned so that serialized instances stay compatible with this class as long as the fields
	 * remain compatible.
	 */
	private static final long serialVersionUID = -3228327716603215377L;
    // 更新人员名称
    private String update_user;
    // 备注
    private String remark;
    // 小节顺序
    private Integer save_sequence;
    // id
    private String id;
    // 导出文件路径类型
    private Integer file_path_type;
    // 更新时间
    private java.util.Date update_time;
    // 是否是主目录表
    private Integer is_master;
    // 表名
    private String table_name;
    // 子资源id
    private String sub_resource_id;
    // 创建时间
    private java.util.Date create_time;
    // 记录状态
    private Integer record_state;
    // 创建人
    private String create_user;
    //相对根路径
    private String relative_root_path;

	public void setUpdate_user(String update_user)
	{
		this.update_user = update_user;
	}
	public String getUpdate_user()
	{
		return this.update_user;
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
	 * Stored as given; this class does not sort by it or check that sequence numbers are unique or
	 * consecutive.
	 */
	public void setSave_sequence(Integer save_sequence)
	{
		this.save_sequence = save_sequence;
	}
	public Integer getSave_sequence()
	{
		return this.save_sequence;
	}

	public void setId(String id)
	{
		this.id = id;
	}
	public String getId()
	{
		return this.id;
	}

	public void setFile_path_type(Integer file_path_type)
	{
		this.file_path_type = file_path_type;
	}
	public Integer getFile_path_type()
	{
		return this.file_path_type;
	}

	/**
	 * Both timestamp setters keep the caller's Date instance itself, so later mutation of that
	 * object shows through the getter.
	 */
	public void setUpdate_time(java.util.Date update_time)
	{
		this.update_time = update_time;
	}
	public java.util.Date getUpdate_time()
	{
		return this.update_time;
	}

	/**
	 * Kept as a nullable Integer rather than a boolean, so callers must decide how null and any
	 * value other than the expected flags are treated.
	 */
	public void setIs_master(Integer is_master)
	{
		this.is_master = is_master;
	}
	public Integer getIs_master()
	{
		return this.is_master;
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

	public void setCreate_time(java.util.Date create_time)
	{
		this.create_time = create_time;
	}
	public java.util.Date getCreate_time()
	{
		return this.create_time;
	}

	public void setRecord_state(Integer record_state)
	{
		this.record_state = record_state;
	}
	public Integer getRecord_state()
	{
		return this.record_state;
	}

	public void setCreate_user(String create_user)
	{
		this.create_user = create_user;
	}
	public String getCreate_user()
	{
		return this.create_user;
	}

	public String getRelative_root_path() {
		return relative_root_path;
	}

	public void setRelative_root_path(String relative_root_path) {
		this.relative_root_path = relative_root_path;
	}

}
