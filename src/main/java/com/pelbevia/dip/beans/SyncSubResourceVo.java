/*
 * Carries one node's publish and subscribe configuration records as typed lists so they can be
 * passed between nodes. The four-argument constructor builds two publish-resource lists from
 * id-to-remark maps. It then sorts a map of untyped record lists into seven typed lists, using the
 * table-name key of each entry. The no-argument constructor and the setters let a caller or
 * serializer fill the same fields instead. Every list starts empty, so a getter returns an empty
 * list rather than null unless a setter has replaced it.
 */
package com.pelbevia.dip.beans;

import com.pelbevia.config.model.ExpPubResource;
import com.pelbevia.config.model.ExpPubSubFieldMapp;
import com.pelbevia.config.model.ExpPubSubRelation;
import com.pelbevia.config.model.ExpPubSubTableMapp;
import com.pelbevia.config.model.ExpSubDBResRelation;
import com.pelbevia.config.model.ExpSubDbResTable;
import com.pelbevia.config.model.ExpSubDbResource;
import com.pelbevia.config.model.ExpSubResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 用于节点之间数据同步
 * 
 */
public class SyncSubResourceVo {

	private String nodeId;

	/**
	 * oldPubs and newPubs are built the same way from separate maps, and their records carry only
	 * an id and a remark.
	 */
	private List<ExpPubResource> oldPubs = new ArrayList<ExpPubResource>();
	private List<ExpPubResource> newPubs = new ArrayList<ExpPubResource>();
	/**
	 * The seven lists from subs onward are filled only by the key dispatch in the four-argument
	 * constructor or by their setters.
	 */
	private List<ExpSubResource> subs = new ArrayList<ExpSubResource>();
	private List<ExpSubDbResource> subDbs = new ArrayList<ExpSubDbResource>();
	private List<ExpSubDbResTable> subDbTables = new ArrayList<ExpSubDbResTable>();
	private List<ExpPubSubRelation> pubSubRelations = new ArrayList<ExpPubSubRelation>();
	private List<ExpSubDBResRelation> subDbResRelations = new ArrayList<ExpSubDBResRelation>();
	private List<ExpPubSubTableMapp> pubSubTableMaps = new ArrayList<ExpPubSubTableMapp>();
	private List<ExpPubSubFieldMapp> pubSubFieldMaps = new ArrayList<ExpPubSubFieldMapp>();

	public SyncSubResourceVo() {
		super();
	}

	/**
	 * key becomes nodeId, and all three maps must be non-null because their key sets are iterated.
	 * The lists are appended in each map's iteration order, so a HashMap gives no stable order.
	 */
	public SyncSubResourceVo(String key, Map<String, List<Object>> map, Map<String, String> oldPubValue,
			Map<String, String> newPubValue) {
		super();
		this.nodeId = key;
		// Each entry becomes a bare ExpPubResource; for example, {"p1" -> "a"} yields one record
		// with id p1 and remark a.
		for(String k : oldPubValue.keySet()){
			ExpPubResource e = new ExpPubResource();
			e.setId(k);
			e.setRemark(oldPubValue.get(k));
			this.oldPubs.add(e);
		}
		for(String k : newPubValue.keySet()){
			ExpPubResource e = new ExpPubResource();
			e.setId(k);
			e.setRemark(newPubValue.get(k));
			this.newPubs.add(e);
		}

		// Keys other than the seven table names tested below are skipped without error.
		for (String k : map.keySet()) {
			if ("sub_resource".equals(k)) {
				for (Object o : map.get(k)) {
					// The cast throws ClassCastException if the list holds another type, and a
					// matched key mapped to a null list throws NullPointerException when iterated.
					ExpSubResource e = (ExpSubResource) o;
					this.subs.add(e);
				}
			} else if ("sub_db_resource".equals(k)) {
				for (Object o : map.get(k)) {
					ExpSubDbResource e = (ExpSubDbResource) o;
					this.subDbs.add(e);
				}
			} else if ("sub_db_res_table".equals(k)) {
				for (Object o : map.get(k)) {
					ExpSubDbResTable e = (ExpSubDbResTable) o;
					this.subDbTables.add(e);
				}
			} else if ("pub_sub_relation".equals(k)) {
				for (Object o : map.get(k)) {
					ExpPubSubRelation e = (ExpPubSubRelation) o;
					this.pubSubRelations.add(e);
				}
			} else if ("sub_db_res_relation".equals(k)) {
				for (Object o : map.get(k)) {
					ExpSubDBResRelation e = (ExpSubDBResRelation) o;
					this.subDbResRelations.add(e);
				}
			} else if ("pub_sub_table_mapp".equals(k)) {
				for (Object o : map.get(k)) {
					ExpPubSubTableMapp e = (ExpPubSubTableMapp) o;
					this.pubSubTableMaps.add(e);
				}
			} else if ("pub_sub_field_mapp".equals(k)) {
				for (Object o : map.get(k)) {
					ExpPubSubFieldMapp e = (ExpPubSubFieldMapp) o;
					this.pubSubFieldMaps.add(e);
				}
			}
		}

	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * Getters return the live list, so changes a caller makes to it show up in this object;
	 * setters store the given list by reference.
	 */
	public List<ExpPubResource> getOldPubs() {
		return oldPubs;
	}

	public void setOldPubs(List<ExpPubResource> oldPubs) {
		this.oldPubs = oldPubs;
	}

	public List<ExpPubResource> getNewPubs() {
		return newPubs;
	}

	public void setNewPubs(List<ExpPubResource> newPubs) {
		this.newPubs = newPubs;
	}

	public List<ExpSubResource> getSubs() {
		return subs;
	}

	public void setSubs(List<ExpSubResource> subs) {
		this.subs = subs;
	}

	public List<ExpSubDbResource> getSubDbs() {
		return subDbs;
	}

	public void setSubDbs(List<ExpSubDbResource> subDbs) {
		this.subDbs = subDbs;
	}

	public List<ExpSubDbResTable> getSubDbTables() {
		return subDbTables;
	}

	public void setSubDbTables(List<ExpSubDbResTable> subDbTables) {
		this.subDbTables = subDbTables;
	}

	public List<ExpPubSubRelation> getPubSubRelations() {
		return pubSubRelations;
	}

	public void setPubSubRelations(List<ExpPubSubRelation> pubSubRelations) {
		this.pubSubRelations = pubSubRelations;
	}

	public List<ExpSubDBResRelation> getSubDbResRelations() {
		return subDbResRelations;
	}

	public void setSubDbResRelations(List<ExpSubDBResRelation> subDbResRelations) {
		this.subDbResRelations = subDbResRelations;
	}

	public List<ExpPubSubTableMapp> getPubSubTableMaps() {
		return pubSubTableMaps;
	}

	public void setPubSubTableMaps(List<ExpPubSubTableMapp> pubSubTableMaps) {
		this.pubSubTableMaps = pubSubTableMaps;
	}

	public List<ExpPubSubFieldMapp> getPubSubFieldMaps() {
		return pubSubFieldMaps;
	}

	public void setPubSubFieldMaps(List<ExpPubSubFieldMapp> pubSubFieldMaps) {
		this.pubSubFieldMaps = pubSubFieldMaps;
	}

}
