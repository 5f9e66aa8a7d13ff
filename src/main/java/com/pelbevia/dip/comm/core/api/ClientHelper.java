/*
 * Client-side sender that addresses a server from a ServerConf. When the caller and destination
 * ServerMeta are equal it calls the local server processor directly; otherwise it sends over a
 * physical channel. ClientAssist creates the queues, looks up the channels and does the remote
 * send. The constructor builds the channel cache and the invokeContext map and hands both to
 * ClientAssist, so the two objects share one pending-call registry. Remote request/response calls
 * register a latch under a random DXPID, send, and wait up to the timeout, while one-way sends
 * return as soon as the send is done.
 */
package com.pelbevia.dip.comm.core.api;

import com.pelbevia.dip.comm.commons.DXPException;
import com.pelbevia.dip.comm.commons.MessageType;
import com.pelbevia.dip.comm.commons.config.ServerMeta;
import com.pelbevia.dip.comm.communication.CommConstants;
import com.pelbevia.dip.comm.communication.MessageContext;
import com.pelbevia.dip.comm.core.ClientAssist;
import com.pelbevia.dip.comm.core.MessageInvokeContext;
import com.pelbevia.dip.comm.core.data.ErrorCode;
import com.pelbevia.dip.comm.core.physical.PhysicalChannel;
import com.pelbevia.dip.comm.core.physical.PhysicalChannelContext;
import com.pelbevia.dip.util.JsonHelper;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ClientHelper {

    final Logger logger = Logger.getLogger(ClientHelper.class);
    /**
     * The caller identity: it becomes the caller ServerMeta of every message and is compared with
     * the destination to choose between the local and the remote path.
     */
    private ServerConf callerserverconf;
    private BlockingQueue<Runnable> requestQueue = null;//请求队列
    private BlockingQueue<Runnable> responseQueue = null;//应答队列
    
    private final int DEFAULTQUEUESIZE = 10000;
    private String queueid = null;
    /**
     * Created in the constructor and shared with ClientAssist; that object keeps the reference it
     * was given at construction.
     */
    private ConcurrentHashMap<String, MessageInvokeContext> invokeContext = null;
    private static final int DEFAULTINVOKECONTEXTSIZE = 1000;
    private static final int PHYSICALCHANNELCONTEXTSIZE = 1000;
    private PhysicalChannelContext pccache = null;
    
    private ClientAssist queueHandler = null;
    /**
     * Must be set before any call whose destination equals the caller, because the local path
     * dereferences it.
     */
    private ServerUtil serverutil = null;
    
    /**
	 * @return the serverutil
	 */
	public ServerUtil getServerutil() {
		return serverutil;
	}

	/**
	 * @param serverutil the serverutil to set
	 */
	public void setServerutil(ServerUtil serverutil) {
		this.serverutil = serverutil;
	}

	/**
	 * The order matters: the cache and the invoke map must exist before ClientAssist is built,
	 * since it receives both references.
	 */
	public ClientHelper(ServerConf serverconf) {
    	pccache = new PhysicalChannelContext(PHYSICALCHANNELCONTEXTSIZE);
    	try {
			createInvokeContext();
		} catch (DXPException e) {
			logger.error("createInvokeContext error! ["+e.toString()+"]");
		}
    	queueHandler = new ClientAssist(pccache,invokeContext);
    	this.callerserverconf = serverconf;
	}
	/**
     * 异步调用,服务器侧异步回调
     * @return：boolean 本地调用有结果时为true, 远程发送成功后为true, 失败为false
     */
    public boolean asyncSendMessage(ServerConf serverconf,MessageContext content, int timeout) {
    	try {
    		// ServerConf fields are joined with "/" in the order name, ip, port, username,
    		// password to form the ServerMeta string.
    		ServerMeta serverMeta = new ServerMeta(serverconf.getServername() + 
					"/" + serverconf.getIp() +
					"/" + serverconf.getPort() +
					"/" + serverconf.getUsername() +
					"/" + serverconf.getPassword());
			if (serverMeta != null) {
			    String queueid = serverMeta.getServerName();
			    // The request queue is created through ClientAssist under the destination server
			    // name; a null result ends the call with false before anything is sent.
			    BlockingQueue<Runnable> requestQueue = queueHandler.createRequestQueue(queueid);
			    if(requestQueue==null)
			    	return false;
			}
			if (content != null) {
				content.setReceiverName("receiver");
				content.setSenderName("sender");
				content.setDXPID(UUID.randomUUID().toString());
				content.setReceiverServerMeta(serverMeta);
				content.setType(MessageType.Request);
				content.addHeader("DXP_Mode", "one_way");
			}
			ServerMeta callerserverMeta = new ServerMeta(callerserverconf.getServername() + 
					"/" + callerserverconf.getIp() +
					"/" + callerserverconf.getPort() +
					"/" + callerserverconf.getUsername() +
					"/" + callerserverconf.getPassword());
			if (content != null)
				content.setCallerServerMeta(callerserverMeta);
			
			// When caller and destination match, the message is processed synchronously in this
			// JVM and the result is true only if the processor returned a message; otherwise it
			// goes to the remote one-way send.
			if(callerserverMeta.equal(serverMeta)) {
				//同一jvm里走本地调用
				//调用本地服务
				MessageContext rtn = serverutil.getServerRequestProcess().processMC(content);
				if(rtn!=null)
					return true;
				else 
					return false;
			}else {
				//跨jvm走远程调用
				return _asyncCall(content, timeout);
			}
		} catch (DXPException e) {
			// A failure in the remote send is printed and reported as false.
			e.printStackTrace();
			return false;
		}
    }

    private boolean _asyncCall(MessageContext mc, int timeout)
            throws DXPException
    {
    	// Returns true after a successful send, whereas AsyncCommunicationHandler._asyncCall
    	// returns false in that case.
    	if(mc.getHeader("DXP_Mode").equals("one_way")){
    		sendAsyncRemoteMessage(mc);
    	} else {
    		throw new DXPException(ErrorCode.ERR_REQUESTTYPE,
                    "not one way call!");
    	}
    	return true;
    }
    
    /**
     * Uses sendBuffer, the same call as the synchronous path. No invoke context is registered, so
     * no reply is awaited.
     */
    private void sendAsyncRemoteMessage(MessageContext mc) throws DXPException
    {
        if(mc.getReceiverServerMeta() == null){
            throw new DXPException(ErrorCode.ERR_NULL,
                    "sendName is null.");
        }
        PhysicalChannel pc = queueHandler.getPhysicalChannel(mc.getReceiverServerMeta());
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
    
    
    /**
     * REQ/ANS模式
     * 框架内同步调用, user侧同步调用
     * @return 应答内容, 无应答时为null
     */
    public String sendMessage(ServerConf serverconf,Map<String,String> map,String destnodeid, int timeout) throws DXPException 
    {
    	// The map is sent as a JSON body with headers TYPE set to ACTION_QRY and DEST_NODEID set
    	// to the target node. The decoded reply is returned, or null when no message came back.
    	String body = "";
    	String ret = null;
    	try {
	    	MessageContext	content = new MessageContext();
	    	content.addHeader(CommConstants.TYPE, CommConstants.ACTION_QRY);
	    	content.addHeader(CommConstants.DEST_NODEID, destnodeid);//消息发送给哪一个服务器
			body = JsonHelper.toJson(map);
			content.setBody(ByteBuffer.wrap(body.getBytes("UTF-8")));
			MessageContext rtn = syncSendMessage(serverconf, content, timeout);
			if(rtn!=null) {
				ret = new String(rtn.getBody().array(),"UTF-8");
			}
			return ret;
		} catch (UnsupportedEncodingException e) {
			logger.error("error:",e);
			// An encoding failure returns the exception text as the result string instead of
			// throwing.
			return e.toString();
		}
    }
    
    public MessageContext syncSendMessage(ServerConf serverconf,MessageContext content, int timeout) 
    		throws DXPException {
    	try {
    		ServerMeta serverMeta = new ServerMeta(serverconf.getServername() + 
					"/" + serverconf.getIp() +
					"/" + serverconf.getPort() +
					"/" + serverconf.getUsername() +
					"/" + serverconf.getPassword());
			if (serverMeta != null) {
			    String queueid = serverMeta.getServerName();
			    BlockingQueue<Runnable> requestQueue = queueHandler.createRequestQueue(queueid);
			    if(requestQueue==null)
			    	return null;
			}
			if (content != null) {
				content.setReceiverName("receiver");
				content.setSenderName("sender");
				content.setDXPID(UUID.randomUUID().toString());
				content.setReceiverServerMeta(serverMeta);
				content.setType(MessageType.Request);
				// The async_request mode marks this as a request/response message, as opposed to
				// the one_way mode of asyncSendMessage.
				content.addHeader("DXP_Mode", "async_request");
			}
			ServerMeta callerserverMeta = new ServerMeta(callerserverconf.getServername() + 
					"/" + callerserverconf.getIp() +
					"/" + callerserverconf.getPort() +
					"/" + callerserverconf.getUsername() +
					"/" + callerserverconf.getPassword());
			if (content != null)
				content.setCallerServerMeta(callerserverMeta);
			
			MessageContext rtnContext = null;
			// The local path skips the invoke context and ignores the timeout; the processor's
			// return value is the reply.
			if(callerserverMeta.equal(serverMeta)) {
				//同一jvm里走本地调用
				//调用本地服务
				rtnContext = serverutil.getServerRequestProcess().processMC(content);
			}else {
				//跨jvm走远程调用
				rtnContext = _syncCall(content, timeout);
			}
			
			return rtnContext;
		} catch (DXPException e) {
			e.printStackTrace();
			// Printed and then rethrown, so the caller still sees the failure, including a
			// TIME_OUT from _syncCall.
			throw e;
		}
    }
    
    
    private MessageContext _syncCall(MessageContext mc, int timeout)
            throws DXPException
    {
    	createInvokeContext();
    	// Registered before the send so that a fast response already finds its entry in the shared
    	// map.
    	MessageInvokeContext mic = addInvokeContext(mc.getDXPID(),timeout);
        if(mic==null){
            throw new DXPException(ErrorCode.ERR_NULLINVOKECONTEXT, "InvokeContext null!");
        }
        
        mic.setSync(new CountDownLatch(1));
        sendRequestMessage(mc);
        try {
            // True only if the latch was released within timeout milliseconds; a missing response
            // after release is reported as ILLEGALRESPONSE.
            if(mic.getSync().await(timeout, TimeUnit.MILLISECONDS)){
                if(mic.getResponseMessageContext()!=null){
                    MessageContext response = mic.getResponseMessageContext();;
                    mic.setResponseMessageContext(response);
                    logger.debug("success id["+mc.getDXPID()+"]");
                    return response;
                }
                else{
                	logger.error("Illegal response,id===="+mc.getDXPID());
                    throw new DXPException(ErrorCode.ILLEGALRESPONSE,
                            "Illegal response id["+mc.getDXPID()+"]");
                }
            }
            else{
                //超时后将存储的invokecontext删除
            	invokeContext.remove(mc.getDXPID());
            	// Unlike AsyncCommunicationHandler, a timeout here throws TIME_OUT carrying the ID
            	// instead of returning null.
            	logger.error("Timeout "+mic.getTimeOut()+"  id["+mc.getDXPID()+"]");
                throw new DXPException(ErrorCode.TIME_OUT,
                        "Timeout["+mic.getTimeOut()+"] id["+mc.getDXPID()+"]");
            }
        } catch (InterruptedException e) {
            // The entry is dropped so that a later response for this ID finds no waiter.
            invokeContext.remove(mc.getDXPID());
            Thread.currentThread().interrupt();
        }
        // Reached only on interruption. The interrupt flag is restored.
        return null;
    }

    /**
     * Same sequence as _syncCall, but the response is cleared from the context after it is taken,
     * and a timeout or interruption yields null instead of an exception.
     */
    private MessageContext _syncReply(MessageContext mc, int timeout)
            throws DXPException
    {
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
    
    private void sendRequestMessage(MessageContext mc) throws DXPException
    {
    	// The synchronous send is delegated to ClientAssist, which uses the shared channel cache.
    	queueHandler.sendRemoteMessage(mc);
    }
    
    /**
     * The constructor already calls this, so later calls from _syncCall return at once unless that
     * first creation failed.
     */
    private synchronized void createInvokeContext() throws DXPException
    {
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
    
    private MessageInvokeContext addInvokeContext(String mid,long timeout)
            throws DXPException
    {
    	if(invokeContext==null){
        	logger.error("invokeContext is null");
            throw new DXPException(ErrorCode.ERR_NULLINVOKECONTEXT, "invokeContext is null");
        }
        logger.debug("message: addNewInvokeContext: MID=" + mid + " timeout="+timeout);
        // Caps pending calls at 10000; timed-out and interrupted calls free their slot by removing
        // their entry.
        if(invokeContext.size() >= 10000)
        {
        	logger.error("invoke context full!");
            throw new DXPException(ErrorCode.ERR_FULLINVOKECONTEXT,
                    "invoke context full!");
        }
        MessageInvokeContext mic = new MessageInvokeContext();
        mic.setTimeOut(timeout);
        invokeContext.put(mid, mic);

        return mic;

    }

	/**
	 * @return the callerserverconf
	 */
	public ServerConf getCallerServerconf() {
		return callerserverconf;
	}
	
	/**
	 * Exposes the ClientAssist that shares this helper's channel cache and invoke map.
	 */
	public ClientAssist getClientAssist() {
		return queueHandler;
	}

}
