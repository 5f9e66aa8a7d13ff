/*
 * Declares the database operations the cascade code works through: getting and closing a
 * connection, running update, delete and insert SQL that reports success as a boolean, and running
 * a query that returns a ResultSet.
 */
package com.pelbevia.dip.cascade;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * 数据库组件接口
 * 用于定义与数据作操作相关的接口
 */
public interface DbComponent {
    Connection getConnection();

    void closeConnection();

    boolean updateRecord(String sql);

    boolean updateRecord(String sql, HashMap<String, Object> data, HashMap<String, Object> pk);

    boolean deleteRecord(String sql);

    boolean insertRecord(String sql);

    boolean insertRecord(String sql, HashMap<String, Object> data);

    ResultSet selectRecord(String sql);
}
