/*
 * Sends string payloads to a remote server over cached physical channels, either as one-way sends
 * or as request/response calls that block until a matching reply arrives. A request/response call
 * builds a MessageContext with a random UUID as its DXPID and registers a MessageInvokeContext
 * under that ID holding a one-count latch. It then sends the message and waits. messageEvent
 * handles incoming messages: for a Response it removes the entry with the same DXPID, stores the
 * reply and releases the latch, which wakes the waiting caller. The invokeContext map is created
 * lazily and shared by all calls on an instance, queueid is overwritten by every call, and the
 * static pccache is replaced each time the constructor runs.
 */
package com.pelbevia.dip.comm.core.api;

import com.pelbevia.dip.comm.commons.DXPException;
import com.pelbevia.dip.comm.commons.MessageType;
import com.pelbevia.dip.comm.commons.config.ServerMeta;
import com.pelbevia.dip.comm.commons.queue.exception.DXPQueueException;
import com.pelbevia.dip.comm.communication.MessageContext;
import com.pelbevia.dip.comm.core.MessageInvokeContext;
import com.pelbevia.dip.comm.core.data.ErrorCode;
import com.pelbevia.dip.comm.core.physical.PhysicalChannel;
import com.pelbevia.dip.comm.core.physical.PhysicalChannelContext;
import com.pelbevia.dip.comm.core.queue.util.DXPQueueManager;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 内部框架核心功能实现类
 */
public class AsyncCommunicationHandler {
    final Logger logger = Logger.getLogger(AsyncCommunicationHandler.class);
    /**
     * Each createRequestQueue call replaces this with the queue the manager returns, so only the
     * queue of the latest call is held.
     */
    private BlockingQueue<Runnable> requestQueue = null;//请求
    private BlockingQueue<Runnable> responseQueue = null;//应答


    private final  int DEFAULTQUEUESIZE = 10000;
    /**
     * Set to the destination server name by syncCall and asyncCall; the delete methods append
     * "Request" or "Response" to it, so they act on the queue of the most recent call.
     */
    private String queueid = null;
    /**
     * Maps DXPID to its pending call. It is null until createInvokeContext runs. An entry leaves
     * the map when messageEvent takes its response or when the waiter times out.
     */
    private ConcurrentHashMap<String, MessageInvokeContext> invokeContext = null;

    /**
     * Only the initial capacity of the map; the actual limit of 10000 pending entries is enforced
     * in addInvokeContext.
     */
    private static final int DEFAULTINVOKECONTEXTSIZE = 1000;
    private static final int PHYSICALCHANNELCONTEXTSIZE = 1000;
    
    /**
     * Static and reassigned by every constructor call, so all instances look up channels in the
     * cache made by the most recently constructed one.
     */
    public static PhysicalChannelContext pccache = null;
    
    private static AsyncCommunicationHandler serverProcessAPI = null;
    /**
     * Synchronized so that concurrent first calls create a single shared instance; the constructor
     * stays public, so other instances can still be made and each one replaces pccache.
     */
    public static synchronized AsyncCommunicationHandler getInstance(){
    	if(serverProcessAPI==null)
    		serverProcessAPI = new AsyncCommunicationHandler();
    	return serverProcessAPI;
    }
    
    public AsyncCommunicationHandler() {
		pccache = new PhysicalChannelContext(PHYSICALCHANNELCONTEXTSIZE);
	}


	/**
	 * Destroys the queue named queueid plus "Request", for example "ordersRequest" for queueid
	 * "orders"; a missing manager or a DXPQueueException is only logged, never thrown.
	 */
	private void deleteRequestQueue()
    {
    	DXPQueueManager dxpqueuemanager = DXPQueueManager.getInstance();
    	try
        {
            if(dxpqueuemanager!=null){
            	dxpqueuemanager.destroyQueue(queueid+"Request");
	        }
        	else{
	            logger.error("deleteRequestQueue dxpqueuemanager error!");
	        }
    	}
        catch (DXPQueueException e)
        {
        	logger.error("deleteRequestQueue destroyQueue error! "+queueid);
        }

    }

    /**
     * Counterpart of deleteRequestQueue for the queue named queueid plus "Response", with the same
     * log-only failure handling.
     */
    private void deleteResponseQueue()
    {
    	DXPQueueManager dxpqueuemanager = DXPQueueManager.getInstance();
    	try
        {
            if(dxpqueuemanager!=null){
            	dxpqueuemanager.destroyQueue(queueid+"Response");
	        }
        	else{
	            logger.error("deleteResponseQueue dxpqueuemanager error!");
	        }
    	}
        catch (DXPQueueException e)
        {
        	logger.error("deleteResponseQueue destroyQueue error! "+queueid);
        }
    }

    /**
     * 私有同步调用方法, user侧同步调用
     * @return 应答内容, 无应答时为null
     */
    private String syncCall(String content,String srcServerInfo,String destServerInfo,int timeout) 
    		throws DXPException 
    {
    	try {
			// The destination string is parsed into a ServerMeta whose server name becomes
			// queueid; the status returned by createRequestQueue is not checked.
			ServerMeta serverMeta = new ServerMeta(destServerInfo);
			if(serverMeta!=null) {
			    queueid = serverMeta.getServerName();
			    createRequestQueue(queueid);
			}
			MessageContext mc = new MessageContext();
			if(mc!=null) {
				mc.setReceiverName("receiver");
		        mc.setSenderName("sender");
		        // The random DXPID is the key that messageEvent uses to match the incoming
		        // response to this call.
		        mc.setDXPID(UUID.randomUUID().toString());
		        mc.setReceiverServerMeta(serverMeta);
		    	mc.setType(MessageType.Request);
		    	// The payload is encoded as UTF-8, and the reply is decoded as UTF-8 below, so
		    	// both sides must use that charset.
		    	mc.setBody(ByteBuffer.wrap(content.getBytes("UTF-8")));
			}

	        serverMeta = new ServerMeta(srcServerInfo);
	        if(mc!=null)
	        	mc.setCallerServerMeta(serverMeta);
	    	// Blocks for up to timeout milliseconds and gives null on timeout or interruption.
	    	MessageContext rtnContext = _syncCall(mc,timeout);
	    	String temp = null;
	    	if(rtnContext!=null) {
	    		// The whole backing array of the body buffer is decoded, not only the bytes
	    		// between its position and limit.
	    		temp = new String(rtnContext.getBody().array(),"UTF-8");
	    	}
	    	return temp;
		} catch (UnsupportedEncodingException e) {
			// Both an encoding failure and a DXPException are printed here and end in the null at
			// the bottom, which is the same result as a timeout.
			e.printStackTrace();
		} catch (DXPException e) {
			e.printStackTrace();
		}
    	return null;
    }
    
    /**
     * 私有同步调用方法, 框架内调用
     * @return：MessageContext 返回应答, 超时时为null
     */
    private MessageContext _syncCall(MessageContext mc, int timeout)
            throws DXPException
    {
    	createInvokeContext();
    	// The entry is registered before the send so that a fast response already finds it;
    	// sending first could let messageEvent run before the put, and that response would be
    	// dropped.
    	MessageInvokeContext mic = addInvokeContext(mc.getDXPID(),timeout);
        if(mic==null){
            throw new DXPException(ErrorCode.ERR_NULLINVOKECONTEXT, "InvokeContext null!");
        }
        
        // A count of one: messageEvent counts it down once when the response arrives.
        mic.setSync(new CountDownLatch(1));
        sendRequestMessage(mc);
        try {
            // await returns true only if messageEvent released the latch in time, and messageEvent
            // has already removed the entry by then. On false, the entry is removed here so that a
            // late response finds nothing and the map does not fill toward its limit.
            if(mic.getSync().await(timeout, TimeUnit.MILLISECONDS)){
                if(mic.getResponseMessageContext()!=null){
                	MessageContext response = mic.getResponseMessageContext();;
                    mic.setResponseMessageContext(response);

                    return response;
                }
                else{
                	logger.error("Illegal response");
                    throw new DXPException(ErrorCode.ILLEGALRESPONSE,
                            "Illegal response");
                }
            }
            else{
                //超时后将存储的invokecontext删除
            	invokeContext.remove(mc.getDXPID());
            	logger.error("Timeout "+mic.getTimeOut());
            }

        } catch (InterruptedException e) {
        }
        // Reached after a timeout or when the wait is interrupted; in both cases the caller gets
        // null.
        return null;
    }

   
    /**
     * 私有同步调用方法, 框架内
     * @return：MessageContext
     */
    private MessageContext _syncReply(MessageContext mc, int timeout)
            throws DXPException
    {
        
    	// Same register, send and wait sequence as _syncCall, except that the stored response is
    	// cleared from the invoke context once it has been taken.
    	createInvokeContext();
    	MessageInvokeContext mic = addInvokeContext(mc.getDXPID(),timeout);
     
        mic.setSync(new CountDownLatch(1));
        sendRequestMessage(mc);
        try {
            if(mic.getSync().await(timeout, TimeUnit.MILLISECONDS)){
                if(mic.getResponseMessageContext()!=null){
                	MessageContext response = mic.getResponseMessageContext();;
                    mic.setResponseMessageContext(null);
                    return response;
                }
                else{
                	logger.error("Illegal response");
                	throw new DXPException(ErrorCode.ILLEGALRESPONSE,
                            "Illegal response");
                }
            }
            else{
                //超时后将存储的invokecontext删除
            	invokeContext.remove(mc.getDXPID());
            	logger.error("Timeout "+mic.getTimeOut());
            }
        } catch (InterruptedException e) {
        }
        return null;
    }
    
    	
    /**
     * 异步调用方法
     * @throws DXPException
     */
    public boolean asyncCall(String content,String srcServerInfo,String destServerInfo,int timeout) 
    		throws DXPException 
    {
    	// Returns false after a successful send, since _asyncCall always yields false; send
    	// failures are thrown as DXPException.
    	try {
			// Builds the message the same way as syncCall, but marks it one-way so no invoke
			// context is registered and no reply is awaited.
			ServerMeta serverMeta = new ServerMeta(destServerInfo);
			if(serverMeta!=null) {
			    queueid = serverMeta.getServerName();
			    createRequestQueue(queueid);
			}
			MessageContext mc = new MessageContext();
			if(mc!=null) {
				mc.setReceiverName("receiver");
		        mc.setSenderName("sender");
		        mc.setDXPID(UUID.randomUUID().toString());
		        mc.setReceiverServerMeta(serverMeta);
		    	mc.setType(MessageType.Request);
		    	mc.setBody(ByteBuffer.wrap(content.getBytes("UTF-8")));
		    	// _asyncCall checks this header and throws ERR_REQUESTTYPE for any other mode.
		    	mc.addHeader("DXP_Mode", "one_way");
			}

	        serverMeta = new ServerMeta(srcServerInfo);
	        if(mc!=null)
	        	mc.setCallerServerMeta(serverMeta);
	    	return _asyncCall(mc,timeout);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DXPException e) {
			// Unlike syncCall, a send failure is rethrown to the caller; only an encoding failure
			// is printed and turned into false.
			throw e;
		}
    	return false;
    }
    
    /**
     * 异步调用方法
     * @return 发送后始终为false
     */
    
    private boolean _asyncCall(MessageContext mc, int timeout)
            throws DXPException
    {
    	// Only one_way messages are sent here; any other DXP_Mode value is rejected.
    	if(mc.getHeader("DXP_Mode").equals("one_way")){
    		sendAsyncRemoteMessage(mc);
    	} else {
    		throw new DXPException(ErrorCode.ERR_REQUESTTYPE,
                    "not one way call!");
    	}
    	return false;
    }
    
    /**
     * Sends with sendAsyncBuffer instead of sendBuffer. A null receiver meta throws ERR_NULL; a
     * failed channel lookup or a disconnected channel throws ERROR_CONNECT.
     */
    private void sendAsyncRemoteMessage(MessageContext mc) throws DXPException
    {
        if(mc.getReceiverServerMeta() == null){
            throw new DXPException(ErrorCode.ERR_NULL,
                    "sendName is null.");
        }
        PhysicalChannel pc = getPhysicalChannel(mc.getReceiverServerMeta());
        if(pc!=null){
            if(pc.getConnectStatus()){
                pc.sendAsyncBuffer(mc);
            }
            else{
                logger.error("physical channel is not connected, cannot send message(src="+mc.getSenderName()+
                        " dest="+mc.getReceiverName()+" messageid="+mc.getDXPID());
                throw new DXPException(ErrorCode.ERROR_CONNECT,
                        "physical channel disconnect!");
            }
        }
        else{
            logger.error("Establish physical channel failed!");
            throw new DXPException(ErrorCode.ERROR_CONNECT,
                    "Establish physical channel failed!");
        }
    }
    
    /**
     * @param name 请求队列名
     */
    public int createRequestQueue(String name)
    {
    	DXPQueueManager dxpqueuemanager = DXPQueueManager.getInstance();
    	try
        {
    		if(dxpqueuemanager!=null){
    			requestQueue = dxpqueuemanager.createRunnableQueue(name+"Request", DEFAULTQUEUESIZE);
	        }
        	else{
        		logger.error("createRequestQueue get dxpqueuemanager error!");
        		return -1;
	        }
    	}
        catch (DXPQueueException e)
        {
        	logger.error("createRequestQueue error!  name==="+name);
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Same as createRequestQueue but for the name plus "Response", stored in responseQueue.
     */
    private int createResponseQueue(String name)
    {
    	DXPQueueManager dxpqueuemanager = DXPQueueManager.getInstance();
    	try
        {
    		if(dxpqueuemanager!=null){
    			responseQueue = dxpqueuemanager.createRunnableQueue(name+"Response", DEFAULTQUEUESIZE);
	        }
        	else{
        		logger.error("createResponseQueue get dxpqueuemanager error!");
        		return -1;
	        }
    	}
        catch (DXPQueueException e)
        {
        	logger.error("createResponseQueue error!  name==="+name);
            e.printStackTrace();
            return -1;
        }
        return 0;

    }
    
    /**
     * The synchronous path sends with sendBuffer through sendRemoteMessage.
     */
    private void sendRequestMessage(MessageContext mc) throws DXPException
    {
    	sendRemoteMessage(mc);
    }
    
    /**
     * Performs the same checks and the same ERR_NULL and ERROR_CONNECT failures as
     * sendAsyncRemoteMessage, but sends with sendBuffer.
     */
    public void sendRemoteMessage(MessageContext mc) throws DXPException 
    {
        if(mc.getReceiverServerMeta() == null){
            throw new DXPException(ErrorCode.ERR_NULL,
                        "sendName is null.");
        }
        PhysicalChannel pc = getPhysicalChannel(mc.getReceiverServerMeta());
        if(pc!=null){
            if(pc.getConnectStatus()){
                pc.sendBuffer(mc);
            }
            else{
                logger.error("physical channel is not connected, cannot send message(src="+mc.getSenderName()+
                        " dest="+mc.getReceiverName()+" messageid="+mc.getDXPID());
                throw new DXPException(ErrorCode.ERROR_CONNECT,
                            "physical channel disconnect!");
            }
        }
        else{
        	logger.error("Establish physical channel failed!");
            throw new DXPException(ErrorCode.ERROR_CONNECT,
                        "Establish physical channel failed!");
        }
    }

    //根据ServerMeta/ip/port 获取物理通道
    private PhysicalChannel getPhysicalChannel(ServerMeta sm) {
        // Any exception from the cache lookup is logged and mapped to null, which the send methods
        // report as ERROR_CONNECT.
        try {
            return pccache.getPhysicalChannel(sm);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return null;
        }
    }

    //生成调用序列
    private synchronized void createInvokeContext() throws DXPException
    {
    	// Synchronized with the null check so that concurrent first callers create the map only
    	// once and later calls return at once.
    	if(invokeContext!=null)
        {
            return;
        }
        else if(invokeContext == null)
        {
        	invokeContext = new ConcurrentHashMap<String, MessageInvokeContext>(DEFAULTINVOKECONTEXTSIZE);
        }
        else{
        	logger.error("Illegel invokeContext size!");
            throw new DXPException(ErrorCode.ERR_INVOKECONTEXTSIZE,
                "Illegel invokeContext size!set value["+DEFAULTINVOKECONTEXTSIZE+"]");
        }
    }
   
    //增加调用序列
    private MessageInvokeContext addInvokeContext(String mid,long timeout)
            throws DXPException
    {
    	// createInvokeContext must have run first, otherwise registration fails with
    	// ERR_NULLINVOKECONTEXT.
    	if(invokeContext==null){
        	logger.error("invokeContext is null");
            throw new DXPException(ErrorCode.ERR_NULLINVOKECONTEXT, "invokeContext is null");
        }
        logger.debug("message: addNewInvokeContext: MID=" + mid + " timeout="+timeout);
        // Caps pending calls at 10000, ten times the initial capacity of 1000; a timed-out call
        // frees its slot by removing its entry.
        if(invokeContext.size() >= 10000)
        {
        	logger.error("invoke context full!");
            throw new DXPException(ErrorCode.ERR_FULLINVOKECONTEXT,
                    "invoke context full!");
        }
        MessageInvokeContext mic = new MessageInvokeContext();
        mic.setTimeOut(timeout);
        // A put under an existing ID replaces the older entry, whose waiter would then only time
        // out.
        invokeContext.put(mid, mic);

        return mic;

    }

        
   
    /**
     * Entry point for incoming messages. A null message is ignored, as are Request messages and
     * any Response with no registered waiter, such as a late reply after a timeout. Other message
     * types are logged as illegal.
     */
    public void messageEvent(MessageContext mc) throws DXPException 
    {
        if(mc==null){
            logger.debug("message: messageEvent method, mc is null!");
            return;
        }
        if (mc.getType() == MessageType.Request) {
        } else if (mc.getType() == MessageType.Response) {//同步调用,处理的是响应事件.
            MessageInvokeContext mic = null;
            if(invokeContext!=null)
                mic = invokeContext.remove(mc.getDXPID());
            if(mic==null||mic.getSync()==null){
            } else {
                // The response is stored before countDown, so the waiter sees it as soon as await
                // returns.
                mic.setResponseMessageContext(mc);
                mic.getSync().countDown();
            }
        } else {
        	logger.error(" Illegal message type.");
        }
    }

}
