/*
 * Holds one publish-table condition row. In parseTableCondi, name takes RelConPart1, value takes
 * RelConPart2 and samble takes the operator column. Both ids are copied from the method's
 * arguments rather than read from the row.
 */
package com.pelbevia.dip.pubsub;

public class PubTableCondi {

	private String name;
	private String samble;
	private String pubresourceId;
	private String pubtableId;
	private String value;

	public PubTableCondi() {
	}

	/**
	 * The arguments run name, samble, the two ids, then value, which differs from the order in
	 * which parseTableCondi fills the setters.
	 */
	public PubTableCondi(String name, String samble, String pubresourceId, String pubtableId, String value) {
		this.name = name;
		this.samble = samble;
		this.pubresourceId = pubresourceId;
		this.pubtableId = pubtableId;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSamble() {
		return samble;
	}

	public void setSamble(String samble) {
		this.samble = samble;
	}

	public String getPubresourceId() {
		return pubresourceId;
	}

	public void setPubresourceId(String pubresourceId) {
		this.pubresourceId = pubresourceId;
	}

	public String getPubtableId() {
		return pubtableId;
	}

	public void setPubtableId(String pubtableId) {
		this.pubtableId = pubtableId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
