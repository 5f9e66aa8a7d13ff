package com.pelbevia.dip.beans;

/**
 * One column value of a published row; only the row lists of AbstractPubDataSourceComponent name
 * this type.
 */
public class PubResColumnInfo {

}
