/*
 * Issues server names made of "ProxyServer" plus a counter kept in the next_id table under the row
 * "PROXYSERVER". Each call reads the current value, stores that value plus one, and returns the
 * name built from the value it read. Any exception is printed and the method then returns null.
 */
package com.pelbevia.context;

import com.pelbevia.dip.database.SystemJdbcTemplate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class IdUtils {
    /*ProxyServer加递增序号 */
    public static synchronized String getRandomServerName() {
        Connection conn = null;
        PreparedStatement pst0 = null;
        ResultSet rs = null;
        try {
            conn = SystemJdbcTemplate.getConnfromPool();
            String sql = "select next_id from next_id where table_name=?";
            pst0 = conn.prepareStatement(sql);
            pst0.setObject(1, Content.PROXY_SERVER.toUpperCase());
            rs = pst0.executeQuery();
            // If no row exists, nextId stays 0 and the update matches nothing, so every call
            // returns "ProxyServer0".
            int nextId = 0;
            if (rs.next()) {
                nextId = rs.getInt(1);
            }

            int temp = nextId + 1;
            String sqlu = "update next_id set next_id=" + temp + " where table_name='" + Content.PROXY_SERVER.toUpperCase() + "'";
            PreparedStatement pst1 = conn.prepareStatement(sqlu);
            try {
                pst1.executeUpdate();
            } finally {
                pst1.close();
            }

            return Content.PROXY_SERVER + nextId;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on both the success and the failure path, after the return value is computed.
            SystemJdbcTemplate.releaseConnection(pst0, rs, conn);
        }
        return null;
    }
}
