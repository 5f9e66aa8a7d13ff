/*
 * Static entry point for the runtime. startDXPContext opens CorePool and loads the Spring XML
 * context once. stopDXPContext closes both. getBean and getSpringContext depend on a prior start.
 * submit runs a Callable on the jmx pool and blocks for its result, while execute hands a Runnable
 * to the other pool. The remaining getters read settings from MngAgent's system configurer on
 * every call and fall back to defaults.
 */
package com.pelbevia.context;

import com.pelbevia.dip.mng.server.MngAgent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class DxpContext {
    private static ApplicationContext springContext;
    public final static String HEARQUEUE = "L_BACK2";

    /**
     * init Dxp consump<br>
     * 1.create corepool<br>
     * 2.load spring config file<br>
     * 
     * @throws Exception
     */
    public static void startDXPContext() throws Exception {
        try {
            // On Windows the config path is the working directory followed by
            // "/conf/applicationContext.xml". Elsewhere it is just "/conf/applicationContext.xml".
            String path = "";
            String sysName = System.getProperty("os.name");
            sysName = sysName.toLowerCase();
            if (sysName.indexOf("window") != -1) {
                path = System.getProperty("user.dir");
            }

            CorePool.open();

            // The Spring context is loaded only once, and later calls reuse it.
            if (springContext == null) {
                springContext = new FileSystemXmlApplicationContext(
                        new String[] { path + "/conf/applicationContext.xml" });

            }

        } catch (Exception e) {
            // Any failure from the pool or the Spring load is rethrown wrapped with a fixed
            // message.
            throw new Exception("初始化spring失败！失败原因：", e);
        }
    }

    /**
     * stop dxp instance
     */
    public static void stopDXPContext() {
        // open builds a pool set if none exists, then closes it.
        CorePool.open().close();

        // If start was never called, springContext is null and this line throws
        // NullPointerException.
        FileSystemXmlApplicationContext fa = (FileSystemXmlApplicationContext) springContext;
        fa.close();
    }

    /**
     * take bean from spring config
     */
    public static Object getBean(String beanId) {
        return springContext.getBean(beanId);
    }

    /**
     * take spring config
     */
    public static ApplicationContext getSpringContext() {
        return springContext;
    }

    public static <E> E submit(Callable<E> cal) throws InterruptedException, ExecutionException, TimeoutException {

        Future<E> ret = CorePool.open().getJmxPool().submit(cal);
        // The caller blocks for up to the configured number of milliseconds. On expiry a
        // TimeoutException is thrown and the task is not cancelled here.
        return ret.get(getJmxRequestTimeout(), TimeUnit.MILLISECONDS);

    }

    public static void execute(Runnable task) {
        CorePool.open().getOtherPool().execute(task);
    }

    /**
     * get dynamic configure - jmx request default timeout
     */
    public static Long getJmxRequestTimeout() {
        // A non-numeric value makes parseLong throw NumberFormatException. An empty or missing
        // value keeps the 60000 ms default.
        String v = (String) MngAgent.getSysConfiger().getProperty("jmx.request.timeout");
        Long defaultTime = 60000L;
        if (StringUtils.isNotEmpty(v)) {
            defaultTime = Long.parseLong(v);
        }
        return defaultTime;
    }

    /**
     * take dynamic configure - dxp system using codec
     */
    public static String getSystemCodec() {
        String codec = (String) MngAgent.getSysConfiger().getProperty("tongdxp.codec");
        if (StringUtils.isEmpty(codec)) {
            codec = "utf-8";
        }
        return codec;
    }

    /**
     * take dynamic configure - dxp system using foreing key timeout
     */
    public static long getForeingKeyTimeOut() {
        String v = (String) MngAgent.getSysConfiger().getProperty("tongdxp.foreing.key.timeout");
        // With no value configured, the timeout is 30000 ms.
        Long defaultTime = 30000L;
        if (StringUtils.isNotEmpty(v)) {
            defaultTime = Long.parseLong(v);
        }
        return defaultTime;
    }

    public static boolean isTlqhearModel() {
        // The flag is false when "tlq.hear.model" is not configured.
        return MngAgent.getSysConfiger().getBoolean("tlq.hear.model", false);
    }
}
