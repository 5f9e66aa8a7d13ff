/*
 * Protocol handler that hands a file message for one destination node to FTP or TLQ.
 */
package com.pelbevia.dip.protocol;

import com.pelbevia.dip.beans.TDipPropDestnode;
import com.pelbevia.ftp.FileMsg;

public interface TongFileProtocolHanlder extends TongProtocolHandler {
	public void sendFile(FileMsg fm,TDipPropDestnode dest,String fileName);
}
