/*
 * Keeps an in-memory map from message ID to connection ID and mirrors it in the tlq_breakpoint
 * table. The first call to getConnId, addConnId or removeConnId loads the map from the table and
 * starts one background thread. addConnId writes the map and then upserts the row with the current
 * time. removeConnId drops the entry and the row together under the instance lock. Every ten
 * minutes the thread rewrites each mapped connection ID to its row without touching optime.
 * Database errors are only logged, so the map can differ from the table.
 */
package com.pelbevia.dip.channel.record;

import com.pelbevia.dip.database.SystemJdbcTemplate;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TLQBreakPoint {

    private static final Logger logger = LoggerFactory.getLogger(TLQBreakPoint.class);

    /**
     * Singleton handle only; all state is in the static fields below, so any instance would see
     * the same map.
     */
    private static TLQBreakPoint instance;

    // 存放断点的消息ID
    private static volatile Map<Long, String> breakPointMsg = null;
    // 开关，指示数据同步线程是否已开启
    private static boolean _start = false;

    /**
     * Double-checked creation locked on the class object, so concurrent first callers get one
     * instance.
     */
    public static TLQBreakPoint getInstance() {
        if (instance == null) {
            synchronized (TLQBreakPoint.class) {
                if (instance == null) {
                    instance = new TLQBreakPoint();
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized on the instance, and it returns early once the map is set, so concurrent first
     * callers load the table only once. The map is filled in a local variable before it is
     * assigned to the volatile field, so readers never see a half-loaded map.
     */
    private synchronized void init() {
        if (breakPointMsg != null) {
            return;
        }
        Map<Long, String> loaded = new ConcurrentHashMap<>();
        String sql = "select msgId,connId from tlq_breakpoint";
        List<Map<String, Object>> breakPointList = null;
        try{
            // If the query throws, the list stays null and an empty map is still published, so the
            // table is not read again later.
            breakPointList = SystemJdbcTemplate.findList(sql, null);
        } catch (Exception e) {
            logger.error("get breakPoint error:", e);
        }

        if (breakPointList != null && breakPointList.size() > 0) {
            for (Map<String, Object> map : breakPointList) {

                // The driver must return msgId as a Long; a null or other numeric type throws out
                // of init before the map is published.
                long msgId = (long) map.get("msgId");
                String connId = (String) map.get("connId");
                loaded.put(msgId, connId);
            }
        }
        breakPointMsg = loaded;

        // Runs only on the first successful load, because later calls to init return early, so one
        // sync thread is started.
        if (!_start) {
            CheckedBreakPointThread cbp = new CheckedBreakPointThread();
            cbp.start();
            _start = true;
        }
    }

    /**
     * 获取某一消息的连接ID
     * @param msgId
     * @return
     */
    public String getConnId(Long msgId) {

        if (breakPointMsg == null) {
            init();
        }

        // Returns null for a message ID that has no breakpoint.
        return breakPointMsg.get(msgId);
    }

    /**
     * 消息标记
     * @param msgId
     * @param connId
     */
    public void addConnId(Long msgId, String connId) {

        if (breakPointMsg == null) {
            init();
        }

        // The map is updated before the database write, and a failed write is only logged, so the
        // in-memory value stays.
        breakPointMsg.put(msgId, connId);

        // With syncFlag false the update also refreshes optime to now.
        writeConnId(msgId, connId, false);
    }

    /**
     * 消息清除
     * @param msgId
     */
    public void removeConnId(Long msgId) {

        if (breakPointMsg == null) {
            init();
        }

        // Holds the same lock that the sync thread takes around its containsKey check and write,
        // so a sync that saw the entry cannot write its row back after it has been deleted.
        synchronized (this) {
            breakPointMsg.remove(msgId);
            delConnId(msgId);
        }
    }

    /**
     * Upsert by update-then-insert. Example: msgId 5 has no row, so the update returns 0 and the
     * insert adds (5, connId, now). With syncFlag true an existing row keeps its optime, but a new
     * row still gets the current time.
     */
    private void writeConnId(Long msgId, String connId, boolean syncFlag){
        String insertSQL = "insert into tlq_breakpoint (msgid, connid, optime) values (?, ?, ?)";
        String updateSQL = "update tlq_breakpoint set connid=?, optime=? where msgid = ? ";

        Object[] uodateObj = {connId, new Date(), msgId};
        if (syncFlag) {
            updateSQL = "update tlq_breakpoint set connid=? where msgid = ? ";
            uodateObj = new Object[]{connId, msgId};
        }

        int i = -1;
        try{
            i = SystemJdbcTemplate.executeSqlupdate(updateSQL, uodateObj);
            // Zero affected rows means no row exists for this msgId.
            if (i <= 0) {
                SystemJdbcTemplate.executeSqlupdate(insertSQL, msgId, connId, new Date());
            }
        } catch (Exception e) {
            logger.error("writeConnId error:", e);
        }
    }

    private void delConnId(Long msgId){
        String delSQL = "delete from tlq_breakpoint where msgid = ? ";
        try {
            SystemJdbcTemplate.executeSqlupdate(delSQL, msgId);
        } catch (Exception e) {
            logger.error("delConnId error:", e);
        }
    }

    /**
     * Loops forever over the shared map and rewrites each entry's row; it is started once from
     * init.
     */
    private class CheckedBreakPointThread extends Thread {
        public CheckedBreakPointThread() {
            this.setName("dxp_check_break_point");
        }

        @Override
        public void run() {

            while(true) {
                try {
                    // ConcurrentHashMap iterators tolerate concurrent puts and removes, so this
                    // walk does not throw while callers change the map.
                    Iterator<Map.Entry<Long, String>> it = breakPointMsg.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<Long, String> entry = it.next();
                        long msgId = entry.getKey();
                        String connId = entry.getValue();
                        synchronized (TLQBreakPoint.this) {
                            // Rechecked under the lock because removeConnId may have dropped the
                            // entry after the iterator returned it.
                            if (breakPointMsg.containsKey(msgId)) {
                                writeConnId(msgId, connId, true);
                            }
                        }
                    }

                    // 60 * 10 * 1000 = 600,000 ms, ten minutes between passes; an interrupt is
                    // logged and the loop continues.
                    sleep(60 * 10 * 1000);
                } catch (InterruptedException e) {
                    logger.error("sync break point error", e);
                }
            }
        }
    }
}
