/*
 * Holds one static Properties object shared by all callers. It is filled at class load from
 * ./conf/sysdbpool.properties on the file system. readValue answers from this cache and, for a key
 * that is absent, empty or the literal "null", first loads a classpath resource into the same
 * object, so keys from that resource overwrite any cached keys of the same name. updateProperties
 * rewrites one key in a classpath-resource file and mirrors the new value into the cache.
 */
package com.pelbevia.sysdatasync.tools;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesTool {
    /**
     * 日志
     */
    private static Logger log = LoggerFactory.getLogger(PropertiesTool.class);

    private static Properties pro = new Properties();

    static {
        FileInputStream fi = null;
        try {
            fi = new FileInputStream("./conf/sysdbpool.properties");
            pro.load(fi);
        } catch (Exception e) {
            log.error("error:", e);
        } finally {
            if (fi != null) {
                try {
                    fi.close();
                } catch (Exception e) {
                    log.error("error:", e);
                }
            }
        }


    }

    public static String read(String key) {
        return pro.getProperty(key).trim();
    }

    public static String readValue(String filePath, String key) {
        try {
            String value = "";
            if (pro.getProperty(key) == null || pro.getProperty(key).equals("null") || pro.getProperty(key).equals("")) {
                // getResourceAsStream resolves a name without a leading slash relative to this
                // class's package. A missing resource gives null, which makes load throw, and the
                // method then logs the error and returns null.
                InputStream in = PropertiesTool.class.getResourceAsStream(filePath);
                try {
                    pro.load(in);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }
            // The result can still be null when neither source defines the key.
            value = pro.getProperty(key);
            return value;
        } catch (Exception e) {
            log.error("error:", e);
        }
        return null;
    }

    public static void updateProperties(String filepath, String keyname, String keyvalue) {
        try {
            // filepath names a classpath resource, e.g. "/config.properties". Its URL form encodes
            // spaces as %20. Only the file's own keys and the new value are written back.
            String projectPath = PropertiesTool.class.getResource(filepath).getFile();
            projectPath = projectPath.replace("%20", " ");
            log.info("文件路径" + projectPath);
            Properties file = new Properties();
            try (FileInputStream fis = new FileInputStream(projectPath)) {
                file.load(fis);
            }
            try (FileOutputStream fos = new FileOutputStream(projectPath)) {
                file.setProperty(keyname, keyvalue);
                // The shared cache is updated together with the file, so readValue returns the new
                // value without reloading.
                pro.setProperty(keyname, keyvalue);
                // store writes a header comment built from the key name, then a timestamp comment,
                // then every property.
                file.store(fos, "Update '" + keyname + "' value");
            }
            log.info("修改后" + keyname + "对应的值为" + readValue("/config.properties", "alert.date"));

        } catch (Exception e) {
            log.error("属性文件更新错误", e);
        }

    }
}
