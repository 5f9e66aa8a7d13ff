/*
 * Persists down-direction cascade records and moves or deletes the data files they point to.
 * Exchange descriptions go to DATA_DESC_DOWN and control records to MNG_DATA_DOWN, using the data
 * source inherited from the base DAO. Each insert opens its own connection, binds fields in the
 * table's column order and releases both resources through the base close helper. A single control
 * insert then also updates the matching rds_source_pub row, through a separate connection taken
 * from the system pool.
 */
package com.pelbevia.dip.cascade.dao;

import com.pelbevia.dip.cascade.model.ControlData;
import com.pelbevia.dip.cascade.model.ExchangeData;
import com.pelbevia.dip.database.SystemDbPool;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownCascadeDAOImpl extends BaseCascadeDAOImpl implements DownCascadeDAO{

	 private Logger logger = LoggerFactory.getLogger(DownCascadeDAOImpl.class); 

	public DownCascadeDAOImpl(){
		// Tags the base class with the "down" direction at construction, so it is set before any
		// DAO method runs.
		super.setUpOrDown("down");
	}
	@Override
	public void insertExchangeData(ExchangeData exchangeData) {
		// The insert names no columns, so the twelve bind positions below must match the column
		// order of DATA_DESC_DOWN exactly.
		String sql = "insert into DATA_DESC_DOWN values (?,?,?,?,?,?,?,?,?,?,?,?)";
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = this.getDataSource().getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, exchangeData.getId());
			pstmt.setString(2, exchangeData.getMngId());
			pstmt.setInt(3, exchangeData.getType());
			pstmt.setLong(4, exchangeData.getFileSize());
			pstmt.setLong(5, exchangeData.getDataCount());
			pstmt.setString(6, exchangeData.getFilePath());
			pstmt.setString(7, exchangeData.getTargetCode());
			pstmt.setInt(8, exchangeData.getCompress());
			pstmt.setInt(9, exchangeData.getOperatStat());
			pstmt.setTimestamp(10, exchangeData.getCreateTime());
			pstmt.setTimestamp(11, exchangeData.getDiscardTime());
			pstmt.setTimestamp(12, exchangeData.getLastReadTime());
			pstmt.execute();
		} catch (SQLException e) {
			// A failed insert is logged and rethrown unchecked so the caller can tell it apart
			// from success.
			logger.error("插入交互描述信息出现异常：", e);
			throw new RuntimeException(e);
		}finally{
			this.close(conn, pstmt);
		}
	}

	@Override
	public void insertControlData(ControlData controlData) {
		String sql = "insert into MNG_DATA_DOWN  values (?,?,?,?, ?,?,?,?, ?,?,?,?, ?,?)";
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = this.getDataSource().getConnection();
			pstmt = conn.prepareStatement(sql);
			
			pstmt.setString(1, controlData.getId());
			pstmt.setString(2, controlData.getPubId());
			pstmt.setString(3, controlData.getPubName());
			pstmt.setString(4, controlData.getSourceCode());
			pstmt.setString(5, controlData.getTargetCode());
			pstmt.setInt(6, controlData.getType());
			pstmt.setString(7, controlData.getDataSchema());
			pstmt.setString(8, controlData.getBizCode());
			pstmt.setString(9, controlData.getCatalogId());
			pstmt.setInt(10, controlData.getStatus());
			pstmt.setInt(11, controlData.getOperatStat());
			pstmt.setString(12, controlData.getNote());
			pstmt.setTimestamp(13, controlData.getCreateTime());
			// The fourteenth column gets the current time at insertion rather than a value carried
			// by the record.
			pstmt.setTimestamp(14, new Timestamp(System.currentTimeMillis()));
	
			
			pstmt.execute();
			
			// Runs only after the insert has executed without error. It uses its own connection
			// from SystemDbPool, so its update is not part of the insert's connection, and its
			// errors are logged inside it rather than reaching this catch.
			this.updateDxpRdsSourcePubStatus(controlData);
			
		} catch (SQLException e) {
			// Unlike the other inserts, a failure here is printed and logged but not rethrown, so
			// the caller returns normally.
			System.out.println(e);
			logger.error("插入管控信息出现异常：", e);
		}finally{
			this.close(conn, pstmt);
		}
	}
	
	/**
	 * Sets down_cascade_status to 2 on the rds_source_pub row whose id equals the record's pubId.
	 * A missing pool source or connection ends the method with only a log entry, and SQL errors
	 * are logged, not thrown. It closes the statement and then the connection itself instead of
	 * using the base helper.
	 */
	private void updateDxpRdsSourcePubStatus(ControlData controlData) {
		DataSource datasource = null;
		Connection conn = null;
		PreparedStatement statement =null;
		try {
			datasource = SystemDbPool.getInstance().getSource();
			if(datasource == null){
				logger.error("updateDxpRdsSourcePubStatus SystemDbPool.getInstance().getSource() == null");
				return;
			}
			
			conn = datasource.getConnection();
			if(conn == null){
				logger.error("updateDxpRdsSourcePubStatus datasource.getConnection() == null");
				return;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("update rds_source_pub set down_cascade_status='");
			// The status value is written into the SQL text as a quoted constant; only the id is
			// bound as a parameter.
			sb.append(2);
			sb.append("' where id=?");
			String sql = sb.toString();
			statement = conn.prepareStatement(sql);
			statement.setString(1, controlData.getPubId());
			statement.execute();

			
		} catch (SQLException e) {
			logger.error("updateDxpRdsSourcePubStatus error![{}]",e.toString());
		} finally{
			try {
				if(statement != null){
					statement.close();
				}
				if(conn != null){
					conn.close();
				}
			} catch (Exception e) {
				logger.error("updateDxpRdsSourcePubStatus error![{}]",e.toString());
			}
		}
	
	
	}
	
	@Override
	public void insertControlDataList(List<ControlData> controlDataList) {
		String sql = "insert into MNG_DATA_DOWN  values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = this.getDataSource().getConnection();
			pstmt = conn.prepareStatement(sql);
			// One prepared statement is reused for all records: every pass overwrites all fourteen
			// parameters and queues a row. No rds_source_pub update is made on this path.
			for(ControlData controlData:controlDataList){
				pstmt.setString(1, controlData.getId());
				pstmt.setString(2, controlData.getPubId());
				pstmt.setString(3, controlData.getPubName());
				pstmt.setString(4, controlData.getSourceCode());
				pstmt.setString(5, controlData.getTargetCode());
				pstmt.setInt(6, controlData.getType());
				pstmt.setString(7, controlData.getDataSchema());
				pstmt.setString(8, controlData.getBizCode());
				pstmt.setString(9, controlData.getCatalogId());
				pstmt.setInt(10, controlData.getStatus());
				pstmt.setInt(11, controlData.getOperatStat());
				pstmt.setString(12, controlData.getNote());
				pstmt.setTimestamp(13, controlData.getCreateTime());
				pstmt.setTimestamp(14, new Timestamp(System.currentTimeMillis()));	
				pstmt.addBatch();
			}
			
			System.out.println(pstmt.toString());
			// The whole queued batch is sent in one call after the loop, and a failure is rethrown
			// unchecked.
			pstmt.executeBatch();
			
		} catch (SQLException e) {
			logger.error("插入管控信息出现异常：", e);
			throw new RuntimeException(e);
		}finally{
			this.close(conn, pstmt);
		}
		
	}
	
	/**
	 * 
	 * @param oldPath 原路径：
	 * @param newPath 目标路径
	 * @return String : moved file path
	 */
	@Override
	public String moveDxpToCas(String oldPath,String newPath){
		
		// Returns the destination path as a string, or null when any IOException occurs, including
		// a missing source file.
		File file = new File(oldPath);
		
		Path oldSource = null;
		Path dest = null;
		Path newdir = null;
		String rtn = null;
		try {
	

			
			if(!file.exists()){
				// Raising IOException here routes a missing source through the same catch, so the
				// method returns null.
				throw new IOException("源文件不存在");
			}
			
			oldSource =  FileSystems.getDefault().getPath(file.getParent(), file.getName());
			
			File newfile = new File(newPath);
			if(!newfile.exists() ){
				// mkdir creates only the last directory level. If it fails, the error is logged
				// and execution continues, and the move below then fails and yields null.
				if(!(newfile.isDirectory() ||newfile.mkdir())){
					logger.error("create path[{}] error!",newPath);
				}
			}
			newdir = FileSystems.getDefault().getPath(newPath);
			
			// The file keeps its name and replaces any same-named file in the target directory;
			// for example, oldPath /a/b/x.dat with newPath /c gives /c/x.dat.
			dest = Files.move(oldSource, newdir.resolve(oldSource.getFileName()), StandardCopyOption.REPLACE_EXISTING);
			
			rtn = dest.toString();
			
			logger.debug("move file {} to {}",oldPath,newPath);

		} catch (IOException e) {
			logger.error("move file {} to {} failed!",oldPath,newPath);
			logger.error(e.toString());
			
		}
		return rtn;
	}
	
	@Override
	public boolean delDxpFile(String oldPath){
		File file = new File(oldPath);
		
		Path oldSource = FileSystems.getDefault().getPath(file.getParent(), file.getName());
		
		boolean bRtn = true;
		try {
			// The result is true only when a file existed and was removed, false when it was
			// absent; the catch below sets false on an I/O error.
			bRtn = Files.deleteIfExists(oldSource);
			logger.debug("move file  from",oldPath);
		} catch (IOException e) {
			bRtn = false;
			logger.error("move file from",oldPath);
			logger.error(e.toString());
		}
		return bRtn;
	}
	

	
}
