/*
 * Carries a host name and a monitoring port, user and password, all as plain strings with getters
 * and setters and no checks on their content.
 */
package com.pelbevia.dip.beans;

public class CDCExtractNames {

    /**
     * 主机名
     */
    private String hostName;
    /**
     * 监控服务的端口
     */
    private String monitor_port;
    /**
     * 数据库的用户
     */
    private String monitor_user;
    /**
     * 数据库的密码
     */
    private String monitor_pwd;

    public CDCExtractNames() {
    }

    /**
     * Arguments come in the order host name, port, user, password; the port stays a string, so
     * nothing here checks that it is numeric.
     */
    public CDCExtractNames(String hostname, String monitor_port, String monitor_user, String monitor_pwd) {
        this.hostName = hostname;
        this.monitor_port = monitor_port;
        this.monitor_user = monitor_user;
        this.monitor_pwd = monitor_pwd;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getMonitor_port() {
        return monitor_port;
    }

    public void setMonitor_port(String monitor_port) {
        this.monitor_port = monitor_port;
    }

    public String getMonitor_user() {
        return monitor_user;
    }

    public void setMonitor_user(String monitor_user) {
        this.monitor_user = monitor_user;
    }

    public String getMonitor_pwd() {
        return monitor_pwd;
    }

    public void setMonitor_pwd(String monitor_pwd) {
        this.monitor_pwd = monitor_pwd;
    }
}
