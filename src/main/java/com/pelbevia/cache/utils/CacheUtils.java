/*
 * Recovers cache data left on disk in two files under mmehcache in the working directory.
 * copyDityData renames each non-empty file to a temp name and returns the renamed files;
 * initDityData then replays them on a background task run through DxpContext. Elements from the
 * system file are queued again with new keys and state 0. Elements from the other file are put
 * straight back into the cache. Each temp file is deleted once it has been read.
 */
package com.pelbevia.cache.utils;

import com.pelbevia.cache.factory.TongCacheFactory;
import com.pelbevia.cache.message.CacheElement;
import com.pelbevia.context.DxpContext;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.UUID;

import net.sf.ehcache.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheUtils {
	
	private static final String defaultPath=System.getProperty("user.dir")+"/mmehcache/";
	private static final String SYSCACHE = "syscache.data";
	private static final String OTHERCACHE="othercache.data";
	private static final Logger logger=LoggerFactory.getLogger(CacheUtils.class);
	
	public static File[] copyDityData(){
		File[] ret=new File[2];
		File sys=new File(defaultPath+SYSCACHE);
		File other=new File(defaultPath+OTHERCACHE);
		// A slot in the result stays null when the file is missing, empty or cannot be renamed,
		// and each reader returns at once when given null.
		if(sys.exists()&&(sys.length()>0)){
			File sysTemp=new File(defaultPath+"syscachetemp.data");
			boolean b=sys.renameTo(sysTemp);
			if(b){
				logger.info("rename a sysditydata ok and put it to cache now");
				ret[0]=sysTemp;
			}else{
				logger.info("rename fail......");
			}
		}
		if(other.exists()&&(other.length()>0)){
			File otherTemp=new File(defaultPath+"othercachetemp.data");
			boolean b=other.renameTo(otherTemp);
			if(b){
				logger.info("rename a otherditydata ok and put it to cache now");
				ret[1]=otherTemp;
			}else{
				logger.info("rename fail......");
			}
		}
		return ret;
	}
	
	public static void initDityData(final File[] files,final TongCacheFactory tcf){
		DxpContext.execute(new Runnable() {
			
			@Override
			public void run() {
				CacheUtils.readsysData(files[0], tcf);
				CacheUtils.readotherData(files[1], tcf);
			}
		});
		
	}
	
	private static void readsysData(File file,TongCacheFactory tcf){
		if(file==null){
			return ;
		}
		FileInputStream fin=null;
		try{
			fin=new FileInputStream(file);
			// Each pass opens a new ObjectInputStream on the same file stream and reads one
			// element. The loop ends only on EOFException; any other error is logged and reading
			// goes on.
			for(;;){
				try{
					ObjectInputStream ois = new ObjectInputStream(fin);
					Element e=(Element)ois.readObject();
					if(e!=null){
						CacheElement ce=(CacheElement)e.getObjectValue();
						// A random UUID with its four dashes removed gives a new 32-character key,
						// so a replayed element does not keep its stored key.
						ce.setKey(UUID.randomUUID().toString().replaceAll("-", ""));
						ce.setMsgState(0);
						tcf.sendToQueue("syscache",ce);
					}
					e=null;
					
				}catch(Exception e){
					if(e instanceof EOFException){
						break;
					}
					logger.error("error : ", e);
				}
			}
		}catch(Exception e){
			logger.error("error : ", e);
		} finally {
			if(fin!=null){
				try{
					fin.close();
					// The temp file is deleted only after the stream closes without error, whether
					// or not the read reached the end of the file.
					file.delete();
				}catch(IOException e1){
					logger.error("error : ", e1);
				}
			}
			
		}
	}
	
	private static void readotherData(File file,TongCacheFactory tcf){
		if(file==null){
			return ;
		}
		FileInputStream fin=null;
		try{
			fin=new FileInputStream(file);
			for(;;){
				try{
					ObjectInputStream ois = new ObjectInputStream(fin);
					Element e=(Element)ois.readObject();
					if(e!=null){
						tcf.putElement(e);
					}
				}catch(Exception e){
					if(e instanceof EOFException){
						// Unlike the system file, this file is deleted only when the read reaches
						// the end of the file.
						file.delete();
						break;
					}
					logger.error("error : ", e);
				}
			}
		}catch(Exception e){
			logger.error("error : ", e);
		} finally {
			if(fin!=null){
				try{
					fin.close();
				}catch(IOException e1){
					logger.error("error : ", e1);
				}
			}
			
		}
	}
}
