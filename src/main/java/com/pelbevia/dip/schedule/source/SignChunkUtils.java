/*
 * Converts a trimmed sign value text into the Java object matching a java.sql.Types code, for
 * binding as the sign update parameter; a null or empty value throws. BIGINT and NUMERIC give
 * BigDecimal, INTEGER and SMALLINT Integer, so " 12 " with INTEGER yields 12; text, date, time and
 * unknown types keep the string.
 */
package com.pelbevia.dip.schedule.source;

import java.math.BigDecimal;
import java.sql.Types;

import org.apache.commons.lang.StringUtils;

public class SignChunkUtils {

    public static Object buildUpdateObject(int sqlType, String value) throws Exception{
        
        if(StringUtils.isEmpty(value)){
            throw new Exception("not fout the update value ....!");
        }
        
        //去掉空格
        value = value.trim();
        
        // Numeric parsing throws NumberFormatException on non-numeric text, and Boolean is true
        // only for "true" in any case, anything else giving false.
        switch (sqlType) {
		case Types.BOOLEAN:
		case Types.BIT:
			return new Boolean(value);
		
		case Types.BIGINT:
		case Types.NUMERIC:
			return new BigDecimal(value);
		case Types.INTEGER:
		case Types.SMALLINT:
			return new Integer(value);
		case Types.DOUBLE:
			return new Double(value);
		case Types.FLOAT:
			return new Float(value);

		case Types.CHAR:
		case Types.VARCHAR:
		case Types.DATE:
		case Types.TIMESTAMP:
		case Types.TIME:
		case Types.NVARCHAR:

		case Types.LONGVARCHAR:
		default:
			return value;
        }

    }
    
}
