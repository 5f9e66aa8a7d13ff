/*
 * Static checks for incoming control requests and their property maps. Each check throws
 * InvalidParameterException with a message when it fails and returns normally otherwise. haveKey
 * also returns the value it finds, so a caller can check and read a key in one call.
 */
package com.pelbevia.dip.mng.manager;

import com.pelbevia.dip.mng.ControlRequest;

import java.util.Map;

/**
 * 请求校验工具
 */
public class RequestUtil {

    /**
     * 验证请求是否为空
     * @param request
     * @param validProperties 验证参数是否为空
     * @throws InvalidParameterException
     */
    public static void validRequest(ControlRequest request, boolean validProperties) throws InvalidParameterException {
        if ( request == null ) {
            throw new InvalidParameterException("Request is null.");
        }

        // With validProperties false the map is not checked; an empty but non-null map passes
        // either way.
        if ( validProperties && request.getProperties() == null ) {
            throw new InvalidParameterException("Request parameters is empty.");
        }
    }

    /**
     * 验证对象是否为空
     * @param obj
     * @param message 如果是空抛出的错误信息
     * @throws InvalidParameterException
     */
    public static void isNullObject( Object obj,String message) throws InvalidParameterException {
        if(obj == null){
            throw new InvalidParameterException(message);
        }
    }

    
    /**
     * 判断map中是否包含指定所有的key对象
     * @param map
     * @param keys
     * @param message
     * @throws InvalidParameterException
     */
    public static void haveAllkeys(Map<String,Object> map , Object[] keys ,String message) throws InvalidParameterException{
    	// A null map or key array is rejected before the loop.
    	RequestUtil.isNullObject(map, "\ufffd\ufffd\ufffd\ufffdmap\u03aa\ufffd\ufffd");
    	RequestUtil.isNullObject(keys, "\ufffd\ufffd\ufffd\ufffdkeys\u03aa\ufffd\ufffd");
    	StringBuffer buffer = new StringBuffer();
    	buffer.append(message);
    	buffer.append("\ufffd\ufffd\ufffd\ufffdkey\ufffd\ufffd\ufffd\ufffd");
    	boolean flag = false;
    	// Every missing key is collected instead of stopping at the first, each followed by a
    	// space. Example: keys {"a","b","c"} with only "b" in the map give a message ending in "a
    	// c ".
    	for(int i=0; i<keys.length; i++){
    		if(!map.containsKey(keys[i])){
    			flag = true;
    			buffer.append(keys[i]);
    			buffer.append(" ");
    		}
    	}
    	
    	if(flag == true){
    		throw new InvalidParameterException(buffer.toString());
    	}
    }

    
    /**
     * 判断map中是否包含指定key对象，包含时返回其值
     * @param map
     * @param key
     * @param message
     * @throws InvalidParameterException
     */
    public static Object haveKey( Map<?,?> map , Object key ,String message) throws InvalidParameterException{
        // Uses containsKey, so a key mapped to null passes and null is returned. A null map throws
        // NullPointerException, not InvalidParameterException. The error message is message
        // followed by the key.
        if ( !map.containsKey(key) ) {
            throw new InvalidParameterException(message+key);
        }

        return map.get(key);
    }
}
