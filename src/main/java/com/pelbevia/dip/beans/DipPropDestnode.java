/*
 * Groups one TDipPropDestnode with a list of TDipPropTable entries; the setter keeps the given
 * list itself, so later edits to it show through the getter.
 */
package com.pelbevia.dip.beans;

import java.util.List;

public class DipPropDestnode {
	private TDipPropDestnode dipPropDestnode;
	private List<TDipPropTable> dipPropTableList;
	public TDipPropDestnode getDipPropDestnode() {
		return dipPropDestnode;
	}
	public void setDipPropDestnode(TDipPropDestnode dipPropDestnode) {
		this.dipPropDestnode = dipPropDestnode;
	}
	public List<TDipPropTable> getDipPropTableList() {
		return dipPropTableList;
	}
	public void setDipPropTableList(List<TDipPropTable> dipPropTableList) {
		this.dipPropTableList = dipPropTableList;
	}
}
