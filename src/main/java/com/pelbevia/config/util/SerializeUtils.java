/*
 * Writes an object to a file with Java serialization and reads one back. During reading, each
 * class named in the stream is checked against a package allowlist before it is loaded. A rejected
 * class raises InvalidClassException to the caller.
 */
package com.pelbevia.config.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerializeUtils {
	private static Logger logger=LoggerFactory.getLogger(SerializeUtils.class);

	/**
	 * Matched with startsWith against binary class names. The trailing dot stops "java.lang" from
	 * also matching packages such as "java.langx".
	 */
	private static final String[] ALLOWED_PACKAGES = { "java.lang.", "java.util.", "java.sql.", "java.math.", "com.pelbevia." };

	private static boolean isAllowedClass(String name) {
		String n = name;
		boolean array = false;
		// Strips array dimensions, for example "[[Ljava.lang.String;" -> "Ljava.lang.String;" ->
		// "java.lang.String" once the L and ; are removed below.
		while (n.startsWith("[")) {
			n = n.substring(1);
			array = true;
		}
		if (array) {
			// A single leftover character is a primitive element type, as in "[I", so primitive
			// arrays are always allowed.
			if (n.length() == 1) {
				return true;
			}
			if (n.startsWith("L") && n.endsWith(";")) {
				n = n.substring(1, n.length() - 1);
			}
		}
		for (String prefix : ALLOWED_PACKAGES) {
			if (n.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * JAVA序列化
	 * @param object
	 * @param filePath
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws ClassNotFoundException
	 */
	public static void serializePerson(Object object,String filePath) throws IOException, FileNotFoundException, ClassNotFoundException{
		ObjectOutputStream oo = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(filePath));
			oo = new ObjectOutputStream(fos);
			oo.writeObject(object);
			oo.close();
		} finally{
			// Closing the ObjectOutputStream also closes the file stream. fos is closed directly
			// only when oo was never built.
			try {
				if(oo != null) 
					oo.close();
				else if(fos != null)
					fos.close();
	            
	        } catch (IOException e) {
	        	logger.error("serializePerson error is :"+e.getMessage());
	        }
		}
    }  
    
	/**
	 * JAVA反序列化
	 * @param filePath
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws ClassNotFoundException
	 */
	public static Object DeserializePerson(String filePath) throws IOException, FileNotFoundException, ClassNotFoundException{
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(filePath));
			// resolveClass is called for each class descriptor read from the stream, so nested
			// field types are checked as well as the top-level class.
			ois = new ObjectInputStream(fis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!isAllowedClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "class not allowed for deserialization");
					}
					return super.resolveClass(desc);
				}
			};
		    Object obj = ois.readObject();
		    return obj;
		} finally{
			try {
				if(ois != null) ois.close();
				else if(fis != null) fis.close();
			} catch (IOException e) {
				logger.error("DeserializePerson error is :"+e.getMessage());
				e.printStackTrace();
			}
		}
		
	}  
}
