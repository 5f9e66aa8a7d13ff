/*
 * Handles the bus_regain_base_data control command, which asks the local platform to resend the
 * base configuration data of one managed logical node and one of its servers. handMsg first checks
 * three things: the local node is in the route tree, the target node is also in it, and the target
 * differs from the local node. It then builds a LinkedHashMap from table name to an extra SQL
 * condition for that node and server. The map goes to CommunicationHandler.sendMessage on the
 * local node's AUTO_SYNC channel port, and the returned status string becomes the response
 * content. A failed check or any thrown error gives response code -1 with a message.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.dip.comm.communication.api.CommunicationHandler;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteNode;
import com.pelbevia.router.message.ServerChannalEnmu;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 恢复指定节点服务的基础数据
 */
public class RegainBaseDataHandler implements IAgentHandler {
    

    private static final Logger logger = LoggerFactory.getLogger(RegainBaseDataHandler.class);
    @Override
    public String getHandlerCode() {
        return "bus_regain_base_data";
    }

    @Override
    public ControlResponse handMsg(ControlRequest request) {
        // The response keeps ControlResponse's default code unless a failure path sets -1; the
        // success path only sets the content.
        ControlResponse resp = new ControlResponse();
        //控制命令内容需包含destNodeId==逻辑节点id及serverId；formSign==true时将其从请求中移除
        //1.请求节点是否相同，等于提示不能同步
        //2.查找本节点是否有此节点信息，没有提示不能进行同步
        Map<String, Object> reqParma = request.getProperties();
        // formSign is read as a Boolean, and a missing key gives null. A value of another type
        // would throw ClassCastException here, outside the try block, so it would leave handMsg
        // rather than becoming a -1 response.
        Boolean formSign = (Boolean) reqParma.get("formSign");
        String localNodeId = MngAgent.getSysConfiger().getLocalNodeCode();
        ManagerRouteTree mrt = RouteTreeConext.getInstance().getManagerRouteTree();
        // The local node code from system config must resolve in the manager route tree, because
        // that node's AUTO_SYNC channel supplies the port used for the sync message.
        RouteNode localNode = mrt.findById(localNodeId);
        //要恢复的节点id
        String destNodeId = (String) reqParma.get("destNodeId");
        //要恢复的服务id
        String serverId = (String) reqParma.get("serverId");
        if(localNode == null) {
            resp.setResponseCode(-1);
            resp.setResposneContent("not found local node in the router tree,please checked platform.properties config is ok???");
            return resp;
        }else {
            try {
                // Only a true formSign is removed from the property map; false or missing leaves
                // the map as it was.
                if(formSign!=null && formSign) {
                    reqParma.remove("formSign");
                }
                // The destination node must also be present in this platform's route tree, so only
                // nodes in that tree can be recovered.
                RouteNode child = mrt.findById(destNodeId);
                if(child==null){
                    resp.setResponseCode(-1);
                    resp.setResposneContent("要恢复的节点不归当前平台管理,恢复失败!");
                    return resp;
                }
                // A request to recover the local node itself is refused in the else branch below.
                if(!localNodeId.equals(destNodeId)) {
                    // 表名 -> 同步条件
                    Map<String, String> syncMap = new LinkedHashMap<String,String>();
                    // Insertion order is kept, so sendMessage gets the tables in the order they
                    // are put: routing and configuration tables first, then task, publish,
                    // subscribe and mapping tables. An empty string is the condition for tables
                    // not narrowed to the node.
                    syncMap.put("channal", "");
                    syncMap.put("logic_node", "");
                    syncMap.put("server", "");
                    syncMap.put("server_ip", "");
                    syncMap.put("node_link", "");
                    // Each condition starts with " and ", so it reads as an extra predicate. For
                    // node N7 this gives " and logic_node_id = 'N7'".
                    syncMap.put("moni_object_conf", new StringBuilder(" and logic_node_id = '").append(destNodeId).append("'").toString());
                    syncMap.put("datasource", new StringBuilder(" and node_id='").append(destNodeId).append("'").toString());
                    String ip = localNode.findIp(ServerChannalEnmu.AUTO_SYNC.toString());
                    int port = localNode.findChannalPortByServerIP(ip,ServerChannalEnmu.AUTO_SYNC.toString());
                    int timeout = MngAgent.getSysConfiger().getSystemSyncTimeOut();
                    CommunicationHandler communicationHandler = new CommunicationHandler();
                    // serverId has each single quote doubled before it is placed inside the quoted
                    // SQL literals below, so a server id a'b becomes 'a''b'. A null stays null,
                    // and StringBuilder appends it as the text null.
                    String serverIdLiteral = escapeLiteral(serverId);
                    //获取要恢复节点的资源信息
                    String whereTaskSQL = new StringBuilder("select taskId from res_task where resNodeId='").append(destNodeId).append("' and res_server_id='").append(serverIdLiteral).append("'").toString();
                    // whereTaskSQL selects the task ids of the destination node's resources for
                    // this server. wherePropSQL narrows res_prop to rows on that node whose task
                    // is in that set. Nesting these two subqueries into every filter below ties
                    // res_task, t_dip_prop_destnode, res_prop, t_dip_prop_table and tab_condition
                    // to the same task set.
                    String wherePropSQL = new StringBuilder("select dbId from res_prop where currentNodeId='").append(destNodeId).append("' and taskId in(").append(whereTaskSQL).append(")").toString();
                    String taskSQL = new StringBuilder(" and resNodeId='").append(destNodeId).append("' and res_server_id='").append(serverIdLiteral).append("'").toString();
                    String taskDestNodeSQL = new StringBuilder(" and TASK_ID in (").append(whereTaskSQL).append(")").toString();
                    String propSQL = new StringBuilder(" and currentNodeId ='").append(destNodeId).append("' and taskId in(").append(whereTaskSQL).append(")").toString();
                    String propTable = new StringBuilder(" and PROP_ID in(").append(wherePropSQL).append(")").toString();
                    // tab_condition rows are reached through two levels. Their tab_id must be a
                    // dbid of a t_dip_prop_table row whose PROP_ID is in the prop set above.
                    String conditionSQl = new  StringBuilder(" and tab_id in (select dbid from t_dip_prop_table where PROP_ID in(")
                    .append(wherePropSQL).append("))").toString();
                    syncMap.put("res_task",taskSQL);
                    syncMap.put("t_dip_prop_destnode",taskDestNodeSQL);
                    syncMap.put("res_prop",propSQL);
                    syncMap.put("t_dip_prop_table", propTable);
                    syncMap.put("tab_condition",conditionSQl);
                    //发布资源数据
                    String pubListSql = new StringBuilder(" and logic_node_id='").append(destNodeId).append("' and pub_server_id='").append(serverIdLiteral).append("'").toString();
                    // pub_resource is limited to rows of the destination node and server.
                    // pub_db_resource and pub_db_res_table use exists subqueries that tie their
                    // pub_resource_id back to those rows. pub_db_res_relation goes one level
                    // deeper, through pub_db_resource.
                    String pubDbList = new StringBuilder("  and exists(select id from pub_resource where pub_resource_id=id and logic_node_id='").append(destNodeId).append("' and pub_server_id='").append(serverIdLiteral).append("')").toString();
                    String pubdbRestT = new StringBuilder(" and exists(select id from pub_resource where pub_resource_id=id and logic_node_id='").append(destNodeId).append("' and pub_server_id='").append(serverIdLiteral).append("')").toString();
                    String pubdbResL = new StringBuilder(" and exists(select s1.pub_resource_id from pub_db_resource s1 where pub_db_resource_id=s1.pub_resource_id ")
                            .append("and exists(select id from pub_resource where s1.pub_resource_id=id and logic_node_id='").append(destNodeId).append("' and pub_server_id='").append(serverIdLiteral).append("'))").toString();
                    syncMap.put("pub_resource", pubListSql);
                    syncMap.put("pub_db_resource",pubDbList);
                    syncMap.put("pub_db_res_table",pubdbRestT);
                    syncMap.put("pub_db_res_relation",pubdbResL);
                    //订阅数据
                    String subSql = new StringBuilder(" and id in (select s1.sub_id from pub_sub_relation s1 where exists(select id from pub_resource where logic_node_id='").append(destNodeId)
                        .append("' and pub_server_id='").append(serverIdLiteral).append("' and s1.pub_id=id))").toString();
                    // Subscriptions are found through pub_sub_relation: a sub_id qualifies when
                    // its pub_id is a publish resource of this node and server. sub_resource
                    // matches on id, while sub_db_resource and sub_db_res_table match on
                    // sub_resource_id.
                    String subDbSql = new StringBuilder(" and exists(select s1.sub_id from pub_sub_relation s1 where sub_resource_id =s1.sub_id and exists(select id from pub_resource where logic_node_id='").append(destNodeId)
                        .append("' and pub_server_id='").append(serverIdLiteral).append("' and s1.pub_id=id))").toString();
                    String subDbResTSql =  new StringBuilder("and exists(select s1.sub_id from pub_sub_relation s1 where sub_resource_id =s1.sub_id and exists(select id from pub_resource where logic_node_id='").append(destNodeId)
                        .append("' and pub_server_id='").append(serverIdLiteral).append("' and s1.pub_id=id))").toString();
                    // sub_db_res_relation is one level deeper. Its sub_db_res_table_id must point
                    // at a sub_db_res_table row whose subscription qualifies as above.
                    String subDbResSql = new StringBuilder(" and exists(select s1.id from sub_db_res_table s1 where sub_db_res_table_id=s1.id and exists(select s2.sub_id from pub_sub_relation s2 where s1.sub_resource_id =s2.sub_id and exists(select id from pub_resource where logic_node_id='").append(destNodeId)
                        .append("' and pub_server_id='").append(serverIdLiteral).append("' and s2.pub_id=id)))").toString();
                    //订阅和发布关系
                    String pubSubRelsSql = new StringBuilder(" and EXISTS(select id from pub_resource where logic_node_id='").append(destNodeId)
                            .append("' and pub_server_id='").append(serverIdLiteral).append("' and pub_id=id)").toString();
                    //发布表和订阅表映射
                    String tableMappSql = new StringBuilder(" and exists(select s1.id from pub_db_res_table s1 where pub_db_res_table_id=s1.id and exists(select s3.sub_id from pub_sub_relation s3 where ")
                        .append("s1.pub_resource_id =s3.pub_id and exists(select id from pub_resource where logic_node_id='").append(destNodeId)
                        .append("' and pub_server_id='").append(serverIdLiteral).append("' and s3.pub_id=id))) ").append("and exists(select s2.id from sub_db_res_table s2 where s2.id=sub_db_res_table_id ")
                        .append("and exists(select s4.sub_id from pub_sub_relation s4 where s2.sub_resource_id =s4.sub_id ")
                        .append("and exists(select id from pub_resource where logic_node_id='").append(destNodeId)
                        .append("' and pub_server_id='").append(serverIdLiteral).append("' and s4.pub_id=id)))").toString();
                    //字段映射对应关系(pub_sub_field_mapp)
                    String feildMappSql = new StringBuilder(" and exists(select s1.id from pub_sub_table_mapp s1 where pub_sub_table_mapp_id=s1.id and exists(select s2.id from pub_db_res_table s2 where ")
                        .append("s1.pub_db_res_table_id=s2.id and exists(select s3.sub_id from pub_sub_relation s3 where s2.pub_resource_id =s3.pub_id ")
                        .append("and exists(select id from pub_resource where logic_node_id='").append(destNodeId)
                        .append("' and pub_server_id='").append(serverIdLiteral).append("' and s3.pub_id=id))) ")
                        .append("and exists(select s4.id from sub_db_res_table s4 where s4.id=s1.sub_db_res_table_id ")
                        .append("and exists(select s5.sub_id from pub_sub_relation s5 where s4.sub_resource_id =s5.sub_id ")
                        .append("and exists(select id from pub_resource where logic_node_id='").append(destNodeId)
                        .append("' and pub_server_id='").append(serverIdLiteral).append("' and s5.pub_id=id))))").toString();
                    // A pub_sub_table_mapp row qualifies only when both sides trace back to this
                    // node and server. Its publish table must belong to a resource with a
                    // subscription relation, and its subscribe table must belong to a qualifying
                    // subscription. pub_sub_field_mapp rows must point at a pub_sub_table_mapp row
                    // that passes the same two-sided test.
                    syncMap.put("sub_resource", subSql);
                    syncMap.put("sub_db_resource",subDbSql);
                    syncMap.put("sub_db_res_table",subDbResTSql);
                    syncMap.put("sub_db_res_relation",subDbResSql);
                    syncMap.put("pub_sub_relation", pubSubRelsSql);
                    syncMap.put("pub_sub_table_mapp", tableMappSql);
                    syncMap.put("pub_sub_field_mapp", feildMappSql);
                    // sendMessage gets the sync user and password from config, the loopback
                    // address, the AUTO_SYNC port, the table filter map, the destination node, the
                    // unescaped serverId and the sync timeout. It returns a status string.
                    String syncState = communicationHandler.sendMessage(MngAgent.getSysConfiger().getSyncUser(),MngAgent.getSysConfiger().getSyncPwd(),"127.0.0.1",port,syncMap,destNodeId,serverId,timeout);
                    // Only the exact string success counts; any other status sets code -1. In both
                    // cases the status string itself becomes the response content.
                    if(syncState.equals("success")) {
                        logger.debug(new StringBuilder("recover server[").append(serverId).append("]  basedata success.").toString());
                    }else {
                        resp.setResponseCode(-1);
                        logger.debug(new StringBuilder("recover server[").append(serverId).append("]  basedata failed.").toString());
                    }
                    resp.setResposneContent(syncState);
                }else {
                    resp.setResponseCode(-1);
                    resp.setResposneContent("要恢复的节点与当前节点相同,恢复失败!");
                }
            }catch(Throwable th) {
                // Any Throwable from the route lookups, the filter building or sendMessage ends
                // here. It is logged and its message is returned with code -1; that message may be
                // null.
                logger.error("error : ", th);
                resp.setResponseCode(-1);
                resp.setResposneContent(th.getMessage());
            }
        }
        return resp;
        
    }

    /**
     * Doubles single quotes, the standard SQL way to embed a quote inside a quoted literal.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
