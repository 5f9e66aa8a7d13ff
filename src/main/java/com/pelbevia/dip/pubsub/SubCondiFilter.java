/*
 * Decides whether one field value passes the filter conditions stored for a subscription.
 * subFilter looks up that subscription's condition list and hands it to filter, which picks a
 * branch by the java.sql.Types code of the column. Each branch evaluates every condition into a
 * list of booleans, and parseRet ANDs them, so the value is kept only if no condition yields
 * false. Numeric types compare as BigDecimal, character types compare as strings, and other
 * listed-out type codes pass unchecked. The only state is a lazily created shared instance.
 */
package com.pelbevia.dip.pubsub;

import com.pelbevia.dip.beans.SubFilter;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * 条件过滤器
 *
 */
public class SubCondiFilter{
	
	/**
	 * Created on the first getInstance call and reused on later calls.
	 */
	private  static SubCondiFilter instance ;
	
	private SubCondiFilter() {
		
	}
	
	public static SubCondiFilter getInstance(){
		if(instance == null)
			instance = new SubCondiFilter();
		return instance ;
	}
	
	
	/**
	 * 
	 * @param subName :订阅名称
	 * @param condMap  :订阅过滤条件分组列表 
	 * @param colType  :订阅字段的类型
	 * @param value    :需要过滤字段对应的值
	 * @return   :true 表示不需要过滤掉订阅字段说呕的值， false 表示需要过滤掉订阅字段的值
	 * 
	 */
	public boolean subFilter(String subName ,Map<String ,List<SubFilter>> condMap , int colType , Object value){
		// A null or empty map, or no entry for subName, means no conditions apply, so the value is
		// kept.
		if(condMap == null || condMap.size() == 0)
			return true ;
		
		List<SubFilter>  cond = condMap.get(subName);
		
		if(cond == null || cond.size() == 0)
			return true;
	
		return filter(colType, value, cond);
	}
	
	
	/**
	 * 把过滤数值类型转换为BigDecimal
	 * @param value
	 * @return
	 */
	private BigDecimal convert2Decimal(String value){
		// Throws NumberFormatException when the text is not a decimal number, e.g. a condition
		// value "abc" on a numeric column; "1.5E3" is accepted.
		return new BigDecimal(value);
	}
	
	/**
	 * BigDecimal.compareTo returns exactly -1, 0 or 1, which the == 1 and == -1 tests below depend
	 * on; scale is ignored, so 2.0 and 2.00 compare equal.
	 */
	private int compareTo( BigDecimal b1 ,BigDecimal b2){
		return b1.compareTo(b2);
	}
	
	private boolean filter(int type , Object value ,List<SubFilter>  list){
		BigDecimal v = null ;
		BigDecimal c = null ;
		 String sv = String.valueOf(value);
		
		switch(type){
			case Types.BIGINT:
			case Types.NUMERIC:
			case Types.INTEGER:
			case Types.SMALLINT:
				 // value must be non-null here because toString is called on it; an empty string
				 // is treated as 0, and other text is trimmed before parsing.
				 v = convert2Decimal(StringUtils.isEmpty(value.toString())?"0":value.toString().trim());
				Iterator<SubFilter> it = list.iterator();
				List<Boolean> rets = new LinkedList<Boolean>() ;
				while(it.hasNext()){
					SubFilter sf = it.next();
					// Numeric operators are matched case-sensitively. "in" compares text, not
					// numbers: value 5 against "3,5,7" splits to ["3","5","7"] and matches "5",
					// but "3, 5" yields " 5" and does not match. A blank list makes "in" false and
					// "not in" true.
					if("in".equals(sf.getSamble())){
						if(StringUtils.isBlank(sf.getValue())){
							rets.add(false);
						}else{
							List<String> condList = Arrays.asList(sf.getValue().toString().split(","));
							rets.add(condList.contains(sv));
						}
						continue ;
					}
					if("not in".equals(sf.getSamble())){
						if(StringUtils.isBlank(sf.getValue())){
							rets.add(true);
						}else{
							List<String> condList = Arrays.asList(sf.getValue().toString().split(","));
							rets.add(!condList.contains(sv));
						}
						continue ;
					}
					// Every operator other than "in" and "not in" parses the condition value
					// first, so an unrecognised operator still needs a numeric value and then adds
					// no result, leaving it out of the AND.
					c =  convert2Decimal(sf.getValue());
					if(">".equals(sf.getSamble())){
						if(compareTo(v, c) == 1){
							rets.add(true);
						}else{
							rets.add(false);
						}
					}
					if(">=".equals(sf.getSamble())){
						if(compareTo(v, c) >= 0){
							rets.add(true);
						}else{
							rets.add(false);
						}
					}
					
					if("<".equals(sf.getSamble())){
						if(compareTo(v, c) == -1){
							rets.add(true);
						}else{
							rets.add(false);
						}
					}
					
					if("<=".equals(sf.getSamble())){
						if(compareTo(v, c) <= 0){
							rets.add(true);
						}else{
							rets.add(false);
						}
					}
					
					if("!=".equals(sf.getSamble())){
						if(compareTo(v, c) != 0){
							rets.add(true);
						}else{
							rets.add(false);
						}
					}
					if("<>".equals(sf.getSamble())){
						if(compareTo(v, c) != 0){
							rets.add(true);
						}else{
							rets.add(false);
						}
					}
					if("=".equals(sf.getSamble())){
						if(compareTo(v, c) == 0){
							rets.add(true);
						}else{
							rets.add(false);
						}
					}
				}
					return parseRet(rets);
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:		
			case Types.LONGVARCHAR:
				// The cast requires the value to be a String or null; a null value fails "=",
				// passes "!=", and counts as blank for the other operators.
				sv = (String)value;
				Iterator<SubFilter> sit = list.iterator();
				LinkedList<Boolean> srets = new LinkedList<Boolean>();
				while(sit.hasNext()){
					SubFilter ssf = sit.next() ;
					if("=".equals(ssf.getSamble())){
						// Only the condition value is trimmed, so data "abc " does not equal
						// condition "abc".
						srets.add( ssf.getValue().trim().equals(sv));
					}else if("!=".equals(ssf.getSamble()) || "<>".equals(ssf.getSamble())){
						srets.add(!ssf.getValue().trim().equals(sv));
					}else if("like".equalsIgnoreCase(ssf.getSamble())){
						// All % signs are removed and the rest is searched as one substring, so
						// "%ab%" matches "xaby" and "a%b" is treated as "ab"; where the % stands
						// has no effect.
						String cp = ssf.getValue().replaceAll("%", "").trim();
						if(StringUtils.isBlank(sv)){
							srets.add(false);
						}else{
							srets.add(sv.indexOf(cp) != -1);
						}
					}else if("not like".equalsIgnoreCase(ssf.getSamble())){
						String cp = ssf.getValue().replaceAll("%", "").trim();
						if(StringUtils.isBlank(sv)){
							srets.add(true);
						}else{
							srets.add(sv.indexOf(cp) == -1);
						}
					}
				    else if("in".equalsIgnoreCase(ssf.getSamble()) || "exists".equalsIgnoreCase(ssf.getSamble())){
						if(StringUtils.isBlank(sv)){
							srets.add(false);
						}else{
							List<String> condList = Arrays.asList(ssf.getValue().toString().split(","));
							srets.add(condList.contains(sv));
						}
					}
					else if("not in".equalsIgnoreCase(ssf.getSamble()) || "not exists".equalsIgnoreCase(ssf.getSamble())){
						if(StringUtils.isBlank(sv)){
							srets.add(true);
						}else{
							List<String> condList = Arrays.asList(ssf.getValue().toString().split(","));
							srets.add(!condList.contains(sv));
						}
					}else if("contains".equalsIgnoreCase(ssf.getSamble())){
						if(StringUtils.isBlank(sv)){
							srets.add(false);
						}else{
							// "contains" uses the condition value untrimmed and does not strip %
							// signs.
							srets.add(sv.contains(ssf.getValue()));
						}
					}else if("not contains".equalsIgnoreCase(ssf.getSamble())){
						if(StringUtils.isBlank(sv)){
							srets.add(true);
						}else{
							srets.add(!sv.contains(ssf.getValue()));
						}
					}
					else if("is null".equalsIgnoreCase(ssf.getSamble())){
						// "is null" and "is not null" treat empty or whitespace-only strings the
						// same as null.
						srets.add(StringUtils.isBlank(sv));
					}else if("is not null".equalsIgnoreCase(ssf.getSamble())){
						srets.add(StringUtils.isNotBlank(sv));
					}
				}
				return parseRet(srets);
			case Types.DOUBLE:
						// Same rules as the integer branch, but an empty value parses as 0.00;
						// "in" still compares the raw text, so 2.5 matches "2.5" but not "2.50".
						BigDecimal dv = convert2Decimal(StringUtils.isEmpty(value.toString())?"0.00":value.toString().trim());
						Iterator<SubFilter> dit = list.iterator();
						List<Boolean> drets = new LinkedList<Boolean>() ;
						while(dit.hasNext()){
							SubFilter sf = dit.next() ;
							if("in".equals(sf.getSamble())){
								if(StringUtils.isBlank(sf.getValue())){
									drets.add(false);
								}else{
									List<String> condList = Arrays.asList(sf.getValue().toString().split(","));
									drets.add(condList.contains(sv));
								}
								continue ;
							}
							if("not in".equals(sf.getSamble())){
								if(StringUtils.isBlank(sf.getValue())){
									drets.add(true);
								}else{
									List<String> condList = Arrays.asList(sf.getValue().toString().split(","));
									drets.add(!condList.contains(sv));
								}
								continue ;
							}
							c =  convert2Decimal(sf.getValue());
							if(">".equals(sf.getSamble())){
								if(compareTo(dv,c) == 1){
									drets.add(true);
								}else{
									drets.add(false);
								}
							}
							if(">=".equals(sf.getSamble())){
								if(compareTo(dv, c) >= 0){
									drets.add(true);
								}else{
									drets.add(false);
								}
							}
							
							if("<".equals(sf.getSamble())){
								if(compareTo(dv, c) == -1){
									drets.add(true);
								}else{
									drets.add(false);
								}
							}
							
							if("<=".equals(sf.getSamble())){
								if(compareTo(dv, c) <= 0){
									drets.add(true);
								}else{
									drets.add(false);
								}
							}
							
							if("<>".equals(sf.getSamble())){ 
								if(compareTo(dv, c) != 0){
									drets.add(true);
								}else{
									drets.add(false);
								}
							}
							
							if("!=".equals(sf.getSamble())){
								if(compareTo(dv, c) != 0){
									drets.add(true);
								}else{
									drets.add(false);
								}
							}
							if("=".equals(sf.getSamble())){
								if(compareTo(dv, c) == 0){
									drets.add(true);
								}else{
									drets.add(false);
								}
							}
						}
						return parseRet(drets);
			
			case Types.FLOAT:
				// FLOAT is handled like DOUBLE, with an empty value parsed as 0.0.
				v = convert2Decimal(StringUtils.isEmpty(value.toString())?"0.0":value.toString().trim());
				Iterator<SubFilter> fit = list.iterator();
				List<Boolean> frets = new LinkedList<Boolean>() ;
				while(fit.hasNext()){
					SubFilter sf = fit.next();
					if("in".equals(sf.getSamble())){
						if(StringUtils.isBlank(sf.getValue())){
							frets.add(false);
						}else{
							List<String> condList = Arrays.asList(sf.getValue().toString().split(","));
							frets.add(condList.contains(sv));
						}
						continue ;
					}
					if("not in".equals(sf.getSamble())){
						if(StringUtils.isBlank(sf.getValue())){
							frets.add(true);
						}else{
							List<String> condList = Arrays.asList(sf.getValue().toString().split(","));
							frets.add(!condList.contains(sv));
						}
						continue ;
					}
					c =  convert2Decimal(sf.getValue());
					if(">".equals(sf.getSamble())){
						if(compareTo(v, c) == 1){
							frets.add(true);
						}else{
							frets.add(false);
						}
					}
					if(">=".equals(sf.getSamble())){
						if(compareTo(v, c) >= 0){
							frets.add(true);
						}else{
							frets.add(false);
						}
					}
					
					if("<".equals(sf.getSamble())){
						if(compareTo(v, c) == -1){
							frets.add(true);
						}else{
							frets.add(false);
						}
					}
					
					if("<=".equals(sf.getSamble())){
						if(compareTo(v, c) <= 0){
							frets.add(true);
						}else{
							frets.add(false);
						}
					}
					
					if("!=".equals(sf.getSamble())){
						if(compareTo(v, c) != 0){
							frets.add(true);
						}else{
							frets.add(false);
						}
					}
					
					if("<>".equals(sf.getSamble())){
						if(compareTo(v, c) != 0){
							frets.add(true);
						}else{
							frets.add(false);
						}
					}
					
					if("=".equals(sf.getSamble())){
						if(compareTo(v, c) == 0){
							frets.add(true);
						}else{
							frets.add(false);
						}
					}
				}
					return parseRet(frets);
		}
		
		// Type codes not listed above, e.g. DECIMAL or DATE, pass without any check.
		return true ; 
	}
	
	/**
	 * ANDs the results: returns false at the first false, so [true,false,true] gives false, while
	 * an empty list gives true. Null entries count as passing. The list is emptied either way, so
	 * callers must not reuse it.
	 */
	private boolean parseRet(List<Boolean> rets){
		 Iterator<Boolean> it = rets.iterator();
		 while(it.hasNext()){
			 Boolean b = it.next();
			 if(b != null && !b){
				 rets.clear();
				 rets = null ;
				 return false ;
			 }else{
			  	 it.remove();
			 }
		 }
		 return true ;
			
	}

}
