/*
 * Pulls change rows from a CDC subscription in batches, maps each row array onto the configured
 * destination columns and writes it through the inherited writer, closing a data file each time
 * fetchSize rows have been read. doExtract drives the fetch loop; getLinkedColumns fixes the
 * column order that getRowMetaDataFromCDCData uses to read row values by position; doAfterSendFile
 * commits the last batch ID and disconnects. The fields msgId, extractName and cdcDataService are
 * set in doExtract and read by doAfterSendFile, so doAfterSendFile must run after doExtract, which
 * the finally block of doExtract ensures.
 */
package com.pelbevia.dip.schedule.source;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelbevia.cdc.CDCDataServiceImpl;
import com.pelbevia.cdc.CDCRowData;
import com.pelbevia.cdc.CDCServerParams;
import com.pelbevia.dip.beans.CloumnRelease;
import com.pelbevia.dip.beans.TDipPropTable;
import com.pelbevia.dip.component.database.DictionaryComponent;
import com.pelbevia.dip.database.DataBasePoolFactory;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.schedule.busionmodel.BaseExtractComponent;
import com.pelbevia.dip.schedule.metaManager.ProcessMetaManager;
import com.pelbevia.dip.schedule.metaManager.meta.send.ProcessSendProxy;
import com.pelbevia.dip.schedule.source.message.ColumnMetaData;
import com.pelbevia.dip.schedule.source.message.RowMetaData;
import com.pelbevia.dip.util.DbVauleUtils;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.ftp.util.FtpFileUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDCSource extends BaseExtractComponent {
	private static final Logger logger = LoggerFactory.getLogger(CDCSource.class);

	/**
	 * Batch ID of the most recently fetched batch, kept so doAfterSendFile can commit it;
	 * doExtract resets it at start and doAfterSendFile clears it after committing.
	 */
	private String msgId = null;
	private String sourceDBType = null;
	private CDCDataServiceImpl cdcDataService;
	/**
	 * Rows of the current batch; doAfterSendFile empties and drops this list.
	 */
	private List<Object[]> cdcRowData;
	String extractName = null;

	@Override
	public void doExtract() throws Exception {
		String cdcParams = this.getDipInfo().getDipProp().getCdcServerParams();
		CDCServerParams cdcSerevrParams = JsonHelper.fromJson(cdcParams, CDCServerParams.class);
		logger.info("cdc extract begin,subName:[{}]", new Object[] { cdcSerevrParams.getCdcSubName() });

		// Upper bound on rows asked for in one getData call.
		int batchnum = cdcSerevrParams.getCdcBatchNum();
		// rowCount and sendNum count rows since the last closed file and are reset when a file is
		// closed, while r counts every row written during this run.
		int rowCount = 0;
		int sendNum = 0;
		msgId = null;
		int fetchSize = getFetchSize();
		extractName = cdcSerevrParams.getCdcExtractName();
		sourceDBType = DataBasePoolFactory.getDBPool(this.getDataSourceId()).getDbType();
		int r = 0;
		int tpm = 0;
		try {
			this.cdcDataService = new CDCDataServiceImpl(cdcSerevrParams.getCdcSubName(), cdcSerevrParams.getCdcIP(),
					cdcSerevrParams.getCdcPort(), cdcSerevrParams.getCdcUser(), cdcSerevrParams.getCdcPWD());

			initDataProcessors();
			LinkedList<CloumnRelease> columns = getLinkedColumns();
			CDCRowData cdcRow = null;
			for (; rowCount < fetchSize;) {
				// Asks for the smaller of batchnum and the rows still missing from the current
				// file; with fetchSize 1000, batchnum 300 and rowCount 900 the request is for 100
				// rows.
				int batch = fetchSize - rowCount >= batchnum ? batchnum : fetchSize - rowCount;
				cdcRow = this.cdcDataService.getData(extractName, batch);
				// A null batch ID means the subscription has nothing more, which ends the loop
				// through the else branch.
				if (cdcRow.getBatchID() != null) {
					logger.info(new StringBuilder("subname: [").append(cdcSerevrParams.getCdcSubName())
							.append("],batch ID of this query: ").append(cdcRow.getBatchID()).append(",size:")
							.append(cdcRow.getCdcRowData().size()).toString());

					this.cdcRowData = cdcRow.getCdcRowData();
					int size = cdcRowData.size();
					for (int i = 0; i < size; i++) {
						RowMetaData rmd = getRowMetaDataFromCDCData(this.cdcRowData.get(i), columns);
						if (rmd != null) {
							writeRowData(rmd);
							sendNum++;
							r++;
						}
						rowCount++;
						rmd = null;
					}

					// Remembered so the batch can be committed once its rows are in a closed file.
					this.msgId = cdcRow.getBatchID();
					// When the file holds fetchSize rows it is closed with its row count and a
					// running tpm sequence number, both counters restart from zero, and the batch
					// is committed with commitBatchData before the next fetch.
					if (rowCount == fetchSize) {
						tpm++;
						this.getPackageInfo().setDnum(sendNum);
						this.getPackageInfo().setTpm(tpm);
						this.processDataFile(false);
						rowCount = 0;
						sendNum = 0;
						if ((msgId != null) && (extractName != null)) {
							this.cdcDataService.commitBatchData(extractName, msgId);
						}
					}
					// 流程终止
					ProcessSendProxy proxy = ProcessMetaManager.getSendMeta(this.getPropId());
					// Stops the loop when the process has been flagged to break; the finally block
					// still flushes pending rows.
					if (proxy.isBreak()) {
						break;
					}
					// 文件大小检查
					while (proxy.isLimit()) {
						// Blocks while the process output exceeds its size limit, sleeping the
						// configured wait time and re-checking with checkFileSize until the limit
						// clears.
						logger.debug(
								new StringBuilder("process ").append(proxy.getId()).append(" file size (")
										.append(proxy.getFileSize()).append(") over limit! into sleep ")
										.append(MngAgent.getSysConfiger().getProcessLimitWaitTime()).toString());
						Thread.sleep(MngAgent.getSysConfiger().getProcessLimitWaitTime());
						proxy.checkFileSize();
					}
					logger.info(new StringBuilder("Query Data End for subname [")
							.append(cdcSerevrParams.getCdcSubName()).append("]..........").toString());
				} else {
					logger.info(new StringBuilder("No More Data for subname [").append(cdcSerevrParams.getCdcSubName())
							.append("]..........").toString());
					break;
				}
			}
		} catch (Throwable th) {
			// Wraps any Throwable, Errors included, so callers see one checked Exception type; the
			// finally block runs either way.
			throw new Exception(th);
		} finally {
			// Rows written since the last closed file go out as one more file marked with tpm -1
			// when short of fetchSize; with none pending, processDataFile is called with true
			// instead.
			if (sendNum > 0) {
				if (rowCount < fetchSize) {
					this.getPackageInfo().setTpm(-1);
				}
				this.getPackageInfo().setDnum(sendNum);
				this.processDataFile(false);
			} else {
				this.processDataFile(true);
			}
			// setTotal receives only the rows of the final file, whereas the batch total grows by
			// r, every row written in this run.
			setTotal(sendNum);
			setBatchTotal(getBatchTotal() + r);

			// Runs even after an exception, so the last batch is committed and the connection
			// closed on every exit path.
			doAfterSendFile();
		}
	}

	/**
	 * Parses the column JSON of the first table entry, so at least one table entry must exist, and
	 * keeps only columns that have a destination name and are not new fields; the list order is
	 * the order in which row values are read.
	 */
	private LinkedList<CloumnRelease> getLinkedColumns() {
		String columnsStr = this.getDipInfo().getDipPropTableList().get(0).getColsString();
		LinkedList<CloumnRelease> nonEmptyColumns = new LinkedList<CloumnRelease>();
		LinkedList<CloumnRelease> columns = (LinkedList<CloumnRelease>) new Gson().fromJson(columnsStr,
				new TypeToken<LinkedList<CloumnRelease>>() {
				}.getType());
		for (CloumnRelease col : columns) {
			if ((!StringUtils.isEmpty(col.getDname())) && (!col.isNewField())) {
				nonEmptyColumns.add(col);
			}
		}
		return nonEmptyColumns;
	}

	/**
	 * Builds one row message: the last array element is the operation type and element i belongs
	 * to the i-th column of columns. Deletes keep only primary-key columns; other operations
	 * convert every value, flag keys with checkedMultiplePk, apply dictionary transforms and ship
	 * referenced files; configured new fields are appended at the end.
	 */
	private RowMetaData getRowMetaDataFromCDCData(Object[] data, List<CloumnRelease> columns) throws Exception {
		RowMetaData rmd = new RowMetaData();

		String operType = (String) data[(data.length - 1)];

		rmd.setDestName(this.getDestTableName());

		rmd.setOpType(operType);
		int index = 0;

		for (CloumnRelease column : columns) {
			// index advances for every column, including non-key columns skipped on delete, so
			// positions stay aligned with the column list.
			Object valueFromCDC = data[index];
			index++;
			Object value = null;
			ColumnMetaData cm = new ColumnMetaData();

			String name = column.getRname();
			String typeName = column.getRtype();
			cm.setColumnTypName(typeName);

			// 类型转换
			int dbType = DbVauleUtils.convertTypeFromTongCDC(typeName);
			cm.setDbType(dbType);

			String destName = column.getDname();
			cm.setName(destName);

			cm.setNewField(false);
			cm.setIsFun(false);

			// A delete row carries only its primary-key values, which are enough to identify the
			// target row.
			if ("delete".equalsIgnoreCase(operType)) {
				if (column.isPkcol()) {
					cm.setPkcolumn(true);
					value = DbVauleUtils.convertValueFromTongCDC(dbType, valueFromCDC, sourceDBType);
					cm.setValue(value);
					rmd.getColumns().add(cm);
				}
			} else {
				// 值转换
				value = DbVauleUtils.convertValueFromTongCDC(dbType, valueFromCDC, sourceDBType);
				cm.setValue(value);
				if (checkedMultiplePk(name)) {
					cm.setPkcolumn(true);
				} else {
					cm.setPkcolumn(false);
				}
				// Dictionary transformation is applied only to non-null values of columns flagged
				// as functions, replacing the converted value.
				if ((value != null) && (column.isFunc())) {
					String dicFile = column.getFunc();
					value = DictionaryComponent.getInstance().fieldTransformation(dicFile, dbType, value);
					cm.setValue(value);
				}

				// For file columns the value is a path; with resPath "/res" and value "a/b.txt" on
				// a system using "/" as separator, fullPath becomes "/res/a/b.txt", and subPath is
				// the part of the value before the index returned by lastIndexOpFileSep.
				if (checkFileSign(name) && (value != null)) {
					String path = value.toString();
					if (!StringUtils.isEmpty(path)) {
						String fullPath = "";
						String subPath = "";

						if (StringUtils.isNotEmpty(this.getResPath())) {
							fullPath = new StringBuilder(String.valueOf(this.getResPath())).append(File.separator)
									.append(path).toString();
							if (FtpFileUtils.lastIndexOpFileSep(path) != -1) {
								subPath = path.substring(0, FtpFileUtils.lastIndexOpFileSep(path));
							}
						} else {
							fullPath = path;
						}

						sendFiles(fullPath, this.getDestPath(), this.getPropId(), subPath);
					}
				}

				// 获取值后将列信息放入集合
				rmd.getColumns().add(cm);
			}

		}

		// 追加新字段的信息
		List<CloumnRelease> list = getNewFeilds();
		// No configured new fields leaves the row with only the mapped columns.
		if ((list == null) || (list.size() <= 0)) {
			return rmd;
		}

		for (CloumnRelease cr : list) {
			String name = cr.getRname();
			ColumnMetaData cm = null;
			cm = new ColumnMetaData();

			// 此字段为新增字段，setNewField为true
			cm.setNewField(true);
			cm.setColumnTypName(cr.getRtype());
			// 将新增字段设置为非主键
			cm.setPkcolumn(false);

			// 新增字段类型转换
			int type = DbVauleUtils.convertTypeFromString(cr.getRtype());
			cm.setDbType(type);
			// Function fields keep their raw text and are flagged, while plain fields get their
			// text converted to the type parsed from the declared type name.
			if (cr.isFun()) {
				cm.setValue(cr.getFieldVal());
				cm.setIsFun(true);
			} else {
				Object v = DbVauleUtils.convertValueByType(type, cr.getFieldVal());
				cm.setValue(v);
				cm.setIsFun(false);
			}

			String destname = getDestFieldName(name);
			// A new field with no destination name mapping is left out of the row.
			if (StringUtils.isEmpty(destname)) {
				cm = null;
			} else {
				cm.setName(destname);
				rmd.getColumns().add(cm);
			}
		}

		return rmd;
	}

	/**
	 * Releases the batch rows, then commits the last batch ID with commitData; the finally block
	 * disconnects and clears the service and msgId even if the commit throws.
	 */
	public void doAfterSendFile() throws Exception {
		if (this.cdcRowData != null) {
			this.cdcRowData.clear();
			this.cdcRowData = null;
		}

		try {
			if ((this.msgId != null) && (this.extractName != null)) {
				this.cdcDataService.commitData(this.extractName, this.msgId);
			}
		} finally {
			if (this.cdcDataService != null) {
				this.cdcDataService.disConnect();
			}
			this.msgId = null;
			this.cdcDataService = null;
		}
	}

	@Override
	public void doAfter() throws Exception {
		// Releases the resources held by the base component.
		super.dispose();
	}
}
