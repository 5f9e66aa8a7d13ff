/*
 * Models one filter condition, a column, a comparison symbol and a value, and turns it into SQL
 * text. buildCause emits a placeholder fragment, buildInCause inlines the value, and warpTypeValue
 * converts the string value by its java.sql.Types code.
 */
package com.pelbevia.dip.beans;

import com.pelbevia.dip.util.DateUtil;

import java.sql.Types;

public class Cause {

    private String propId;
    private String col;

    private String samble;
    private String val;

    private String dataType;

    public String getCol() {
        return col;
    }

    public void setCol(String col) {
        this.col = col;
    }

    public String getSamble() {
        return samble;
    }

    public void setSamble(String samble) {
        this.samble = samble;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public String getPropId() {
        return propId;
    }

    public void setPropId(String propId) {
        this.propId = propId;
    }

    public String buildCause(String tableName) {
        StringBuilder sb = new StringBuilder() ;
        // For tableName "t", col "age" and samble ">" this yields " and t.age > ?"; the leading "
        // and " means the fragment must follow an existing condition.
        sb.append(" and ")
                .append(tableName)
                .append(".")
                .append(col)
                .append(" ")
                .append(samble)
                .append(" ?");
        return sb.toString() ;
    }

    public String buildInCause(String tableName) {
        StringBuilder sb = new StringBuilder() ;
        // The value follows samble directly with no space or quoting, e.g. samble "in" and val
        // "(1,2)" give " and t.age in(1,2)".
        sb.append(" and ")
                .append(tableName)
                .append(".")
                .append(col)
                .append(" ")
                .append(samble)
                .append(val);
        return sb.toString() ;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Object warpTypeValue(){
        // A null or empty dataType returns the raw string; any other value must parse as an
        // integer or Integer.parseInt throws NumberFormatException.
        if(this.dataType==null||this.dataType.equals("")){
            return val;
        }
        int key = Integer.parseInt(dataType);
        switch (key) {
            // Numeric codes return the string unchanged; only TIMESTAMP (93), DATE (91) and TIME
            // (92) go through DateUtil, e.g. dataType "93" parses val as a timestamp.
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.FLOAT:
            case Types.DOUBLE:
                return this.val;
            case Types.TIMESTAMP:
                return DateUtil.parseTimestamp(this.val);
            case Types.DATE:
                return DateUtil.parseDate( this.val);
            case Types.TIME:
                return DateUtil.parseTime(this.val);
            default:
                return this.val;
        }

    }
}
