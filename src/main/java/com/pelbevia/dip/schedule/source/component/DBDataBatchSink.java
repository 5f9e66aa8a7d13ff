/*
 * Reads a data file row by row and writes the rows to the destination table in batches of 200 on
 * one connection with autocommit off. Delete rows fill their own batch; other rows are treated as
 * upserts, tried as a batch update and re-sent as a batch insert when nothing was updated, and
 * when the insert-only setting is "1" every row goes to insert. Each flushed batch is committed on
 * its own, so a later failure rolls back only the unflushed rows. Counters and mixType inherited
 * from DBDataSink record the outcome, and failures go to setError instead of being thrown.
 */
package com.pelbevia.dip.schedule.source.component;

import com.pelbevia.dip.cascade.datafile.FileDataProcessor;
import com.pelbevia.dip.cascade.datafile.bean.RowData;
import com.pelbevia.dip.database.BusinessDbPool;
import com.pelbevia.dip.database.DataBasePoolFactory;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.schedule.source.message.DestsourceInfo;
import com.pelbevia.dip.schedule.source.message.RowMetaData;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBDataBatchSink extends DBDataSink {
	private static final Logger logger = LoggerFactory
			.getLogger(DBDataSink.class);
	public DBDataBatchSink(DestsourceInfo dif, File dataFile) {
		super(dif, dataFile);
	}

	public void fileData2DBWithBatch() {
		BusinessDbPool pool = DataBasePoolFactory
				.getDBPool(this.dif.getDestSourceId());
		Connection conn = null;

		PreparedStatement insertPre = null;
		PreparedStatement updatePre = null;
		PreparedStatement deletePre = null;

		PreparedStatement insertSingle = null;
		PreparedStatement updateSingle = null;
		PreparedStatement deleteSingle = null;

		FileDataProcessor fp = null;
		// endRow counts rows queued for update or insert and delSize rows queued for delete; at
		// the 200th queued row (199 + 1) % 200 == 0 triggers a flush and the counter resets to 0.
		int endRow = 0;
		int delSize = 0;
		try {
			fp = new FileDataProcessor(this.msgFile);
			conn = pool.getPoolConnection();
			conn.setAutoCommit(false);

			while (fp.hasNext()) {
				RowMetaData rmd = null;
				RowData data = fp.next();
				// Rows already read as RowMetaData keep their own destination name; plain RowData
				// is wrapped and takes the table name from dif.
				if ((data instanceof RowMetaData)) {
					rmd = (RowMetaData) data;
				} else {
					rmd = new RowMetaData(data);
					rmd.setDestName(this.dif.getDestTableName());
				}
				rmd.setDestSourceId(this.dif.getDestSourceId());

				// wrapSql fills the insert, update and delete builders, but each statement is
				// prepared only once, from the builder as it stands when the first row of that
				// kind arrives.
				wrapSql(rmd, pool.getSchemaName(), pool.getDbType());
				if (MngAgent.getSysConfiger().getInsertOnly()
						.equals("1")) {
					// The update statement is prepared in insert-only mode too, since doBatch
					// returns at once when it is null.
					if (insertPre == null) {
						addMixType("insert");
						insertPre = conn.prepareStatement(this.insert
								.toString());
						updatePre = conn.prepareStatement(this.update
								.toString());
					}

					pool.opBatch(rmd, updatePre, insertPre, "insert");
					if ((endRow + 1) % 200 == 0) {
						doBatch(updatePre, insertPre, conn, 200, pool
								.getBaseMeta().canUpdateCount());
						endRow = 0;
					} else {
						endRow++;
					}
				} else if ("delete".equalsIgnoreCase(rmd
						.getOpType())) {
					if (deletePre == null) {
						addMixType("delete");
						deletePre = conn.prepareStatement(this.delete
								.toString());
					}
					rmd.setOpType("delete");
					pool.opBatch(rmd, deletePre, null, rmd.getOpType());
					if ((delSize + 1) % 200 == 0) {
						// execute returning false means the count did not match, so those rows add
						// to deletSFop, while deletSop counts every delete sent.
						if (!execute(deletePre, conn, "delete", pool.getBaseMeta()
								.canUpdateCount(), delSize + 1)) {

							this.deletSFop += delSize + 1;
						}

						this.deletSop += delSize + 1;
						delSize = 0;
					} else {
						delSize++;
					}
				} else {
					// Pending deletes are executed and committed before this row is queued.
					if (delSize > 0) {
						if (!execute(deletePre, conn, "delete", pool.getBaseMeta()
								.canUpdateCount(), delSize)) {
							this.deletSFop += delSize;
						}

						this.deletSop += delSize;
						delSize = 0;
					}
					rmd.setOpType("update");
					if (updatePre == null) {
						addMixType("update");
						updatePre = conn.prepareStatement(this.update
								.toString());
					}

					if (insertPre == null) {
						addMixType("insert");
						insertPre = conn.prepareStatement(this.insert
								.toString());
					}
					pool.opBatch(rmd, updatePre, insertPre,
							"update");
					if ((endRow + 1) % 200 == 0) {
						doBatch(updatePre, insertPre, conn, 200, pool
								.getBaseMeta().canUpdateCount());
						endRow = 0;
					} else {
						endRow++;
					}
				}
				this.total += 1;
			}
			// Leftover partial batches are flushed after the loop; 450 upsert rows give two
			// flushes of 200 and a final one of 50.
			if (delSize > 0) {
				if (!execute(deletePre, conn, "delete", pool.getBaseMeta()
						.canUpdateCount(), delSize)) {

					this.deletSFop += delSize;
				}
				this.deletSop += delSize;
				delSize = 0;
			}
			if (endRow > 0) {
				doBatch(updatePre, insertPre, conn, endRow, pool.getBaseMeta()
						.canUpdateCount());
				endRow = 0;
			}
		} catch (Throwable e) {
			if (conn != null) {
				try {
					conn.rollback();
				} catch (SQLException e1) {
					logger.error("rollback conn error :", e1);
				}
			}
			setError(e);
		} finally {
			if (fp != null) {
				try {
					fp.close();
					fp = null;
				} catch (Exception e) {
					logger.error("close read stream error :", e);
				}
			}
			if (insertSingle != null) {
				try {
					insertSingle.close();
					insertSingle = null;
				} catch (SQLException e) {
					logger.error("close insertSingle prepared error :", e);
				}
			}
			if (updateSingle != null) {
				try {
					updateSingle.close();
					updateSingle = null;
				} catch (SQLException e) {
					logger.error("close updateSingle prepared error :", e);
				}
			}
			if (deleteSingle != null) {
				try {
					deleteSingle.close();
					deleteSingle = null;
				} catch (SQLException e) {
					logger.error("close deleteSingle prepared error :", e);
				}
			}
			if (insertPre != null) {
				try {
					insertPre.close();
					insertPre = null;
				} catch (SQLException e) {
					logger.error("close insert prepared error :", e);
				}
			}
			if (updatePre != null) {
				try {
					updatePre.close();
					updatePre = null;
				} catch (SQLException e) {
					logger.error("close update prepared error :", e);
				}
			}
			if (deletePre != null) {
				try {
					deletePre.close();
					deletePre = null;
				} catch (SQLException e) {
					logger.error("close delete prepared error :", e);
				}
			}
			try {
				if (conn != null) {
					// Autocommit is restored before the connection is closed, undoing the change
					// made when it was taken from the pool.
					conn.setAutoCommit(true);
					conn.close();
				}
			} catch (SQLException e) {
				logger.error("close conn error :", e);
			}
		}
	}

	/**
	 * Commits right after executeBatch, before the count is checked, and returns true when no
	 * statement exists; without driver update counts every entry must be positive for the count to
	 * equal size.
	 */
	private boolean execute(PreparedStatement pst, Connection conn,
			String opType, boolean updateCount, int size) throws Exception {
		int r = -1;
		try {
			if (pst != null) {
				int[] ret = pst.executeBatch();
				conn.commit();
				if (updateCount) {
					r = pst.getUpdateCount();
				} else if (isAllBatchOk(ret)) {
					r = size;
				}
				ret = null;
			} else {
				return true;
			}
		} catch (Exception e) {
			logger.error("error:", e);
			throw e;
		} finally {
			executeClear(pst);
		}
		return r == size;
	}

	/**
	 * Does not commit; returns [status, count], where status is 1 when count equals size, 0 for a
	 * partial count, -1 when the count is zero or less and -2 with no statement, e.g. size 200 and
	 * 150 positive codes give [0, 150].
	 */
	public List<Integer> executeBatch(PreparedStatement pst, Connection conn,
			String opType, boolean updateCount, int size) throws Exception {

		List<Integer> list = new ArrayList<Integer>();
		int result = -1;
		int r = 0;
		try {
			if (pst == null) {
				result = -2;
			} else {
				int[] ret = pst.executeBatch();
				if (updateCount) {
					r = pst.getUpdateCount();
				} else {
					r = batchOkCount(ret);
				}

				ret = null;
				if (r <= 0) {
					result = -1;
				} else if (r == size) {
					result = 1;
				} else {
					result = 0;
				}
			}
			list.add(result);
			list.add(r);
			return list;
		} catch (Exception e) {
			throw e;
		} finally {
			executeClear(pst);
		}
	}

	/**
	 * Clearing lets the statement be reused for the next batch; a failure here, including a null
	 * statement, is only logged.
	 */
	private void executeClear(PreparedStatement pst) {
		try {
			pst.clearParameters();
			pst.clearBatch();
		} catch (Exception e) {
			logger.error("clear prepared error :", e);
		}
	}

	/**
	 * In insert-only mode only the insert batch runs and the update batch is cleared unsent.
	 * Otherwise the update runs first: a full count commits and drops the queued inserts; a count
	 * of zero or less re-sends the rows as inserts; a partial count, such as 120 of 200, throws,
	 * and the caller rolls back.
	 */
	private void doBatch(PreparedStatement upst, PreparedStatement ipst,
			Connection conn, int size, boolean updateCount) throws Exception {
		if (upst == null) {
			return;
		}
		if (MngAgent.getSysConfiger().getInsertOnly()
				.equals("1")) {
			List<Integer> result = executeBatch(ipst, conn, "insert",
					updateCount, size);
			int n = result.get(0).intValue();
			executeClear(upst);
			if (n == 1) {
				this.insertSop += size;

				conn.commit();
			} else {
				throw new Exception("Batch insert count is " + result.get(1)
						+ ",but package size is " + size);
			}
		} else {
			List<Integer> result = executeBatch(upst, conn, "update",
					updateCount, size);
			int n = result.get(0).intValue();
			if (n == 1) {
				this.updateSop += size;
				conn.commit();
				executeClear(ipst);
			} else {
				if (n == -1) {
					// nothing was updated, so the rows are new: insert them instead
					logger.warn("Batch update " + result.get(1)
							+ ",trun to batch insert.... ");
					result = executeBatch(ipst, conn, "insert", updateCount,
							size);
					n = result.get(0).intValue();
					if (n == 1) {
						this.insertSop += size;

						conn.commit();
					} else {
						throw new Exception("Batch insert count is "
								+ result.get(1) + ",but package size is " + size);
					}
				} else {
					throw new Exception("Batch update count is "
							+ result.get(1) + ",but package size is " + size);
				}
			}
		}
	}

	/**
	 * mixType is a comma-separated list of statement kinds in use, e.g. "delete,update,insert,";
	 * the contains check keeps each kind once.
	 */
	private void addMixType(String type) {
		if (!this.mixType.contains(type)) {
			this.mixType = (this.mixType + type + ",");
		}
	}

	/**
	 * Any entry of zero or less fails the batch, including JDBC's SUCCESS_NO_INFO (-2).
	 */
	private boolean isAllBatchOk(int[] ret) {
		if ((ret == null) || (ret.length == 0)) {
			return false;
		}
		for (int code : ret) {
			if (code <= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Counts only positive entries, so SUCCESS_NO_INFO and EXECUTE_FAILED entries are not counted.
	 */
	public int batchOkCount(int[] ret) {
		int n = 0;
		if ((ret == null) || (ret.length == 0)) {
			return 0;
		}
		for (int code : ret) {
			if (code > 0)
				n++;
		}
		return n;
	}
}
