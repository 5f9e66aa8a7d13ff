/*
 * Holds one subscription filter condition as three strings: the field name, the comparison rule,
 * and the value to compare against. Instances are built either empty and filled by setters, or in
 * one step by the three-argument constructor.
 */
package com.pelbevia.dip.beans;

public class SubFilter{

	/**
	 * 订阅过滤条件字段名
	 */
	private String subFieldName;
	/**
	 * 过滤条件规则 值= < >
	 */
	private String samble;
	/**过滤条件值*/
	private String value;
	
	public SubFilter(){
		
	}
	
	/**
	 * The parameter order is name, value, rule, which is not the field declaration order (name,
	 * rule, value); swapping the last two arguments stores the value as the rule without any
	 * error.
	 */
	public SubFilter(String subFieldName,String value,String samble){
		
		this.subFieldName = subFieldName;
		this.value = value;
		this.samble = samble;
	}
	public String getSubFieldName() {
		return subFieldName;
	}
	public void setSubFieldName(String subFieldName) {
		this.subFieldName = subFieldName;
	}
	public String getSamble() {
		return samble;
	}
	public void setSamble(String samble) {
		this.samble = samble;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	
	public boolean compareField(String name,String value){
		return false;
	}
}
