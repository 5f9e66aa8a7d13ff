-- System database of the node agent (MariaDB/MySQL). Tables and columns are those the code's SQL
-- and its row beans use; column names keep the spelling the code reads them by.
-- Reloadable: mariadb -uroot dxp < conf/schema.sql
ALTER DATABASE CHARACTER SET utf8mb4;

-- sync_src: node a synchronised row came from (base-data sync, sysdatasync/datasync), kept on
-- the tables the sync relates (DatabaseTableTools.getTableRelationMap).

-- ---------------------------------------------------------------- topology
CREATE TABLE IF NOT EXISTS logic_node (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  code VARCHAR(64),
  type VARCHAR(16),
  state INT,
  parent_node_id VARCHAR(64),
  mng_node_id VARCHAR(64),
  cluster_port VARCHAR(32),
  update_user VARCHAR(64),
  update_time DATETIME,
  record_state INT,
  init_progress VARCHAR(64),
  create_node_id VARCHAR(64),
  visual_data TEXT,
  org_id VARCHAR(64),
  remark VARCHAR(500),
  sync_src VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS server (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  node_id VARCHAR(64),
  mng_agent_port INT,
  mng_node_id VARCHAR(64),
  record_state INT,
  update_time DATETIME,
  sync_src VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS server_ip (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  server_id VARCHAR(64),
  ip VARCHAR(64),
  record_state INT,
  update_time DATETIME,
  sync_src VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS channal (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  port VARCHAR(32),
  record_state INT,
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS server_channal (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  server_id VARCHAR(64),
  channal_id VARCHAR(64),
  port INT,
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS node_link (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  snd_logic_node_id VARCHAR(64),
  rcv_logic_node_id VARCHAR(64),
  create_node_id VARCHAR(64),
  channal_id VARCHAR(64),
  link_type VARCHAR(16),
  remark VARCHAR(500),
  record_state INT,
  update_user VARCHAR(64),
  update_time DATETIME,
  mng_node_id VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS org (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  code VARCHAR(64),
  name VARCHAR(255),
  record_state INT,
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS user (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  org_id VARCHAR(64),
  mng_node_id VARCHAR(64),
  record_state INT,
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS domain (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  mng_node_id VARCHAR(64),
  record_state INT,
  update_time DATETIME,
  sync_src VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS domain_node (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  node_id VARCHAR(64),
  domain_id VARCHAR(64),
  sync_src VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS domain_server (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  server_id VARCHAR(64),
  domain_id VARCHAR(64),
  sync_src VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS domain_datasource (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  datasource_id VARCHAR(64),
  domain_id VARCHAR(64),
  sync_src VARCHAR(64)
);

-- read onto the domain bean (ConfigDaoImpl.getDomainByNodeId), hence the domain columns
CREATE TABLE IF NOT EXISTS business_area (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  mng_node_id VARCHAR(64),
  record_state INT,
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS busi_logic_relate (
  bis_id VARCHAR(64),
  log_id VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS datasource (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  db_type VARCHAR(32),
  driver VARCHAR(255),
  url VARCHAR(500),
  db_user VARCHAR(64),
  db_pwd VARCHAR(255),
  min_pool_size INT DEFAULT 0,
  max_pool_size INT DEFAULT 0,
  schema_name VARCHAR(64),
  schema_filename VARCHAR(255),
  valid_conn_sql VARCHAR(255),
  state INT,
  node_id VARCHAR(64),
  deploy_state INT DEFAULT 0,
  update_time DATETIME,
  update_user VARCHAR(64),
  record_state INT,
  remark VARCHAR(500),
  flag INT,
  parent_id VARCHAR(64),
  mng_node_id VARCHAR(64),
  sync_src VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS node_datasource (
  id VARCHAR(64),
  node_id VARCHAR(64),
  datasource_id VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS datasource_struct (
  datasource_id VARCHAR(64),
  logic_node_id VARCHAR(64),
  data_struct LONGBLOB
);

CREATE TABLE IF NOT EXISTS flow_route (
  flow_id VARCHAR(64) NOT NULL PRIMARY KEY,
  next_node_id VARCHAR(64),
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS local_node_conf (
  conf_name VARCHAR(128) NOT NULL PRIMARY KEY,
  conf_value VARCHAR(1000)
);

-- ---------------------------------------------------------------- exchange flows (tasks and processes)
CREATE TABLE IF NOT EXISTS res_task (
  taskId VARCHAR(64) NOT NULL PRIMARY KEY,
  taskName VARCHAR(255),
  resNodeId VARCHAR(64),
  res_server_id VARCHAR(64),
  discript VARCHAR(500),
  enable INT,
  creator VARCHAR(64),
  dataType INT,
  resDatasource VARCHAR(64),
  transportMode INT,
  workType INT,
  exchangeType INT,
  forverTime VARCHAR(64),
  propType VARCHAR(16),
  updateTime DATETIME,
  taskType INT,
  fetchSize INT,
  record_state INT DEFAULT 0,
  deploy_state INT DEFAULT 0,
  accept_org_id VARCHAR(64),
  cornTime VARCHAR(255),
  mng_node_id VARCHAR(64),
  source_domain_id VARCHAR(64),
  sync_src VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS res_prop (
  dbid VARCHAR(64) NOT NULL PRIMARY KEY,
  taskId VARCHAR(64),
  processname VARCHAR(255),
  propDesc VARCHAR(500),
  releaseId VARCHAR(64),
  status INT,
  wokeType INT,
  updateUser VARCHAR(64),
  resName VARCHAR(255),
  destName TEXT,
  updateTime DATETIME,
  lawAndSnake VARCHAR(255),
  parentId VARCHAR(64),
  selfType VARCHAR(64),
  defaultType VARCHAR(64),
  dataType INT,
  fetchOp INT,
  backPath VARCHAR(500),
  currentNodeId VARCHAR(64),
  storeOp VARCHAR(64),
  triggerMode VARCHAR(16),
  triggerFlag INT,
  isSsl INT,
  isZip INT,
  orderlyFlag INT,
  propType INT,
  cdcServerParams TEXT,
  mng_node_id VARCHAR(64),
  record_state INT
);

CREATE TABLE IF NOT EXISTS t_dip_prop_table (
  dbid VARCHAR(64) NOT NULL PRIMARY KEY,
  PROP_ID VARCHAR(64),
  TABLE_NAME VARCHAR(255),
  TIMESTAMP_COL_NAME VARCHAR(255),
  PK_COL_NAMES VARCHAR(1000),
  PK_COL_TYPES VARCHAR(1000),
  LAST_TIME TEXT,
  NEXT_TIME DATETIME,
  SIGN_COL_NAME VARCHAR(255),
  SIGN_VALUE VARCHAR(255),
  SIGN_NEXT_VALUE VARCHAR(255),
  FILE_SIGN VARCHAR(255),
  MD5MAXTIME TEXT,
  record_state INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS tab_condition (
  tab_id VARCHAR(64),
  prop_cause TEXT,
  prop_cols TEXT,
  dest_cols TEXT,
  record_state INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_dip_prop_destnode (
  dbid VARCHAR(64),
  TASK_ID VARCHAR(64),
  DEST_NODE_ID VARCHAR(64),
  DATASOURCE_ID VARCHAR(64),
  dest_server_id VARCHAR(64),
  dest_domain_id VARCHAR(64),
  STATUS INT,
  record_state INT,
  routePath VARCHAR(1000),
  sync_src VARCHAR(64)
);

-- ---------------------------------------------------------------- publish / subscribe
CREATE TABLE IF NOT EXISTS pub_resource (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  code VARCHAR(64),
  name VARCHAR(255),
  logic_node_id VARCHAR(64),
  pub_server_id VARCHAR(64),
  type INT,
  reply INT,
  status INT,
  deployed INT,
  deploy_file_name VARCHAR(255),
  resource_desc VARCHAR(500),
  update_time DATETIME,
  update_user VARCHAR(64),
  record_state INT,
  mng_node_id VARCHAR(64),
  create_node_id VARCHAR(64),
  remark VARCHAR(1000),
  port INT,
  life_time INT DEFAULT 0,
  audit_type INT DEFAULT 0,
  shenpi_type INT,
  is_check INT DEFAULT 0,
  pub_scope_type INT DEFAULT 0,
  create_user VARCHAR(64),
  currentnodeid VARCHAR(64),
  triggerFlag INT DEFAULT 0,
  pub_domain_id VARCHAR(64),
  pub_scope TEXT,
  isRds INT,
  sync_src VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS pub_scope (
  id VARCHAR(64),
  pub_resource_id VARCHAR(64),
  sync_src VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS pub_db_resource (
  pub_resource_id VARCHAR(64),
  pub_mode INT,
  datasource_id VARCHAR(64),
  schema_name VARCHAR(64),
  table_name VARCHAR(255),
  batchdo_size INT,
  batch_count INT,
  key_field VARCHAR(255),
  interval_time INT,
  key_field_value VARCHAR(1000),
  update_user VARCHAR(64),
  update_time DATETIME,
  record_state INT,
  remark VARCHAR(500),
  workMode INT,
  scheduleWorkTime VARCHAR(255),
  is_multi_table INT,
  canvas_info TEXT,
  trigger_all_param TEXT,
  time_stamp TEXT,
  md5maxtime TEXT,
  sync_src VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS pub_db_res_table (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  pub_resource_id VARCHAR(64),
  table_name VARCHAR(255),
  pub_struct LONGTEXT,
  relative_root_path VARCHAR(500),
  triggerMode VARCHAR(16),
  cdcServerParams TEXT,
  save_sequence INT,
  file_path_type INT,
  is_master INT,
  create_time DATETIME,
  create_user VARCHAR(64),
  update_time DATETIME,
  update_user VARCHAR(64),
  remark VARCHAR(500),
  record_state INT
);

CREATE TABLE IF NOT EXISTS pub_db_res_relation (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  pub_db_resource_id VARCHAR(64),
  pub_db_res_table_id VARCHAR(64),
  RelConPart1 VARCHAR(255),
  RelConPart1_type INT,
  RelConPart2 VARCHAR(255),
  RelConPart2_type INT,
  operator VARCHAR(32),
  remark VARCHAR(500),
  record_state INT
);

CREATE TABLE IF NOT EXISTS sub_resource (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  code VARCHAR(64),
  name VARCHAR(255),
  type INT,
  status INT,
  logic_node_id VARCHAR(64),
  pub_resource_id VARCHAR(64),
  exchange_path VARCHAR(1000),
  route_node_down_ids VARCHAR(1000),
  reply INT,
  deployed INT,
  deploy_file_name VARCHAR(255),
  port INT,
  mng_node_id VARCHAR(64),
  sub_ip VARCHAR(64),
  audit_type INT,
  approval INT,
  creat_user VARCHAR(64),
  create_node_id VARCHAR(64),
  subHistory INT,
  sub_domain_id VARCHAR(64),
  sub_server_id VARCHAR(64),
  routePath VARCHAR(1000),
  isRds INT,
  remark VARCHAR(500),
  update_user VARCHAR(64),
  update_time DATETIME,
  record_state INT,
  sync_src VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS sub_db_resource (
  sub_resource_id VARCHAR(64),
  datasource_id VARCHAR(64),
  schema_name VARCHAR(64),
  table_name VARCHAR(255),
  is_multi_table INT,
  canvas_info TEXT,
  clear_data_flag INT,
  insert_flag INT,
  remark VARCHAR(500),
  update_user VARCHAR(64),
  update_time DATETIME,
  record_state INT,
  sync_src VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS sub_db_res_table (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  sub_resource_id VARCHAR(64),
  table_name VARCHAR(255),
  relative_root_path VARCHAR(500),
  save_sequence INT,
  file_path_type INT,
  is_master INT,
  create_time DATETIME,
  create_user VARCHAR(64),
  update_time DATETIME,
  update_user VARCHAR(64),
  remark VARCHAR(500),
  record_state INT
);

CREATE TABLE IF NOT EXISTS sub_db_res_relation (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  sub_db_res_table_id VARCHAR(64),
  RelConPart1 VARCHAR(255),
  RelConPart2 VARCHAR(255),
  operator VARCHAR(32),
  remark VARCHAR(500),
  record_state INT
);

CREATE TABLE IF NOT EXISTS pub_sub_relation (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  pub_id VARCHAR(64),
  sub_id VARCHAR(64),
  syn_state INT DEFAULT 0,
  exchange_path VARCHAR(1000),
  update_user VARCHAR(64),
  update_time DATETIME,
  record_state INT DEFAULT 0,
  sync_src VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS pub_sub_table_mapp (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  pub_db_res_table_id VARCHAR(64),
  sub_db_res_table_id VARCHAR(64),
  update_user VARCHAR(64),
  update_time DATETIME,
  remark VARCHAR(500),
  record_state INT
);

CREATE TABLE IF NOT EXISTS pub_sub_field_mapp (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  pub_sub_table_mapp_id VARCHAR(64),
  pub_field VARCHAR(255),
  sub_field VARCHAR(255),
  sub_field_type VARCHAR(64),
  dict TEXT,
  is_audit_field INT,
  is_file_path_field INT,
  data_transfer_sql TEXT,
  update_user VARCHAR(64),
  update_time DATETIME,
  remark VARCHAR(500),
  record_state INT
);

CREATE TABLE IF NOT EXISTS pub_sub_dbsource_relation (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  pub_id VARCHAR(64),
  sub_id VARCHAR(64),
  pub_db_id VARCHAR(64),
  pub_tab_id VARCHAR(64),
  sub_db_id VARCHAR(64),
  sub_tab_id VARCHAR(64),
  org_id VARCHAR(64),
  status VARCHAR(16),
  suggest VARCHAR(500)
);

-- ---------------------------------------------------------------- resource catalogue (rds)
CREATE TABLE IF NOT EXISTS rds_source_pub (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  pub_id VARCHAR(64),
  source_type VARCHAR(32),
  source_id VARCHAR(64),
  accept_org_id VARCHAR(64),
  accept_org_name VARCHAR(255),
  org_id VARCHAR(64),
  org_name VARCHAR(255),
  cre_user VARCHAR(64),
  node_id VARCHAR(64),
  server_id VARCHAR(64),
  resource_id VARCHAR(64),
  type INT,
  pub_scope TEXT,
  resource_code VARCHAR(255),
  dxp_cascade INT,
  mng_node_id VARCHAR(64),
  domain_id VARCHAR(64),
  status INT,
  pub_resource_id VARCHAR(64),
  down_cascade_status INT,
  record_state INT,
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS rds_source_sub (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  rds_pub_id VARCHAR(64),
  sub_id VARCHAR(64),
  sub_node_id VARCHAR(64),
  sub_node_name VARCHAR(255),
  sub_user VARCHAR(64),
  sub_org_id VARCHAR(64),
  sub_org_name VARCHAR(255),
  sub_org_code VARCHAR(64),
  source_type VARCHAR(32),
  source_id VARCHAR(64),
  org_id VARCHAR(64),
  org_name VARCHAR(255),
  cre_user VARCHAR(64),
  node_id VARCHAR(64),
  server_id VARCHAR(64),
  domain_id VARCHAR(64),
  sub_resource_id TEXT,
  dxp_cascade INT,
  record_state INT
);

CREATE TABLE IF NOT EXISTS rds_pub_scope (
  id VARCHAR(64),
  rds_pub_id VARCHAR(64),
  scope_org_id VARCHAR(64),
  scope_all VARCHAR(16)
);

CREATE TABLE IF NOT EXISTS rds_db_source (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  db_id VARCHAR(64),
  db_name VARCHAR(255),
  logic_node_id VARCHAR(64),
  logic_node_name VARCHAR(255),
  org_id VARCHAR(64),
  cre_user VARCHAR(64),
  cre_time DATETIME,
  upd_time DATETIME
);

CREATE TABLE IF NOT EXISTS rds_table_resource (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  db_id VARCHAR(64),
  table_name VARCHAR(255),
  org_id VARCHAR(64),
  organ_name VARCHAR(255),
  pub_id VARCHAR(64),
  theme_id VARCHAR(64),
  source_code VARCHAR(255),
  area_ids VARCHAR(500),
  status VARCHAR(16),
  cata_id VARCHAR(64),
  cre_user VARCHAR(64),
  cre_time DATETIME,
  upd_time DATETIME
);

-- inserted by position: keep the column order
CREATE TABLE IF NOT EXISTS rds_table_column (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  col_name VARCHAR(255),
  col_type INT,
  col_length INT,
  col_is_priKey INT,
  col_is_null INT,
  table_res_id VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS rds_file (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  file_name VARCHAR(255),
  file_path VARCHAR(1000),
  folder_id VARCHAR(64),
  pub_id VARCHAR(64),
  logic_node_id VARCHAR(64),
  logic_node_name VARCHAR(255),
  org_id VARCHAR(64),
  source_name VARCHAR(255),
  source_code VARCHAR(255),
  theme_id VARCHAR(64),
  area_ids VARCHAR(500),
  area_names VARCHAR(1000),
  cata_id VARCHAR(64),
  status VARCHAR(16),
  safe_level VARCHAR(16),
  suggest VARCHAR(500),
  remark VARCHAR(500),
  cre_user VARCHAR(64),
  cre_time DATETIME,
  upd_time DATETIME
);

CREATE TABLE IF NOT EXISTS rds_folder (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  folder_name VARCHAR(255),
  store_path VARCHAR(1000),
  pub_id VARCHAR(64),
  logic_node_id VARCHAR(64),
  logic_node_name VARCHAR(255),
  org_id VARCHAR(64),
  cre_user VARCHAR(64),
  source_code VARCHAR(255),
  theme_id VARCHAR(64),
  area_ids VARCHAR(500),
  cata_id VARCHAR(64),
  cre_time DATETIME,
  upd_time DATETIME
);

-- the resources of each publication: a table's name, a file's path, a folder's store path
DROP TABLE IF EXISTS rds_file_folder_table;
CREATE OR REPLACE VIEW rds_file_folder_table AS
  SELECT pub_id, cata_id, table_name AS content, source_code FROM rds_table_resource
  UNION ALL SELECT pub_id, cata_id, file_path, source_code FROM rds_file
  UNION ALL SELECT pub_id, cata_id, store_path, source_code FROM rds_folder;

CREATE TABLE IF NOT EXISTS rds_server_source (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  pub_id VARCHAR(64),
  charge_org_id VARCHAR(64),
  cre_user VARCHAR(64),
  cre_time DATETIME
);

CREATE TABLE IF NOT EXISTS rds_pub_service (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  server_id VARCHAR(64),
  accept_org_id VARCHAR(64),
  org_id VARCHAR(64),
  user_id VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS rds_sub_service (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  pub_id VARCHAR(64),
  sub_ser_id VARCHAR(64),
  org_id VARCHAR(64),
  user_id VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS rds_theme_info (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  name VARCHAR(255)
);

-- DxpCascadeDAOImpl names these tables in upper case; table names are case-sensitive on Linux
-- (lower_case_table_names=0), so upper-case views lead to the same tables.
CREATE OR REPLACE VIEW RDS_SOURCE_PUB AS SELECT * FROM rds_source_pub;
CREATE OR REPLACE VIEW RDS_PUB_SCOPE AS SELECT * FROM rds_pub_scope;
CREATE OR REPLACE VIEW RDS_TABLE_RESOURCE AS SELECT * FROM rds_table_resource;
CREATE OR REPLACE VIEW RDS_TABLE_COLUMN AS SELECT * FROM rds_table_column;
CREATE OR REPLACE VIEW RDS_FILE AS SELECT * FROM rds_file;
CREATE OR REPLACE VIEW RDS_FOLDER AS SELECT * FROM rds_folder;
CREATE OR REPLACE VIEW LOGIC_NODE AS SELECT * FROM logic_node;
CREATE OR REPLACE VIEW ORG AS SELECT * FROM org;

-- ---------------------------------------------------------------- monitoring and alarms
CREATE TABLE IF NOT EXISTS moni_object (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  moni_class VARCHAR(255),
  record_state INT
);

-- the row with id 'ALL' is the fallback configuration
CREATE TABLE IF NOT EXISTS moni_object_conf (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  logic_node_id VARCHAR(64),
  object_id VARCHAR(64),
  moni_name VARCHAR(255),
  interval_time INT,
  interval_unit VARCHAR(16),
  active INT,
  alert_threshold INT,
  fault_threshold INT,
  alert_rep_type VARCHAR(64),
  fault_rep_type VARCHAR(64),
  alert_dest VARCHAR(500),
  fault_dest VARCHAR(500),
  update_user VARCHAR(64),
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS moni_object_ori_state (
  id VARCHAR(64),
  logic_node_id VARCHAR(64),
  object_id VARCHAR(64),
  moni_time DATETIME,
  current_val BIGINT,
  max_val BIGINT,
  in_val BIGINT,
  out_val BIGINT,
  state INT,
  moni_object_conf_id VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS moni_object_state (
  id VARCHAR(64),
  logic_node_id VARCHAR(64),
  object_id VARCHAR(64),
  sub_object VARCHAR(255),
  alert_type VARCHAR(32),
  alert_content VARCHAR(2000),
  alert_time DATETIME,
  current_val BIGINT,
  max_val BIGINT,
  state INT,
  percent INT,
  moni_object_conf_id VARCHAR(64),
  snd_flag INT,
  update_user VARCHAR(64),
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS moni_object_state_his LIKE moni_object_state;

CREATE TABLE IF NOT EXISTS moni_rep_type (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  report_class VARCHAR(255),
  report_conf TEXT,
  active INT,
  record_state INT,
  update_user VARCHAR(64),
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS task (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  task_class VARCHAR(255),
  schedule_exp VARCHAR(255),
  active INT,
  update_user VARCHAR(64),
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS error_info (
  dbid VARCHAR(64),
  error_code VARCHAR(64),
  error_type INT,
  optime DATETIME,
  error_discript VARCHAR(2000),
  error_content TEXT,
  nodeid VARCHAR(64),
  error_value VARCHAR(255),
  moni_obj_id VARCHAR(64),
  moni_type_name VARCHAR(64),
  snd_state INT,
  mng_node_id VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS error_data_detail (
  dbid VARCHAR(64),
  nodeid VARCHAR(64),
  sourceid VARCHAR(64),
  optype VARCHAR(32),
  errormsg TEXT,
  datamsg LONGBLOB,
  optime DATETIME,
  pkinfo VARCHAR(2000),
  tabname VARCHAR(255),
  propid VARCHAR(64),
  mng_node_id VARCHAR(64)
);

-- column order matters: system_monitor_data_history is filled by "select *,CURDATE(),'',0"
CREATE TABLE IF NOT EXISTS system_monitor_data (
  id VARCHAR(64),
  node_id VARCHAR(64),
  op_time DATETIME,
  source VARCHAR(255),
  target VARCHAR(255),
  action VARCHAR(255),
  error_msg TEXT,
  monitor_context TEXT,
  pk_info VARCHAR(2000),
  file_name VARCHAR(500),
  moni_object_id VARCHAR(64),
  monitor_type VARCHAR(64),
  flow_stage VARCHAR(64),
  mng_node_id VARCHAR(64),
  sendFlag INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS system_monitor_data_history (
  id VARCHAR(64),
  node_id VARCHAR(64),
  op_time DATETIME,
  source VARCHAR(255),
  target VARCHAR(255),
  action VARCHAR(255),
  error_msg TEXT,
  monitor_context TEXT,
  pk_info VARCHAR(2000),
  file_name VARCHAR(500),
  moni_object_id VARCHAR(64),
  monitor_type VARCHAR(64),
  flow_stage VARCHAR(64),
  mng_node_id VARCHAR(64),
  sendFlag INT,
  move_date DATE,
  move_note VARCHAR(255),
  move_flag INT
);

CREATE TABLE IF NOT EXISTS alarm_conf (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  pop_or_url VARCHAR(500),
  port VARCHAR(16),
  form_email VARCHAR(255),
  account VARCHAR(255),
  pwd VARCHAR(255),
  to_email_or_phone VARCHAR(1000),
  m_code VARCHAR(64),
  sys_name VARCHAR(255),
  conf_type VARCHAR(16),
  logic_node_id VARCHAR(64),
  center_node_id VARCHAR(64),
  moni_obj_type VARCHAR(255),
  user_name VARCHAR(255),
  update_time DATETIME,
  interval_time INT,
  active_ INT
);

-- ---------------------------------------------------------------- run logs and summaries
-- data_monitor_log_his is filled by "select * from data_monitor_log": same columns, same order
CREATE TABLE IF NOT EXISTS data_monitor_log (
  dbid VARCHAR(64) NOT NULL PRIMARY KEY,
  propid VARCHAR(64),
  subid VARCHAR(64),
  queryBatchTime BIGINT,
  subBatchTime BIGINT,
  operationType VARCHAR(32),
  operationTime DATETIME,
  operatioNodeId VARCHAR(64),
  packetName VARCHAR(500),
  packetSize BIGINT,
  packetNum BIGINT,
  insertNum BIGINT,
  updateNum BIGINT,
  deleteNum BIGINT,
  mngNodeId VARCHAR(64),
  sendFlag INT DEFAULT 0,
  summerFlag INT DEFAULT 0,
  createTime DATETIME,
  toNodeId VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS data_monitor_log_his LIKE data_monitor_log;

-- run_moni_file_log_his is filled by "select * from run_moni_file_log": same columns, same order
CREATE TABLE IF NOT EXISTS run_moni_file_log (
  dbid VARCHAR(64) NOT NULL PRIMARY KEY,
  msgid BIGINT,
  propid VARCHAR(64),
  srcNodeId VARCHAR(64),
  destNodeId VARCHAR(64),
  queryBatchTime BIGINT,
  subBatchTime BIGINT,
  optime DATETIME,
  msg_type VARCHAR(32),
  file_name VARCHAR(500),
  file_uuid VARCHAR(255),
  file_size BIGINT,
  nodeId VARCHAR(64),
  send_flag INT DEFAULT 0,
  summer_flag INT DEFAULT 0,
  mng_node_id VARCHAR(64),
  createTime DATETIME,
  toNodeId VARCHAR(64),
  inTime DATETIME,
  outTime DATETIME,
  nextnodeIp VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS run_moni_file_log_his LIKE run_moni_file_log;

CREATE TABLE IF NOT EXISTS run_moni_log (
  dbid VARCHAR(64),
  nodeid VARCHAR(64),
  propid VARCHAR(64),
  datasourceId VARCHAR(64),
  tableName VARCHAR(1000),
  queryBatchTime BIGINT,
  destNodeId VARCHAR(64),
  destDatasourceId VARCHAR(64),
  destTableName TEXT,
  subId VARCHAR(64),
  areaId VARCHAR(64),
  mng_node_id VARCHAR(64),
  selectNum INT DEFAULT 0,
  selectEndTime BIGINT,
  sendNum INT DEFAULT 0,
  sendEndTime BIGINT,
  rcvNum INT DEFAULT 0,
  rcvEndTime BIGINT,
  insertNum INT DEFAULT 0,
  updateNum INT DEFAULT 0,
  deleteNum INT DEFAULT 0,
  splitEndTime BIGINT
);

CREATE TABLE IF NOT EXISTS run_moni_log_temp (
  dbid VARCHAR(64),
  propid VARCHAR(64),
  subId VARCHAR(64),
  queryBatchTime BIGINT,
  subBatchTime BIGINT,
  extractNum BIGINT DEFAULT 0,
  extractTime DATETIME,
  extractSize BIGINT DEFAULT 0,
  sendNum BIGINT DEFAULT 0,
  sendTime DATETIME,
  sendSize BIGINT DEFAULT 0,
  rcvNum BIGINT DEFAULT 0,
  rcvTime DATETIME,
  rcvSize BIGINT DEFAULT 0,
  insertNum BIGINT DEFAULT 0,
  updateNum BIGINT DEFAULT 0,
  deleteNum BIGINT DEFAULT 0,
  parseTime DATETIME,
  parseSize BIGINT DEFAULT 0,
  mng_node_id VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS run_moni_file_log_temp (
  dbid VARCHAR(64),
  propid VARCHAR(64),
  queryBatchTime BIGINT,
  subBatchTime BIGINT,
  extractNum BIGINT DEFAULT 0,
  extractTime DATETIME,
  extractSize BIGINT DEFAULT 0,
  sendNum BIGINT DEFAULT 0,
  sendTime DATETIME,
  sendSize BIGINT DEFAULT 0,
  rcvNum BIGINT DEFAULT 0,
  rcvTime DATETIME,
  rcvSize BIGINT DEFAULT 0,
  parseNum BIGINT DEFAULT 0,
  parseTime DATETIME,
  parseSize BIGINT DEFAULT 0,
  mng_node_id VARCHAR(64),
  destNodeId VARCHAR(64),
  srcNodeId VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS exchange_date_log (
  id VARCHAR(64),
  processId VARCHAR(64),
  subId VARCHAR(64),
  destTable TEXT,
  sourceTable VARCHAR(1000),
  srcTable VARCHAR(1000),
  nodeId VARCHAR(64),
  destNodeId VARCHAR(64),
  exchangeDate VARCHAR(20),
  operateDate VARCHAR(20),
  operateNode VARCHAR(64),
  selectSum BIGINT DEFAULT 0,
  selectSize BIGINT DEFAULT 0,
  sendSum BIGINT DEFAULT 0,
  sendSize BIGINT DEFAULT 0,
  routerRcvNum BIGINT DEFAULT 0,
  routerRcvSize BIGINT DEFAULT 0,
  routerSendNum BIGINT DEFAULT 0,
  routerSendSize BIGINT DEFAULT 0,
  rcvSum BIGINT DEFAULT 0,
  rcvSize BIGINT DEFAULT 0,
  splitInsertSum BIGINT DEFAULT 0,
  splitUpdateSum BIGINT DEFAULT 0,
  splitDeleteSum BIGINT DEFAULT 0,
  parseSize BIGINT DEFAULT 0,
  datasourceId VARCHAR(64),
  destDatasourceId VARCHAR(64),
  areaId VARCHAR(64),
  destDomainId VARCHAR(64),
  mngNodeId VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS exchange_file_log (
  dbid VARCHAR(64),
  propid VARCHAR(64),
  nodeId VARCHAR(64),
  destNodeId VARCHAR(64),
  exchangeDate VARCHAR(20),
  operateDate VARCHAR(20),
  operateNode VARCHAR(64),
  ExtractSum BIGINT DEFAULT 0,
  extractSize BIGINT DEFAULT 0,
  sendSum BIGINT DEFAULT 0,
  sendSize BIGINT DEFAULT 0,
  routerRcvNum BIGINT DEFAULT 0,
  routerRcvSize BIGINT DEFAULT 0,
  routerSendNum BIGINT DEFAULT 0,
  routerSendSize BIGINT DEFAULT 0,
  rcvNum BIGINT DEFAULT 0,
  rcvSize BIGINT DEFAULT 0,
  parseNum BIGINT DEFAULT 0,
  parseSize BIGINT DEFAULT 0,
  srcDomainId VARCHAR(64),
  destDomainId VARCHAR(64),
  mngNodeId VARCHAR(64)
);

-- source and destination of each flow, for the daily summaries (ExchangeMonitorLogSummerJob):
-- database flows from res_prop, publish/subscribe flows from pub_resource
CREATE OR REPLACE VIEW v_flow_data_info AS
SELECT p.dbid AS propId, t.TABLE_NAME AS srcTableName, p.destName AS destTableName,
       k.resNodeId AS srcNodeId, d.DEST_NODE_ID AS destNodeId,
       k.resDatasource AS srcDataSourceId, d.DATASOURCE_ID AS destDataSourceId,
       k.source_domain_id AS srcDomainId, d.dest_domain_id AS destDomainId, p.mng_node_id AS mngNodeId
  FROM res_prop p
  JOIN res_task k ON k.taskId = p.taskId
  LEFT JOIN t_dip_prop_table t ON t.PROP_ID = p.dbid
  LEFT JOIN t_dip_prop_destnode d ON d.TASK_ID = p.taskId
 WHERE p.record_state = 1
UNION ALL
SELECT pr.id, pd.table_name, sd.table_name,
       pr.logic_node_id, sr.logic_node_id,
       pd.datasource_id, sd.datasource_id,
       pr.pub_domain_id, sr.sub_domain_id, pr.mng_node_id
  FROM pub_resource pr
  LEFT JOIN pub_db_resource pd ON pd.pub_resource_id = pr.id
  LEFT JOIN pub_sub_relation r ON r.pub_id = pr.id AND r.record_state = 1
  LEFT JOIN sub_resource sr ON sr.id = r.sub_id
  LEFT JOIN sub_db_resource sd ON sd.sub_resource_id = sr.id
 WHERE pr.record_state = 1;

-- ---------------------------------------------------------------- message cache and channel records
-- msg_failed_cache is filled by "select *,? from msg_cache": same columns, same order, plus one
CREATE TABLE IF NOT EXISTS msg_cache (
  msgid BIGINT NOT NULL PRIMARY KEY,
  propid VARCHAR(64),
  data_file_name VARCHAR(500),
  seq INT,
  tpm INT,
  queryBatchTime BIGINT,
  subBatchTime BIGINT,
  dest_sourceid VARCHAR(64),
  msg_state INT,
  optime DATETIME,
  msg_type VARCHAR(32),
  attch_msg TEXT,
  dest_node_id VARCHAR(64),
  dest_server_id VARCHAR(64),
  data_num INT,
  sub_id VARCHAR(64),
  isZip INT,
  data_type INT,
  file_size BIGINT
);

CREATE TABLE IF NOT EXISTS msg_failed_cache (
  msgid BIGINT,
  propid VARCHAR(64),
  data_file_name VARCHAR(500),
  seq INT,
  tpm INT,
  queryBatchTime BIGINT,
  subBatchTime BIGINT,
  dest_sourceid VARCHAR(64),
  msg_state INT,
  optime DATETIME,
  msg_type VARCHAR(32),
  attch_msg TEXT,
  dest_node_id VARCHAR(64),
  dest_server_id VARCHAR(64),
  data_num INT,
  sub_id VARCHAR(64),
  isZip INT,
  data_type INT,
  file_size BIGINT,
  failed_ids TEXT
);

CREATE TABLE IF NOT EXISTS msg_head (
  propid VARCHAR(64),
  msg_state INT,
  dest_node_id VARCHAR(64),
  optime DATETIME,
  msg_type VARCHAR(32),
  orderly_flag VARCHAR(16),
  sub_id VARCHAR(64),
  cascade_type VARCHAR(16)
);

CREATE TABLE IF NOT EXISTS failed_db_row (
  id VARCHAR(64),
  msg_id BIGINT,
  prop_id VARCHAR(64),
  sub_id VARCHAR(64),
  pk_info VARCHAR(2000),
  row_object LONGBLOB,
  query_batch_time BIGINT,
  table_name VARCHAR(255),
  update_time DATETIME,
  state INT
);

CREATE TABLE IF NOT EXISTS filepub_table (
  filename VARCHAR(500),
  num INT
);

CREATE TABLE IF NOT EXISTS receive_record (
  flowId VARCHAR(64),
  subId VARCHAR(64),
  msgId BIGINT,
  compensateState VARCHAR(32),
  compensateTimes INT,
  supplementary TEXT
);

CREATE TABLE IF NOT EXISTS exchange_send_state (
  messageId VARCHAR(64),
  flowId VARCHAR(64),
  subId VARCHAR(64),
  msgId BIGINT,
  compensateState VARCHAR(32),
  compensateTimes INT,
  supplementary TEXT
);

CREATE TABLE IF NOT EXISTS retransfer_ticket (
  id BIGINT NOT NULL PRIMARY KEY,
  ip VARCHAR(64),
  port INT,
  content CHAR(32),
  used VARCHAR(8) DEFAULT '0',
  init_date DATETIME DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS tlq_breakpoint (
  msgId BIGINT NOT NULL PRIMARY KEY,
  connId VARCHAR(64),
  optime DATETIME
);

-- ---------------------------------------------------------------- configuration export/import, versions, proxies
CREATE TABLE IF NOT EXISTS export_record (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  exportTime DATETIME,
  exportCount INT,
  type VARCHAR(32),
  exportUrl VARCHAR(1000),
  nodeId VARCHAR(64),
  configType VARCHAR(64),
  datasourceIds TEXT,
  taskIds TEXT,
  propIds TEXT,
  pubIds TEXT,
  subIds TEXT
);

CREATE TABLE IF NOT EXISTS import_record (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  exportId VARCHAR(64),
  sourceNodeId VARCHAR(64),
  targetNodeId VARCHAR(64),
  importStartTime DATETIME,
  importEndTime DATETIME,
  targetNodeRdsUser VARCHAR(64),
  operator VARCHAR(64),
  status VARCHAR(64),
  remark TEXT,
  isMatch INT DEFAULT 0,
  matchData TEXT
);

CREATE TABLE IF NOT EXISTS node_version (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  node_id VARCHAR(64),
  node_name VARCHAR(255),
  version_self VARCHAR(64),
  version_ready VARCHAR(500)
);

CREATE TABLE IF NOT EXISTS proxy_server (
  dbid VARCHAR(64) NOT NULL PRIMARY KEY,
  realname VARCHAR(255),
  proxyname VARCHAR(255),
  realuri VARCHAR(1000),
  proxyuri VARCHAR(1000),
  routeid VARCHAR(64),
  servertype VARCHAR(32),
  status VARCHAR(16),
  optime VARCHAR(32),
  userid VARCHAR(64),
  servername VARCHAR(255),
  discript VARCHAR(1000),
  nodeid VARCHAR(64),
  targetns VARCHAR(500)
);

-- counters by table name; IdUtils reads and advances the 'PROXYSERVER' row
CREATE TABLE IF NOT EXISTS next_id (
  table_name VARCHAR(64) NOT NULL PRIMARY KEY,
  next_id INT
);
INSERT IGNORE INTO next_id (table_name, next_id) VALUES ('PROXYSERVER', 0);

-- ---------------------------------------------------------------- base-data synchronisation
CREATE TABLE IF NOT EXISTS sync_table_config (
  table_name VARCHAR(64),
  ext TEXT,
  type INT,
  reorder INT
);

CREATE TABLE IF NOT EXISTS upload_table_config (
  table_name VARCHAR(64),
  ext TEXT,
  reorder INT
);

-- inserted by position: (node_code, sync_time)
CREATE TABLE IF NOT EXISTS sync_state_config (
  node_code VARCHAR(64) NOT NULL PRIMARY KEY,
  sync_time DATETIME
);

-- inserted by position: (sync_code, sync_value)
CREATE TABLE IF NOT EXISTS sync_upload_conf (
  sync_code VARCHAR(64) NOT NULL PRIMARY KEY,
  sync_value VARCHAR(64)
);
