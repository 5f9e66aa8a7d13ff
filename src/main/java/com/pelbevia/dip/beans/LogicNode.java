package com.pelbevia.dip.beans;

import com.pelbevia.config.model.ExpLogicNode;

/**
 * Row of table logic_node, mapped by column name (dbutils): the same columns as
 * config.model.ExpLogicNode, whose fields it takes.
 */
public class LogicNode extends ExpLogicNode {

	private static final long serialVersionUID = 1L;
}
