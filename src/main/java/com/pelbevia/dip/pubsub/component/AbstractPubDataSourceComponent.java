/*
 * Base for publishing components: it turns a publication's configured fields and conditions into a
 * SELECT column list and a WHERE fragment, then splits each extracted row among the subscribers
 * and sends their data and attached files. getFeilds fills the key list, the file-path list, the
 * column type map and the field chunk map. validyPk, validyFilePath and filterSubMetadata read
 * that state, so getFeilds has to run first. getDataProcessors creates one processor per
 * subscriber id, buildDestDataFile writes each subscriber's filtered row into it, and
 * dispatcherToSub closes and sends them. dispose drops the shared state.
 */
package com.pelbevia.dip.pubsub.component;

import com.pelbevia.context.DxpContext;
import com.pelbevia.dip.beans.PubInfo;
import com.pelbevia.dip.beans.PubResColumnInfo;
import com.pelbevia.dip.beans.PubSubFieldMapp;
import com.pelbevia.dip.beans.SubInfo;
import com.pelbevia.dip.beans.TDipPropDestnode;
import com.pelbevia.dip.component.database.DictionaryComponent;
import com.pelbevia.dip.exception.DatabaseException;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.protocol.TongFileProtocolHanlder;
import com.pelbevia.dip.pubsub.FieldChunk;
import com.pelbevia.dip.pubsub.PubTableCondi;
import com.pelbevia.dip.pubsub.SubCondiFilter;
import com.pelbevia.dip.schedule.busionmodel.BaseExtractComponent;
import com.pelbevia.dip.schedule.source.component.DBExtractedDataProcessor;
import com.pelbevia.dip.schedule.source.handler.SourceHandler;
import com.pelbevia.dip.schedule.source.message.ColumnMetaData;
import com.pelbevia.dip.schedule.source.message.RowMetaData;
import com.pelbevia.dip.util.DbVauleUtils;
import com.pelbevia.ftp.FileMsg;
import com.pelbevia.ftp.util.FtpStringUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 信息发布的基本组件，所有信息发布的抽像基类
 */
public abstract class AbstractPubDataSourceComponent extends BaseExtractComponent {

	private static final Logger logger = LoggerFactory.getLogger(AbstractPubDataSourceComponent.class);

	private PubInfo pubInfo;
	/**
	 * Names of fields flagged as primary key, filled by getFeilds and matched case-insensitively
	 * by validyPk.
	 */
	private List<String> pkList = new LinkedList<String>();
	/**
	 * Names of fields flagged as holding a file path, so that filterSubMetadata can collect their
	 * values as attachments.
	 */
	private List<String> filePathList = new LinkedList<String>();
	protected List<List<PubResColumnInfo>> pubRows = new LinkedList<List<PubResColumnInfo>>();
	/**
	 * Column name to configured type name, filled only for fields that are real columns.
	 */
	private Map<String, String> colType = new HashMap<String, String>();
	/**
	 * Column name to its FieldChunk, used for dictionary translation in filterSubMetadata.
	 */
	private Map<String, FieldChunk> fieldChunkMap = new HashMap<String, FieldChunk>();

	@Override
	public String[] getFeilds() {

		// With no configured fields the caller gets null rather than an empty array.
		List<FieldChunk> list = pubInfo.getPubFields();
		if (list == null || list.size() == 0)
			return null;
		Iterator<FieldChunk> it = list.iterator();
		List<String> fields = new LinkedList<String>();

		// Both maps are rebuilt from scratch on each call, so they match the returned column list.
		colType.clear();
		fieldChunkMap.clear();

		while (it.hasNext()) {
			FieldChunk fc = it.next();
			if ("1".equals(fc.getIsPk())) {
				pkList.add(fc.getName());
			}

			if ("1".equals(fc.getIsFilePath())) {
				filePathList.add(fc.getName());
			}

			if ("1".equals(fc.getIsSign())) {
				setSignName(fc.getName());
			}
			if ("1".equals(fc.getIsTime())) {
				setTimestampName(fc.getName());
			}

			// A custom field is selected as a constant: typename T and name C give "'T' as C". It
			// gets no entry in colType or fieldChunkMap.
			if ("1".equals(fc.getIsCustomField())) { // 如果是用户自定义的字段
														// 就不查询列的类型了，列值就是类型
				fields.add(new StringBuilder("'").append(fc.getTypename()).append("' as ").append(fc.getName())
						.toString());
				continue;
			}

			fields.add(fc.getName());
			colType.put(fc.getName(), fc.getTypename());
			fieldChunkMap.put(fc.getName(), fc);

		}

		return fields.toArray(new String[fields.size()]);
	}

	@Override
	public String buildTableCause(String talais) {
		List<PubTableCondi> condi = pubInfo.getPubCondi();
		Iterator<PubTableCondi> it = condi.iterator();
		StringBuffer sb = new StringBuffer();
		// Cause values are cleared first so the queued values match the placeholders of this
		// fragment, in order.
		getCauseValue().clear();
		while (it.hasNext()) {
			PubTableCondi tc = it.next();
			sb.append(" and ").append(talais).append(".").append(tc.getName()).append(" ").append(tc.getSamble());
			// Null checks take no operand and queue no value.
			if ("is not null".equals(tc.getSamble()) || "is null".equals(tc.getSamble())) {

			} else if ("in".equals(tc.getSamble())) {
				// The "in" value is appended as raw text with no space and no placeholder, so
				// "(1,2)" gives "in(1,2)".
				sb.append(tc.getValue());
			} else {
				sb.append(" ?");
				getCauseValue().addLast(tc.getValue());
			}
		}
		return sb.toString();
	}

	public PubInfo getPubInfo() {
		return pubInfo;
	}

	public void setPubInfo(PubInfo pubInfo) {
		this.pubInfo = pubInfo;
	}

	/**
	 * Returns true when name equals a configured key field, ignoring case, and false when no key
	 * fields are configured.
	 */
	public boolean validyPk(String name) {

		if (pkList == null || pkList.size() == 0) {
			return false;
		}
		Iterator<String> pks = pkList.iterator();
		String skey;

		while (pks.hasNext()) {
			skey = pks.next();
			if (name.equalsIgnoreCase(skey)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Same case-insensitive match as validyPk, against the file-path fields.
	 */
	public boolean validyFilePath(String path) {
		if (filePathList == null || filePathList.size() == 0) {
			return false;
		}

		Iterator<String> paths = filePathList.iterator();
		String skey;

		while (paths.hasNext()) {
			skey = paths.next();
			if (path.equalsIgnoreCase(skey)) {
				return true;
			}
		}

		return false;
	}

	public void dispatcherToSub() throws Exception {

	}

	/**
	 * One generated id is set as the subtb id on every subscriber in this dispatch.
	 */
	public void dispatcherToSub(Map<String, DBExtractedDataProcessor> builder) throws Exception {

		Iterator<SubInfo> it = pubInfo.getSubInfos().iterator();
		String pcId = FtpStringUtils.getUUIDFileName();
		while (it.hasNext()) {
			SubInfo subInfo = it.next();
			// 生成信息发布与订阅策略 Id
			subInfo.setSubtbId(pcId);
			DBExtractedDataProcessor tsc = builder.get(subInfo.getSubId());
			if (tsc != null) {
				// dispose ends writing, and the file is sent only when at least one row was
				// written. clear then resets the processor.
				tsc.dispose();
				// 结束写
				if (tsc.getRowSize() > 0) {
					tsc.sendPubDataFileToTlq(this, subInfo, pcId);
				}
				tsc.clear();
				tsc = null;
			}
		}
	}

	/**
	 * Gives each subscriber its own empty row, keyed by its SubInfo, for filterSubMetadata to
	 * fill.
	 */
	public Map<SubInfo, RowMetaData> getDestRowMetaData() {
		Map<SubInfo, RowMetaData> ret = new HashMap<SubInfo, RowMetaData>();
		Iterator<SubInfo> it = pubInfo.getSubInfos().iterator();
		while (it.hasNext()) {
			SubInfo subInfo = it.next();
			ret.put(subInfo, new RowMetaData());
		}
		return ret;
	}

	/**
	 * Called once per column. rowInfo records, per subscriber id, whether the current row is still
	 * wanted, and a false entry skips that subscriber for the rest of the row.
	 */
	public void filterSubMetadata(ColumnMetaData cmd, Map<SubInfo, RowMetaData> rows, Map<String, Boolean> rowInfo,
			Map<String, FieldChunk> fieldChunkMap) throws Exception {

		Iterator<Map.Entry<SubInfo, RowMetaData>> it = rows.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<SubInfo, RowMetaData> ent = it.next();
			SubInfo subInfo = ent.getKey();
			RowMetaData row = ent.getValue();
			Boolean ri = rowInfo.get(subInfo.getSubId());
			if (ri != null && !ri) {
				continue;
			}
			// Each subscriber works on its own copy, so renaming or translating the column does
			// not affect other subscribers.
			ColumnMetaData copy = cmd.copySelf();
			if (row == null)
				continue;
			// Cascade subscribers take the column unchanged and skip mapping and filtering.
			if (StringUtils.isNotBlank(subInfo.getCascadeType())) {
				row.getColumns().add(copy);
				continue;
			}

			Map<String, PubSubFieldMapp> realMap = subInfo.getSubFields();
			row.setDestName(subInfo.getTableName());
			// The mapping is looked up by the upper-cased source name. With no mapping, destName
			// is empty: the column is still filtered under its source name but is never added.
			PubSubFieldMapp pubSubFieldMapp = realMap.get(copy.getName().toUpperCase());
			if (pubSubFieldMapp == null) { // 如果映射表中没有找到
				pubSubFieldMapp = new PubSubFieldMapp();
			}
			String destName = pubSubFieldMapp.getSubField();
			boolean b = SubCondiFilter.getInstance().subFilter(StringUtils.isBlank(destName) ? copy.getName() : destName,
					subInfo.getSubFilter(), copy.getDbType(), copy.getValue());
			// A failed filter marks the whole row as unwanted for this subscriber.
			if (!b) {
				rowInfo.put(subInfo.getSubId(), false);
				logger.debug("subId :[{}] do not need this row for column :[{}] is not sutable to subcondition",
						subInfo.getSubId(), StringUtils.isBlank(destName) ? copy.getName() : destName);
			}

			if (StringUtils.isNotEmpty(destName) && b) {

				// The attachment is keyed by the source column name, before the rename below.
				if (validyFilePath(copy.getName()) && copy.getValue() != null) {
					row.getFileAttch().put(copy.getName(), copy.getValue());

				}

				copy.setName(destName);
				// 处理字典翻译
				if (fieldChunkMap != null) {
					int type = DbVauleUtils.convertTypeFromString(pubSubFieldMapp.getSubFieldType());
					if (StringUtils.isNotBlank(pubSubFieldMapp.getDict())) { // 如果映射表中有字典
						// 直接调用参数的字典
						copy.setDbType(type);
						copy.setDict(pubSubFieldMapp.getDict());
					} else {
						FieldChunk fc = fieldChunkMap.get(copy.getName());
						if (fc != null && fc.getDict() != null && !fc.getDict().equals("")) {
							Object v = DictionaryComponent.getInstance().fieldTransformation(fc.getDict(), type,
									copy.getValue());
							copy.setDbType(type);
							copy.setValue(v);
						}
					}
				}

				row.getColumns().add(copy);
			}

		}
	}

	@Override
	public void doPubSendWork(Map<SubInfo, RowMetaData> rowMap, Map<String, DBExtractedDataProcessor> builderMap,
			Map<String, Boolean> rowSign) {

		// Delegates to the "otherselect" handler and passes this component, so the handler can
		// call back into filterSubMetadata and buildDestDataFile.
		SourceHandler sHandler = (SourceHandler) DxpContext.getBean("otherselect");
		sHandler.handPubSource(rowMap, builderMap, this, rowSign);

	}

	@Override
	public void doExtract() throws Exception {

	}

	@Override
	public void doAfter() throws Exception {

	}

	/**
	 * Writes each subscriber's row to its processor. A row is skipped when it has no columns or
	 * the subscriber has no processor.
	 */
	public void buildDestDataFile(Map<SubInfo, RowMetaData> rowMap, Map<String, DBExtractedDataProcessor> builderMap)
			throws IOException {
		Iterator<Map.Entry<SubInfo, RowMetaData>> it = rowMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<SubInfo, RowMetaData> ent = it.next();
			SubInfo subInfo = ent.getKey();
			RowMetaData rmd = ent.getValue();
			DBExtractedDataProcessor builder = builderMap.get(subInfo.getSubId());
			// 如果没有东西，就不需要处理
			if (rmd.getColumns() == null || rmd.getColumns().size() == 0 || builder == null)
				continue;
			builder.writeMessage(rmd);
		}
	}

	/**
	 * Each subscriber id gets a processor with a new generated file name and the system codec. An
	 * IOException is logged and rethrown, so no partial map is returned.
	 */
	public Map<String, DBExtractedDataProcessor> getDataProcessors() throws IOException {
		Map<String, DBExtractedDataProcessor> map = new HashMap<String, DBExtractedDataProcessor>();
		Iterator<SubInfo> it = pubInfo.getSubInfos().iterator();
		while (it.hasNext()) {
			SubInfo subInfo = it.next();
			try {
				map.put(subInfo.getSubId(), new DBExtractedDataProcessor(wrapTableMetaData(),
						FtpStringUtils.getUUIDFileName(), DxpContext.getSystemCodec()));
			} catch (IOException e) {
				logger.error("", e);
				throw e;
			}
		}
		return map;
	}

	/**
	 * Returns null, not an empty array, when no key field is configured.
	 */
	public String[] getPkArray() {
		if (pkList == null || pkList.size() == 0)
			return null;
		return pkList.toArray(new String[pkList.size()]);
	}

	/**
	 * A missing source file is only logged, and nothing is sent.
	 */
	public void sendAttchFile(SubInfo subInfo, String filePath, String destpath, String propId,String oldSubPath) {
		File res = new File(filePath);
		FileMsg fm = new FileMsg();
		if (!res.exists()) {
			logger.error("file :[{}] not exist ............", filePath);
			return;
		}

		TDipPropDestnode dest = warpDest(subInfo, propId);
		fm.setPropId(propId);
		if(StringUtils.isNotBlank(oldSubPath)){
			// A non-blank oldSubPath is prefixed to the real name, for example "sub" and "a.txt"
			// give "sub" + separator + "a.txt".
			fm.setRealName(new StringBuilder(oldSubPath).append(File.separator).append(res.getName()).toString());
		}else {
			fm.setRealName(res.getName());
		}
	
		fm.setName(res.getPath());
		fm.setResNodeId(MngAgent.getSysConfiger().getLocalNodeCode());
		fm.setDestNodeId(dest.getDestNodeId());
		fm.setResPath(filePath);
		// An empty destpath or the literal text "null" sends the file to its own parent directory.
		if ("null".equals(destpath) || StringUtils.isEmpty(destpath)) {
			fm.setDestPath(res.getParent());
		} else {
			fm.setDestPath(destpath);
		}
		fm.setEvent("bfmsg");
		fm.setAsync("false");
		fm.setDataTyep(0);
		// Cascade subscribers pass their cascade type and data along with the file message.
		if (StringUtils.isNotBlank(subInfo.getCascadeType())) {
			fm.setCascadeType(subInfo.getCascadeType());
			fm.getCascadeData().putAll(subInfo.getCascadeData());
		}
		TongFileProtocolHanlder handler = (TongFileProtocolHanlder) DxpContext.getBean("fileprotocol");
		handler.sendFile(fm, dest, null);
	}

	/**
	 * Builds the send target from the subscriber's node, data source, server and id, under the
	 * given publication id.
	 */
	private TDipPropDestnode warpDest(SubInfo sub, String pubId) {
		TDipPropDestnode dest = new TDipPropDestnode();
		dest.setDestNodeId(sub.getSubNodeId());
		dest.setDatasourceId(sub.getSubsourceId());
		dest.setPropId(pubId);
		dest.setDestServerId(sub.getSubServerId());
		dest.setSubId(sub.getSubId());
		return dest;
	}

	@Override
	public Map<String, String> getColType() {
		return colType;
	}

	@Override
	public void setColType(Map<String, String> colType) {
		this.colType = colType;
	}

	public Map<String, FieldChunk> getFieldChunkMap() {
		return fieldChunkMap;
	}

	public void setFieldChunkMap(Map<String, FieldChunk> fieldChunkMap) {
		this.fieldChunkMap = fieldChunkMap;
	}

	/**
	 * The lists are set to null and the maps are cleared. The maps can be shared through their
	 * setters and getters, so clearing them also empties them for other holders.
	 */
	@Override
	public void dispose() throws DatabaseException {
		super.dispose();
		pubInfo = null;
		pkList = null;
		filePathList = null;
		pubRows = null;
		if (colType != null)
			colType.clear();
		if (fieldChunkMap != null)
			fieldChunkMap.clear();
	}
}
