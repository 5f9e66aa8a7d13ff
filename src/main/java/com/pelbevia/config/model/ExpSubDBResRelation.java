/*
 * Describes one relation record tied to a database resource table, holding the source-side and
 * destination-side relation conditions as two separate strings, relconpart1 and relconpart2. It is
 * a field-mapped JAXB bean whose root element is ExpSubDbResRelation, spelled with a lowercase b
 * unlike the class name, so XML producers and readers must use that spelling. The getters and
 * setters just pass values through.
 */
package com.pelbevia.config.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 功能： TDIP 资源节点目录表实体类信息
 **/
@XmlRootElement(name = "ExpSubDbResRelation")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpSubDBResRelation implements Serializable {
    /**
     * Explicit so the serialized form keeps the same identity for as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = -944071706845823726L;
    // ID
    private String id;
    // 数据库资源表ID
    private String sub_db_res_table_id;
    // 备注
    private String remark;
    // 来源表表关联条件
    private String relconpart1;
    // 目的表关联条件
    private String relconpart2;
    // 记录状态
    private Integer record_state;
    // 操作者
    private String operator;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSub_db_res_table_id() {
        return sub_db_res_table_id;
    }

    public void setSub_db_res_table_id(String sub_db_res_table_id) {
        this.sub_db_res_table_id = sub_db_res_table_id;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRelconpart1() {
        return relconpart1;
    }

    public void setRelconpart1(String relconpart1) {
        this.relconpart1 = relconpart1;
    }

    public String getRelconpart2() {
        return relconpart2;
    }

    public void setRelconpart2(String relconpart2) {
        this.relconpart2 = relconpart2;
    }

    /**
     * Boxed, so an unset record state reads as null, not 0.
     */
    public Integer getRecord_state() {
        return record_state;
    }

    public void setRecord_state(Integer record_state) {
        this.record_state = record_state;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

}
