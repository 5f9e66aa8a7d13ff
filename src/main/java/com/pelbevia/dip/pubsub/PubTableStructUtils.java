/*
 * Reads table metadata for publish and subscribe. It parses a table-structure XML document into
 * FieldChunk objects and runs three queries against the system database: publish-table conditions,
 * publish-to-subscribe field mappings and subscribe filters. Each query method passes a SQL string
 * and its parameters to SystemJdbcTemplate.executeSqlQuery with an anonymous QueryCallback. The
 * callback prepares the statement, binds the parameters by position, maps every row and releases
 * the statement, result set and connection in its finally block. Errors inside a callback are
 * caught and logged or printed, so these methods return whatever they collected, possibly an empty
 * collection, instead of throwing.
 */
package com.pelbevia.dip.pubsub;

import com.pelbevia.dip.beans.PubSubFieldMapp;
import com.pelbevia.dip.beans.SubFilter;
import com.pelbevia.dip.database.QueryCallback;
import com.pelbevia.dip.database.SystemJdbcTemplate;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PubTableStructUtils {

	private static Logger logger = LoggerFactory.getLogger(PubTableStructUtils.class);

	/**
	 * Expects a root element whose direct Field children each hold name, typename, IsFilePath,
	 * IsAuditField, isCustomField, IsPk, IsTime, IsSign and dict elements. The names are
	 * case-sensitive, and isCustomField starts in lower case unlike the other flags. A missing
	 * child gives null through dom4j's elementText, and a document with no Field children yields
	 * an empty list.
	 */
	@SuppressWarnings("unchecked")
	public static List<FieldChunk> parseTableStruct(String tablemMsg) throws Exception {

		SAXReader reader = new SAXReader();
		// do not resolve external entities or DTDs
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Malformed XML makes read throw, and that exception propagates to the caller.
		Document dom = reader.read(new StringReader(tablemMsg));
		Element root = dom.getRootElement();
		// 查找节点Field
		Iterator<Element> it = root.elementIterator("Field");

		List<FieldChunk> list = new LinkedList<FieldChunk>();

		while (it.hasNext()) {
			Element field = it.next();

			String name = field.elementText("name");
			String typename = field.elementText("typename");
			String isFilePath = field.elementText("IsFilePath");
			String isAuditField = field.elementText("IsAuditField");
			String isCustomField = field.elementText("isCustomField");
			String isPk = field.elementText("IsPk");
			String isTime = field.elementText("IsTime");
			String isSign = field.elementText("IsSign");
			String dict = field.elementText("dict");
			list.add(
					new FieldChunk(name, typename, isFilePath, isAuditField, isCustomField, isPk, isTime, isSign, dict));
		}
		// The FieldChunks hold only strings copied out of the elements, so clearing the document
		// afterwards does not affect the returned list.
		dom.clearContent();
		dom = null;

		return list;
	}

	/**
	 * pubresourceId is not part of the query and is only stamped on every result. Rows are
	 * filtered by pubtableId together with record_state=1.
	 */
	public static List<PubTableCondi> parseTableCondi(final String pubresourceId, final String pubtableId)
			throws Exception {

		String sql = "select RelConPart1,RelConPart2,operator from pub_db_res_relation where record_state=1 and pub_db_res_table_id=?";

		List<PubTableCondi> list = SystemJdbcTemplate.executeSqlQuery(sql, new Object[] { pubtableId },
				new QueryCallback<List<PubTableCondi>>() {

					@Override
					public List<PubTableCondi> callback(String sql, Object[] values, Connection conn) {

						PreparedStatement pst = null;

						ResultSet rs = null;

						List<PubTableCondi> list = new LinkedList<PubTableCondi>();

						try {

							pst = conn.prepareStatement(sql);

							for (int i = 0; i < values.length; i++) {
								// JDBC parameters are 1-based, so values[0] binds the first
								// question mark.
								pst.setObject(i + 1, values[i]);
							}

							rs = pst.executeQuery();

							PubTableCondi cond = null;

							while (rs.next()) {

								cond = new PubTableCondi();
								cond.setName(rs.getString(1));
								cond.setValue(rs.getString(2));
								cond.setSamble(rs.getString(3));
								cond.setPubresourceId(pubresourceId);
								cond.setPubtableId(pubtableId);

								list.add(cond);
							}

						} catch (Exception e) {

							// The exception is printed and swallowed, so a failing query returns
							// the rows read so far rather than failing the call.
							e.printStackTrace();
						} finally {
							SystemJdbcTemplate.releaseConnection(pst, rs, conn);
						}

						return list;
					}
				});

		return list;
	}

	/**
	 * 获取subId订阅下的表信息,返回Map key:pubField(大写) val:{字段映射关系}
	 * 
	 * @param subId
	 * @return
	 * @throws Exception
	 */
	public static Map<String, PubSubFieldMapp> getPubSubFielMap(final String subId) throws Exception {

		StringBuilder sb = new StringBuilder();
		// Walks from the subscribe resource to its tables, then to their table mappings, then to
		// the field mappings, so one map covers every table of the resource.
		sb.append(
				"select pub_field,sub_field,sub_field_type,dict from pub_sub_field_mapp where pub_sub_table_mapp_id in");
		sb.append("(select id from pub_sub_table_mapp where sub_db_res_table_id in ");
		sb.append("(select id from sub_db_res_table where sub_resource_id=?");
		sb.append("))");
		String sql = sb.toString();

		Map<String, PubSubFieldMapp> fieldMap = SystemJdbcTemplate.executeSqlQuery(sql, new Object[] { subId },
				new QueryCallback<Map<String, PubSubFieldMapp>>() {

					@Override
					public Map<String, PubSubFieldMapp> callback(String sql, Object[] values, Connection conn) {

						PreparedStatement pst = null;
						ResultSet rs = null;
						Map<String, PubSubFieldMapp> map = new HashMap<String, PubSubFieldMapp>();
						try {
							pst = conn.prepareStatement(sql);
							for (int i = 0; i < values.length; i++) {
								pst.setObject(i + 1, values[i]);
							}
							rs = pst.executeQuery();
							while (rs.next()) {
								String pubField = rs.getString(1);
								String subField = rs.getString(2);
								String subFieldType = rs.getString(3);
								String dict = rs.getString(4);
								// Rows with a null or empty pub_field are skipped. The key is
								// upper-cased but the stored PubSubFieldMapp keeps the original
								// spelling. So rows "id" and "ID" share the key ID, and the later
								// row replaces the earlier one.
								if (StringUtils.isNotEmpty(pubField)) {
									PubSubFieldMapp pubSubFileMapp = new PubSubFieldMapp();
									pubSubFileMapp.setPubField(pubField);
									pubSubFileMapp.setSubField(subField);
									pubSubFileMapp.setSubFieldType(subFieldType);
									pubSubFileMapp.setDict(dict);
									pubField = pubField.toUpperCase();
									map.put(pubField, pubSubFileMapp);
								}
							}
						} catch (Exception e) {
							logger.error("error : ", e);
						} finally {
							SystemJdbcTemplate.releaseConnection(pst, rs, conn);
						}
						return map;
					}
				});

		return fieldMap;
	}

	/**
	 * Groups subscribe filters by RelConPart1; for example, rows (A, 1, =) and (A, 2, >) give key
	 * A with two SubFilters in row order. subId is bound to sub_db_res_table_id.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, List<SubFilter>> getSubCondtions(final String subId) throws Exception {

		StringBuilder sb = new StringBuilder();
		sb.append("select RelConPart1,RelConPart2,operator from sub_db_res_relation");
		sb.append(" where sub_db_res_table_id=");
		sb.append("?");

		String sql = sb.toString();

		Map<String, List<SubFilter>> subCond = SystemJdbcTemplate.executeSqlQuery(sql, new Object[] { subId },
				new QueryCallback<Map<String, List<SubFilter>>>() {

					@Override
					public Map<String, List<SubFilter>> callback(String sql, Object[] values, Connection conn) {
						PreparedStatement pst = null;

						ResultSet rs = null;

						Map<String, List<SubFilter>> subCond = new HashMap<String, List<SubFilter>>();

						try {

							pst = conn.prepareStatement(sql);
							for (int i = 0; i < values.length; i++) {
								pst.setObject(i + 1, values[i]);
							}

							rs = pst.executeQuery();

							List<SubFilter> filters;
							SubFilter sf;
							while (rs.next()) {
								String name = rs.getString(1);
								filters = subCond.get(name);
								if (filters == null) {
									filters = new LinkedList<SubFilter>();
								}
								String value = rs.getString(2);
								String samble = rs.getString(3);
								sf = new SubFilter(name, value, samble);

								filters.add(sf);
								// Putting the list back on every row is what stores a newly
								// created list; for an existing key it re-stores the same list. A
								// null RelConPart1 becomes a null key, which HashMap accepts.
								subCond.put(name, filters);
							}

						} catch (Exception e) {
							logger.error("error : ", e);
						} finally {
							SystemJdbcTemplate.releaseConnection(pst, rs, conn);
						}
						return subCond;
					}
				});

		return subCond;
	}

}
