/*
 * Describes how one column is released: an rname/rtype and dname/dtype pair, an optional function,
 * and a cond string of semicolon-separated flags that the is* methods read by position. Each flag
 * method returns false when cond is null or empty and otherwise compares one field with "true" or
 * "false".
 */
package com.pelbevia.dip.beans;

import org.apache.commons.lang.StringUtils;

public class CloumnRelease {

    private String propId;
    private String rtype;
    private String rname;
    private String cond;
    private String dname;
    private String dtype;
    private String func;



    public String getRname() {
        return rname;
    }

    public void setRname(String rname) {
        this.rname = rname;
    }

    public String getCond() {
        return cond;
    }

    public void setCond(String cond) {
        this.cond = cond;
    }

    public String getDname() {
        return dname;
    }

    public void setDname(String dname) {
        this.dname = dname;
    }

    public String getRtype() {
        return rtype;
    }

    public void setRtype(String rtype) {
        this.rtype = rtype;
    }

    public String getPropId() {
        return propId;
    }

    public void setPropId(String propId) {
        this.propId = propId;
    }

    /**
     * Reads the func field, unlike isFun, which reads field 5 of cond.
     */
    public boolean isFunc() {
        if(StringUtils.isEmpty(func)){
            return false;
        }
        return true;
    }

    public boolean isPkcol(){
        if(StringUtils.isEmpty(cond))return false;
        // Field 1 is the key flag; String.split drops trailing empty fields, so a cond of "true"
        // or "true;;" has one element and reading field 1 throws ArrayIndexOutOfBoundsException.
        String[] t = cond.split(";");
        return "true".equals(t[1]);
    }


    public boolean isSignChunk(){
        if(StringUtils.isEmpty(cond))return false;
        String[] t = cond.split(";");
        // Example: cond "true;false;true;false" gives isPush true, isPkcol false, isSignChunk
        // true, isTriggerChunk false, isFileChunk false, and isNewField false because there are
        // only four fields.
        return "true".equals(t[2]);
    }

    public boolean isTriggerChunk(){
        if(StringUtils.isEmpty(cond))return false;
        String[] t = cond.split(";");
        // Field 2 is read three ways: "true" makes isSignChunk and isTimestamp true, "false" makes
        // this one true, and any other text makes all three false.
        return "false".equals(t[2]);
    }

    public boolean isFileChunk(){
        if(StringUtils.isEmpty(cond))return false;
        String[] t = cond.split(";");
        return "true".equals(t[3]);
    }

    public boolean isTimestamp(){
        if(StringUtils.isEmpty(cond))return false;
        String[] t = cond.split(";");
        return "true".equals(t[2]);
    }

    public boolean isPush(){
        if(StringUtils.isEmpty(cond))return false;
        String[] t = cond.split(";");
        return "true".equals(t[0]);
    }

    public boolean isNewField() {
        if(StringUtils.isEmpty(cond))return false;
        String[] t = cond.split(";");
        // Field 4 is read only when there are at least five fields, so a shorter cond returns
        // false.
        if(t.length >4){
            return "true".equals(t[4]);
        }
        return false;
    }

    public boolean isFun() {
        if(StringUtils.isEmpty(cond))return false;
        String[] t = cond.split(";");
        if(t.length >5){
            return "true".equals(t[5]);
        }
        return false;
    }
    public String getFieldVal(){
        if(StringUtils.isEmpty(cond))return null;
        String[] t = cond.split(";");
        // Returns field 6 as raw text, or null when cond is empty or has fewer than seven fields.
        if(t.length >6 && t[6]!= null){
            return t[6];
        }
        return null;
    }


    public String getFunc() {
        return func;
    }

    public void setFunc(String func) {
        this.func = func;
    }

    public String getDtype() {
        return dtype;
    }

    public void setDtype(String dtype) {
        this.dtype = dtype;
    }
}
