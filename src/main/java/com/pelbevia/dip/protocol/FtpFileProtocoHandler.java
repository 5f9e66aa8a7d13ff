/*
 * Implements the file protocol by handing each FileMsg to the FTP client cache; the destination
 * and file name arguments are ignored.
 */
package com.pelbevia.dip.protocol;

import com.pelbevia.dip.beans.TDipPropDestnode;
import com.pelbevia.ftp.FileMsg;
import com.pelbevia.ftp.client.FtpClientUtils;

public class FtpFileProtocoHandler implements TongFileProtocolHanlder {

	@Override
	public String getProtocolType() {
		return "fileprotocol";
	}

	@Override
	public void sendFile(FileMsg fm, TDipPropDestnode dest,String fileName) {
		FtpClientUtils.cacheFileMsg(fm);
	}

}
