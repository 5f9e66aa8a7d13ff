/*
 * Keeps a use count per file name in filepub_table. fileInfoIntoDB inserts a row with a starting
 * count. fileUsedDecrease lowers that count, deletes the row when the last use goes, and returns
 * how many uses remain. Both borrow a connection from SystemJdbcTemplate and hand it back in
 * finally. main connects straight to a local MySQL database and calls both methods.
 */
package com.pelbevia.dip.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilePubDBHandle {
	private static String TABLENAME = "filepub_table";
	/**
	 * Created lazily by getInstance, which is synchronized so that concurrent first calls get one
	 * object.
	 */
	private static FilePubDBHandle instance = null;
	private static Logger logger = LoggerFactory.getLogger(FilePubDBHandle.class);
	
	public static synchronized FilePubDBHandle getInstance(){
		if(instance == null){
			instance = new FilePubDBHandle();
		}
		return instance;
	}
	
	public static void main(String[] args){
		String xx = "\"C:\\test file\\test1\" \"d:\\test2\testt\"";
		String[] sp = xx.split("\" \"");
		
		FilePubDBHandle info = new FilePubDBHandle();
		Connection conn = null;
		try {
			Class.forName("com.mysql.jdbc.Driver");
			String url = "jdbc:mysql://127.0.0.1:3306/testdb";
			conn = DriverManager.getConnection(url, "testuser", "<password>");
			Statement pst = conn.createStatement();
			int num = 0;
			pst.execute("delete from " + TABLENAME + " where filename = '" + "testfile" + "'");
			ResultSet rs = pst.executeQuery("select num from " + TABLENAME + " where filename = '" + "abcde" + "'");
			while(rs.next()){
				num = rs.getInt(1);
			}
			info.fileInfoIntoDB("testfile1", 2);
			info.fileUsedDecrease("testfile1");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void fileInfoIntoDB(String filename, int num) throws Exception{
		Connection conn = null;
		PreparedStatement pst = null;
		String sql = "insert into " + TABLENAME + "(filename, num) values(?,?)";
		try {
			// The connection goes back to the pool in finally, even on failure; errors are logged
			// and rethrown to the caller.
			conn = SystemJdbcTemplate.getConnfromPool();
			pst = conn.prepareStatement(sql);
			pst.setString(1, filename);
			pst.setInt(2, num);
			pst.execute();
			pst.close();
		} catch (Exception  e) {
			logger.error("error : ", e);
			throw e;
		}finally{
			SystemJdbcTemplate.releaseConnection(pst, null, conn);
		}
	}
	
	/**
	 * synchronized locks this object, so the read-then-write is serialised only among callers
	 * sharing the same instance, such as the one from getInstance.
	 */
	public synchronized int fileUsedDecrease(String filename){
		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		int num = 0;
		try {
			conn = SystemJdbcTemplate.getConnfromPool();
			pst = conn.prepareStatement("select num from " + TABLENAME + " where filename = ?");
			pst.setString(1, filename);
			rs = pst.executeQuery();
			// If several rows match, the count from the last row read is the one used.
			while(rs.next()){
				num = rs.getInt(1);
			}
			rs.close();
			// A count of 1 deletes the row, and a larger count is lowered by one; for example, 3
			// becomes 2 and the method returns 2.
			if(num != 0){
				pst.close();
				if(num == 1){
					pst = conn.prepareStatement("delete from " + TABLENAME + " where filename = ?");
					pst.setString(1, filename);
					pst.execute();
				}else{
					pst = conn.prepareStatement("update " + TABLENAME + " set num=? where filename=?");
					pst.setInt(1, num - 1);
					pst.setString(2, filename);
					pst.executeUpdate();
				}
			}else{
				// A missing row reads as 0; setting 1 makes the method return 0 without touching
				// the table.
				num = 1;
			}
			pst.close();
		} catch (Exception  e) {
			logger.error("error : ", e);
			// After the final subtraction this yields -1, which tells the caller the operation
			// failed.
			num = 0;
		}finally{
			SystemJdbcTemplate.releaseConnection(pst, rs, conn);
		}
		return num - 1;
	}

}
