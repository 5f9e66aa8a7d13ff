/*
 * Holds shared string keys for cascade fields, such as the sub-resource id and the local domain
 * id.
 */
package com.pelbevia.context;

public class CasCadeContent {

    // 级联相关
    public static final String SUBRESOURCEID = "subResourceId";//资源编号
    public static final String DXPCASCADE = "dxpCascade";

    public static final String SUBORGCODE = "subOrgCode";

    public static final String DOMAINID = "domainId";//本机构

}
