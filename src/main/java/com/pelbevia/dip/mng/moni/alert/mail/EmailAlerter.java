/*
 * Sends monitoring alerts as plain-text email. initialize builds and validates one mail settings
 * bean, and each alert call then overwrites that bean's subject and content and sends it.
 * Concurrent alert calls therefore share the same bean.
 */
package com.pelbevia.dip.mng.moni.alert.mail;

import com.pelbevia.dip.beans.LogicNode;
import com.pelbevia.dip.beans.MoniObjectConf;
import com.pelbevia.dip.beans.MoniObjectState;
import com.pelbevia.dip.mng.conf.ConfigKeys;
import com.pelbevia.dip.mng.db.cache.DBCache;
import com.pelbevia.dip.mng.moni.alert.AbstractAlerter;
import com.pelbevia.dip.mng.moni.alert.AlertException;
import com.pelbevia.dip.mng.server.MngAgent;

import javax.mail.MessagingException;

public class EmailAlerter extends AbstractAlerter<MailSenderInfo>
{
	/**
	 * Passed to getEnventMsg along with the mail-pattern key. Its placeholders 0 to 4 receive the
	 * object id, the alert type, the formatted alert time, the node name with its id, and the
	 * alert content.
	 */
	private static final String PATTERN = "[{0}]-[{1}]-[{2}]-[节点={3}]\r\n[内容]：\r\n{4}";
	@Override
	public void initialize(String alerterConf) throws AlertException
	{
		// The bean is created before super.initialize is called with the configuration string, and
		// valid() checks it only after that call.
		this.confBean = new MailSenderInfo();
		super.initialize(alerterConf);
		
		this.confBean.valid();
	}

	@Override
	public void alert(MoniObjectConf moniConf, MoniObjectState moniObjectState) throws AlertException
	{
		// The subject follows the alert type, e.g. "Fault of DXP".
		this.confBean.setSubject(moniObjectState.getAlert_type()+" of DXP");
		LogicNode logicNode = DBCache.getInstance().getLogicNode(moniObjectState.getLogic_node_id());
		// A node id missing from the cache still gives a usable body, because the raw id is
		// appended in parentheses in either case.
		String nodeName = "Unknown";
		if(logicNode != null) 
		{
			nodeName = logicNode.getName();
		}
		
		String content = MngAgent.getSysConfiger().getEnventMsg(
				ConfigKeys.sys_alerter_mail_pattern.getKey(), 
				PATTERN, 
				moniObjectState.getObject_id(), 
				moniObjectState.getAlert_type(),
				getFormatTime(moniObjectState.getAlert_time()),
				nodeName+"("+moniObjectState.getLogic_node_id()+")",
				moniObjectState.getAlert_content());
		
		this.confBean.setContent(content);
		
		if(moniObjectState.getAlert_type().equals("Alert"))
		{
		}
		else if(moniObjectState.getAlert_type().equals("Fault"))
		{
		}

		try
		{
			SimpleMailSender.sendTextMail(this.confBean);
		}
		catch (MessagingException e)
		{
			// Mail failures are wrapped, since AlertException is the only checked exception the
			// interface allows.
			throw new AlertException(e);
		}
	}
}
