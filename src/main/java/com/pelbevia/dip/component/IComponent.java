/*
 * Declares a named component contract: a name, a business method name, and an execute step that
 * may fail with BaseException.
 */
package com.pelbevia.dip.component;

import com.pelbevia.dip.exception.BaseException;

/**
 * component base interface 
 */
public interface IComponent {
	
	public String getName();
    
	public void setName(String name);
	
	public String getBizMethodName();
    
	public void setBizMethodName(String bizMethodName);
	
    public void execute() throws BaseException;
}
