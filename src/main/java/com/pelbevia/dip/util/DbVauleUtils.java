/*
 * Converts column values between JDBC result sets, plain strings, change-capture payloads and
 * already-decoded JSON values, keyed by java.sql.Types codes plus this class's own -10002 and
 * -10001. Two mappers turn a declared type name into such a code, and the converters switch on
 * that code to pick a getter or parser. convertValueFromDb reads a live ResultSet row,
 * convertValueByType and convertValueFromTongCDC build typed values from text, and
 * changeJsonRealObjectValue adjusts values that are already decoded. Shared helpers recognise
 * Oracle-style date-time text, decode hex, normalise bit values and read CLOB, BLOB and character
 * streams.
 */
package com.pelbevia.dip.util;

import com.pelbevia.ftp.util.FtpStringUtils;

import java.io.BufferedReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbVauleUtils {
	private static final Logger logger = LoggerFactory.getLogger(DbVauleUtils.class);

	//匹配oracle 默认是的时间
	private static final Pattern orclData = Pattern.compile("^\\d{4}(/|-){1}\\d{1,2}(/|-){1}\\d{1,2}\\s\\d{1,2}:\\d{1,2}:\\d{1,2}.{0,1}\\d{0,3}$");

	//将从源端数据库取出的值转化为java中按照sqlType分类的类型
	public static Object convertValueFromDb(int type,String name,ResultSet rs) throws Exception{
		
		Object rawValue= rs.getObject(name);
		if(rawValue==null){
			return null;
		}

		switch(type) {
		// -102 and -101 are not java.sql.Types constants; both codes are read as timestamps.
		case -102:
			return rs.getTimestamp(name);
		case -101:
			return rs.getTimestamp(name);
		// Text that is empty or all spaces becomes a single space rather than an empty string;
		// other text is trimmed at both ends, e.g. "ab  " gives "ab".
		case Types.NCHAR:
			if(rs.getString(name)==null){
				return null;
			}else{
				if("".equals((rs.getString(name)).trim())) return " ";
				else return rs.getString(name).trim();

			}
		case Types.BIGINT:
			return rs.getLong(name);
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return rs.getBytes(name);
		// Read as a character stream; fromLong ends every line with CRLF.
		case Types.LONGVARCHAR:
			return fromLong(rs.getCharacterStream(name));
		case Types.CHAR:
			if(rs.getString(name)==null){
				return null;
			}else{
				if("".equals((rs.getString(name)).trim())) return " ";
				else return rs.getString(name).trim();
			}
		// Prefers an exact BigDecimal; if the driver's getBigDecimal throws, the error is logged
		// and the column is read again as a double.
		case Types.NUMERIC:
			Object v = null;
			try{
				v = rs.getBigDecimal(name);
			} catch (Exception e)
			{
				logger.error("convert debug..........key:" + name + ", value:" + rawValue, e);
				v = rs.getDouble(name);
				logger.warn("convert debug..........key:" + name + ", value:" + v);			
			}
			return v;
		case Types.DECIMAL:
			return rs.getBigDecimal(name);
		case Types.INTEGER:
			
			return rs.getInt(name);
		// SMALLINT is widened to Integer, the same as INTEGER.
		case Types.SMALLINT:
			
			return rs.getInt(name);
		case Types.FLOAT:
			return rs.getFloat(name);
		case Types.DOUBLE:
			return rs.getDouble(name);
		case Types.BOOLEAN:
			return rs.getBoolean(name);
		// A value whose text matches the Oracle-style pattern is returned as that String, not as a
		// Date; any other value, or any error while reading the text, falls back to getDate.
		case Types.DATE: {
			try {
				String timeStr = rs.getString(name);
				if (matchOracleSysData(timeStr))
					return timeStr;
				return rs.getDate(name);
			} catch (Throwable e) {
				e.printStackTrace();
				return rs.getDate(name);
			}
		}
		case Types.TIME:
			return rs.getTime(name);
		// Text containing "0000" anywhere, such as "0000-00-00 00:00:00", yields null instead of a
		// Timestamp.
		case Types.TIMESTAMP:{
			String strTime=rs.getString(name);
			if(StringUtils.isNotEmpty(strTime)&&strTime.contains("0000")){
				return null;
			}else{
			    return rs.getTimestamp(name);
			}
		}
		// LOBs are read in full: a BLOB into one byte array, a CLOB into one string with its line
		// breaks dropped.
		case Types.BLOB:
			return fromBlob(rs.getBlob(name));
		case Types.CLOB:
			return fromClob(rs.getClob(name));
		// Unlisted codes, VARCHAR included, come back as text.
		default:
			return rs.getString(name);
		}
	}
	
	
	
	/**
	 * 将目标端数据库与json数据类型一致
	 * @param type
	 * @param value
	 * @return
	 * @throws Exception
	 */
	public static Object convertValueByType(int type,String value ) throws Exception {
		// Null passes through as null for every type; an empty string counts as no value only for
		// DATE, TIME and TIMESTAMP, while the numeric cases throw NumberFormatException on it.
		if(value==null){
			return null;
		}
		switch (type) {

		case Types.BIGINT:
			return Long.valueOf(value);
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			// String.getBytes() with no charset uses the platform default encoding; the
			// LONGVARCHAR and BLOB cases below do the same.
			return value.getBytes();
		case Types.LONGVARCHAR:
			return value.getBytes();
		case Types.NUMERIC:
			// NUMERIC text becomes a Double, while DECIMAL below keeps an exact BigDecimal.
			return Double.valueOf(value);
		case Types.DECIMAL:
			// DECIMAL text is parsed exactly: "12" gives 12 and "12.5" gives 12.5.
			return new BigDecimal(value);
		case Types.INTEGER:

			return Integer.valueOf(value);
		case Types.SMALLINT:
			return Integer.valueOf(value);
		case Types.FLOAT:
			return Float.valueOf(value);
		case Types.DOUBLE:
			return Double.valueOf(value);
		case Types.BOOLEAN:
			return Boolean.valueOf(value);
		case Types.DATE:
			// The literal "null" in any letter case also counts as no value.
			if(value.equals("")||value.toLowerCase().equals("null")){
				return null;
			}
	         SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
			// Oracle-style date-time text goes to FtpStringUtils.formStringTime and its result is
			// returned instead of a java.sql.Date; other text is parsed as yyyy-MM-dd, e.g.
			// "2011-08-31" gives a Date at local midnight.
			if (matchOracleSysData(value)) {
				return FtpStringUtils.formStringTime(value);
			}
			return new Date(sdf.parse(value).getTime());
		case Types.TIME:
			if(value.equals("")||value.toLowerCase().equals("null")){
				return null;
			}
			// Time.valueOf requires hh:mm:ss, e.g. "09:05:00"; other layouts throw
			// IllegalArgumentException.
			return Time.valueOf(value);
		case Types.TIMESTAMP:
			if(value.equals("")||value.toLowerCase().equals("null")){
				return null;
			}
			// Timestamp.valueOf requires yyyy-mm-dd hh:mm:ss with optional fractional seconds.
			return Timestamp.valueOf(value);
		case Types.BLOB:
			return value.getBytes();
		case Types.CLOB:
			return value;
		default:
			return value;
		}
	}
	
	
	
	/**
	 * convert type from TongCDC to Type int in java.sql.Types.java.<br>
	 * note:-10002-Timestamp with Time Zone; -10001-Interval
	 * 
	 * @param typeName
	 *            type name
	 * @return int type
	 */
	public static int convertTypeFromTongCDC(String typeName) {
		// A null name maps to VARCHAR, the same fallback as any unknown name.
		if (typeName == null)
			return Types.VARCHAR;
		
		
		
		// Upper-casing first makes every comparison below case-insensitive.
		typeName = typeName.toUpperCase();
		// The whole name is tested before the cut, so "TIMESTAMP(6) WITH TIME ZONE" matches too.
		// -10002 and -10001 are this class's own codes, handled in convertValueFromTongCDC.
		if (typeName.endsWith("WITH TIME ZONE"))
			return -10002;
		// Length and precision are cut off, e.g. "DECIMAL(10,2)" becomes "DECIMAL" and "INTERVAL
		// DAY(2) TO SECOND(6)" becomes "INTERVAL DAY", which the next test maps to -10001.
		if (typeName.indexOf("(") > -1) {
			typeName = typeName.substring(0, typeName.indexOf("("));
		}
		
		if(typeName.startsWith("INTERVAL")){
			return -10001;
		}
		
		// 处理字符类型
		if (typeName.equals("CHAR")) {
			return Types.CHAR;
		} else if (typeName.equals("NCHAR")) {
			return Types.NCHAR;
		// 处理大二进制类型
		} else if (typeName.equals("BLOB") || typeName.equals("TINYBLOB")
				|| typeName.equals("IMAGE") || typeName.equalsIgnoreCase("MEDIUMBLOB")
				||typeName.equalsIgnoreCase("LONGBLOB")) {
			return Types.BLOB;
		// 处理大字符类型
		} else if (typeName.equals("CLOB")) {
			return Types.CLOB;
		} else if (typeName.equals("TEXT")) {
			return Types.LONGVARCHAR;
		// 处理整型数字类型
		} else if (typeName.equals("INTEGER") || typeName.equals("MEDIUMINT")) {

			return Types.INTEGER;
		} else if (typeName.equals("TINYINT")) {
			return Types.TINYINT;
		} else if (typeName.equals("NUMERIC")) {
			return Types.NUMERIC;
		} else if (typeName.equals("SMALLINT")) {
			return Types.SMALLINT;
		} else if (typeName.equals("BIT")) {
			return Types.BIT;
		} else if (typeName.equals("BIGINT")) {
			return Types.BIGINT;
		} else if (typeName.equals("FLOAT")) {
			return Types.FLOAT;
		} else if (typeName.equals("DOUBLE")) {
			return Types.DOUBLE;
		} else if (typeName.equals("DECIMAL")) {
			return Types.DECIMAL;
		// MySQL boolean
		} else if (typeName.equals("BOOLEAN")) {
			return Types.BOOLEAN;
		// 处理时间类型
		} else if (typeName.equals("DATE")) {
			return Types.DATE;
		} else if (typeName.equals("TIME")) {
			return Types.TIME;
		// 处理二进制类型
		} else if (typeName.equals("LONGVARBINARY")) {
			return Types.LONGVARBINARY;
		} else if (typeName.equals("VARBINARY")) {
			return Types.VARBINARY;
		} else if (typeName.equals("BINARY")) {
			return Types.BINARY;
		// 处理时间戳
		} else if (typeName.equals("DATETIME") || typeName.equals("TIMESTAMP")
				||typeName.equals("DATETIME2")) {
			return Types.TIMESTAMP;
		} else {
			// Unlisted names, e.g. "VARCHAR2(20)" cut to "VARCHAR2", fall back to VARCHAR.
			return Types.VARCHAR;
		}
	}

	/**
	 * Formatters shared by all calls to convertValueFromTongCDC: one for time-zone timestamps, two
	 * for SQL Server date and time text.
	 */
	static SimpleDateFormat tmForTimeZoneType=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS Z");
	static SimpleDateFormat tmForSqlserverDate=new SimpleDateFormat("yyyy-MM-dd");
	static SimpleDateFormat tmForSqlserverTime=new SimpleDateFormat("HH:mm:ss.SSSSSS");

	/**
	 * Builds a typed value from a change record's field after rendering it with String.valueOf;
	 * type is normally a code from convertTypeFromTongCDC, and sourceDBType selects SQL Server
	 * layouts for DATE and TIME.
	 */
	public static Object convertValueFromTongCDC(int type, Object cdcValue,
			String sourceDBType) throws Exception {
		if (cdcValue == null)
			return null;
		String value = String.valueOf(cdcValue);
		switch (type) {
		// The text must fit yyyy-MM-dd HH:mm:ss.SSSSSS Z, with a zone such as "+0800" at the end.
		case -10002:
			// 带时区的时间戳
			return new Timestamp(tmForTimeZoneType.parse(value).getTime());
		case -10001:
			// 间隔类型
			return getValueFromIntervalType(value);

		case Types.NCHAR:
			if("".equals(value.trim())) return " ";
			return value.trim();
		case Types.BIGINT:
			return Long.valueOf(value);
		// Binary payloads arrive as hex text and are decoded two digits per byte.
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return hex2Byte(value);
		case Types.CHAR:
			if("".equals(value.trim())) return " ";
			return value.trim();
		// NUMERIC becomes a Double; DECIMAL below also goes through a Double, so "0.1" gives
		// BigDecimal 0.1 from Double's shortest decimal form.
		case Types.NUMERIC:
			return Double.valueOf(value);
		case Types.DECIMAL:
			return BigDecimal.valueOf(Double.valueOf(value));
		case Types.INTEGER:
			return Integer.valueOf(value);
		case Types.SMALLINT:
			return Integer.valueOf(value);
		// BIT text is normalised to the String "0" or "1".
		case Types.BIT:
			return converStringToBit(value);
		case Types.FLOAT:
			return Float.valueOf(value);
		case Types.DOUBLE:
			return Double.valueOf(value);
		case Types.BOOLEAN:
			return Boolean.valueOf(value);
		// Three layouts are tried in order: Oracle-style date-time text, then yyyy-MM-dd when
		// sourceDBType is sqlserver2005 in any case, otherwise epoch milliseconds, e.g. "1000"
		// gives one second after the epoch. sourceDBType must be non-null unless the first test
		// matches.
		case Types.DATE: {
			Timestamp timestamp = null;
			 
			if (matchOracleSysData(value)) {
				timestamp = FtpStringUtils.formStringTime(value);
			} else if (sourceDBType.equalsIgnoreCase("sqlserver2005")) {
				timestamp = new Timestamp(tmForSqlserverDate.parse(value).getTime());
			} else
				timestamp = new Timestamp(Long.valueOf(value));
			return timestamp;
		}
		// sqlserver2005 sends times with six fractional digits; other sources must send hh:mm:ss
		// for Time.valueOf. sourceDBType must be non-null here.
		case Types.TIME:
			Time time = null;
			if (sourceDBType.equalsIgnoreCase("sqlserver2005")) {
				time = new Time(tmForSqlserverTime.parse(value).getTime());
			} else
				time = Time.valueOf(value);
			return time;
		case Types.TIMESTAMP:
			return Timestamp.valueOf(value);
		case Types.BLOB:
			return hex2Byte(value);
		case Types.CLOB:
			return value;
		default:
			return value;
		}
	}
	
	
	/**
	 * Returns the part between the first two single quotes, e.g. "INTERVAL '5' DAY" gives "5";
	 * text with no quote, or whose first quote is at position 0, is returned unchanged.
	 */
	private static Object getValueFromIntervalType(String value){
		
		int index1=value.indexOf("'");
		if(index1>0){
			int index2=value.indexOf("'",index1+1);
			return value.substring(index1+1,index2);
		}
		return value;
	}

	/**
	 * Canonical bit strings shared by converStringToBit and converObjToBit.
	 */
	static String BIT_0="0";
	static String BIT_1="1";
	/**
	 * Normalises bit text: "0" and "1" pass through, a run of ones such as "111" gives "1", and
	 * text with any character other than '1', such as "10" or "true", gives "0".
	 */
	public static  String converStringToBit(String str){
		if(str==null){
			return null;
		}else if((BIT_0.equals(str))||BIT_1.equals(str)){
			return str;
		}else{
			Pattern bit_1p = Pattern.compile("[1]*");
			if(bit_1p.matcher(str).matches()){
				return BIT_1;
			}else{
				return BIT_0;
			}
		}
	}

	/**
	 * Applies the converStringToBit rule to String.valueOf(v) but returns a Boolean: "1" or "111"
	 * gives true, "0" or "10" gives false.
	 */
	public static  Boolean converObjToBit(Object v){
		if(v==null){
			return null;
		}
		else {
			String val = String.valueOf(v);
			if((BIT_0.equals(val))||BIT_1.equals(val)){
				return val.equals("1");
			}else{
				Pattern bit_1p = Pattern.compile("[1]*");
				if(bit_1p.matcher(val).matches()){
					return true;
				}else{
					return false;
				}
			}
		}
	}
	/**
	 * 
	 * @param hexString
	 *            16进制的字符串，同时此方法不能对数据长度为单数的字符串转换
	 * @return
	 */
	private static byte[] hex2Byte(String hexString) {
		if ("".equals(hexString) || hexString == null)
			throw new IllegalArgumentException("this hexString must not be empty");

		hexString = hexString.toLowerCase();
		  
		 // Each byte takes two hex digits, high nibble first, so "0aFF" gives {0x0A, (byte) 0xFF};
		 // an odd final digit is ignored because the length is halved by integer division.
		 final  byte[] byteArray = new byte[hexString.length() / 2];
		int k = 0;
		  
		for (int i = 0; i < byteArray.length; i++) { // 因为是16进制，所以最多只会占用4位，转换成字节需要两个16进制的字符，高位在先
		 byte high = (byte) (Character.digit(hexString.charAt(k), 16) & 0xff);
        byte low = (byte) (Character.digit(hexString.charAt(k + 1), 16) & 0xff);
        byteArray[i] = (byte) (high << 4 | low);
        k += 2;
		}
		  
		return byteArray;
		}

	/**
	 * Most codes return v unchanged, binary codes need v to already be a byte[], BIT becomes a
	 * Boolean through converObjToBit, and unlisted codes return v.toString(). v must be non-null
	 * for DATE and for unlisted codes, which call toString on it.
	 */
	public static  Object changeJsonRealObjectValue(int type,Object v){

		switch(type) {
		case -102:
			return v;
		case -101:
			return v;
		case Types.BIGINT:
			return v;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return (byte[])v;
		case Types.DECIMAL:
			return v;
		case Types.NUMERIC:
			return v;
		case Types.INTEGER:

			return v;
		case Types.SMALLINT:
			return v;
		case  Types.BIT:
			return converObjToBit(v);
		case Types.FLOAT:
			return v;
		case Types.DOUBLE:
			return v;
		case Types.BOOLEAN:
			return v;
		// Oracle-style date text becomes a Timestamp; any other DATE value is returned as given.
		case Types.DATE: {
			String timeStr = v.toString();

			if (matchOracleSysData(timeStr)) {
				// oracle 默认时间格式转为时间戳
				return FtpStringUtils.formStringTime(timeStr);
			}
			return v;
		}
		case Types.TIME:
			return v;
		case Types.TIMESTAMP:
			return v;

		case Types.CLOB:
			return v;
		default:
			return v.toString();
		}

	};
   
	/**
	 * 判断是否为 oracle 默认时间格式
	 * @param time
	 * @return
	 */
	private static boolean matchOracleSysData(String time) {
		// Blank or null text never matches; because the pattern is anchored, find() succeeds only
		// when the whole string fits it.
		if (StringUtils.isBlank(time)) {
			return false;
		}
		Matcher mt = orclData.matcher(time);
		if (mt.find()) {
			return true;
		}
		return false;
	}
	
    // 读取Clob内容，按行拼接（不保留换行）
    public static String fromClob(Clob clob) throws Exception {
        // A null Clob gives an empty string, not null; lines are joined with their breaks removed,
        // so "a\nb" gives "ab".
        StringBuffer sb = new StringBuffer();  
        if(clob!=null)
        {
	        BufferedReader br = new BufferedReader(clob.getCharacterStream());
	        try {
	        String line = null;
	        while ((line = br.readLine()) != null) {
	            sb.append(line);			                	
	        }
	        } finally {
	            // Closed in finally so the stream is released even when a read fails.
	            br.close();
	        }
        }
        return sb.toString();
    }
    
    public static byte[] fromBlob(Blob blob) throws Exception{
    	byte[] ret = null;
    	if(blob!=null)
    	{
	        // JDBC Blob positions start at 1, so this returns the whole blob in one array; the
	        // length is cast to int.
	        ret = blob.getBytes(1, (int)blob.length());
    	}
    	return ret;
    }
    
    public static String fromLong(Reader reader) throws Exception{
		// A null reader gives null; otherwise every line, the last one included, ends with CRLF,
		// so "a\nb" gives "a\r\nb\r\n".
		if (reader == null)
			return null;

		BufferedReader bufReader = new BufferedReader(reader);
		StringBuffer strBuf = new StringBuffer();
		String line;
		while ((line = bufReader.readLine()) != null) {
			strBuf.append(line);
			strBuf.append("\r\n");
		}
		bufReader.close();
		
		return strBuf.toString();
    }

	/**
	 * Follows convertTypeFromTongCDC without its extras: there are no time-zone or interval codes,
	 * NCHAR, MEDIUMBLOB and LONGBLOB fall to VARCHAR, and the "(" cut happens before upper-casing.
	 */
	public static int convertTypeFromString(String typeName) {
		if (typeName == null)
			return Types.VARCHAR;
		if (typeName.indexOf("(") > -1) {
			typeName = typeName.substring(0, typeName.indexOf("("));
		}
		
		typeName = typeName.toUpperCase();
		if (typeName.equals("CHAR")) {
			return Types.CHAR;
		} else if (typeName.equals("BLOB") || typeName.equals("TINYBLOB")
				|| typeName.equals("IMAGE")) {
			return Types.BLOB;
		} else if (typeName.equals("CLOB")) {
			return Types.CLOB;
		} else if (typeName.equals("TEXT")) {
			return Types.LONGVARCHAR;
		} else if (typeName.equals("INTEGER") || typeName.equals("MEDIUMINT")) {

			return Types.INTEGER;
		} else if (typeName.equals("TINYINT")) {
			return Types.TINYINT;
		} else if (typeName.equals("NUMERIC")) {
			return Types.NUMERIC;
		} else if (typeName.equals("SMALLINT")) {
			return Types.SMALLINT;
		} else if (typeName.equals("BIT")) {
			return Types.BIT;
		} else if (typeName.equals("BIGINT")) {
			return Types.BIGINT;
		} else if (typeName.equals("FLOAT")) {
			return Types.FLOAT;
		} else if (typeName.equals("DOUBLE")) {
			return Types.DOUBLE;
		} else if (typeName.equals("DECIMAL")) {
			return Types.DECIMAL;
		}  else if (typeName.equals("BOOLEAN")) {
			return Types.BOOLEAN;
		} else if (typeName.equals("DATE")) {
			return Types.DATE;
		} else if (typeName.equals("TIME")) {
			return Types.TIME;
		} else if (typeName.equals("LONGVARBINARY")) {
			return Types.LONGVARBINARY;
		} else if (typeName.equals("VARBINARY")) {
			return Types.VARBINARY;
		} else if (typeName.equals("BINARY")) {
			return Types.BINARY;
		} else if (typeName.equals("DATETIME") || typeName.equals("TIMESTAMP")
				||typeName.equals("DATETIME2")) {
			return Types.TIMESTAMP;
		} else {
			return Types.VARCHAR;
		}
	}

	/**
	 * Prints the current time as a Timestamp and the result of DateUtil.parseDate on a sample
	 * string.
	 */
	public static void main(String[] args) {

		long tt = new java.util.Date().getTime();
		System.out.println(new Timestamp(tt));
		System.out.println(DateUtil.parseDate("2011-08-31 00:00:00.0"));
	}
}
