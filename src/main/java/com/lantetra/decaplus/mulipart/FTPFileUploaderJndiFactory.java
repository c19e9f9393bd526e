/*
 * JNDI object factory that turns a Reference's address entries into an FTPFileUploader, filling
 * one setting per recognised entry type, then setting its base URL and path before returning it.
 */
package com.lantetra.decaplus.mulipart;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class FTPFileUploaderJndiFactory implements ObjectFactory {
	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx,
            Hashtable<?, ?> environment) throws Exception {
		FTPFileUploader ftpFileUploader = null;

		String hostName = null;
		// Stays 0 when no port entry exists, just as absent settings stay null.
		int port = 0;
		String id = null;
		String password = null;
		String basicUrl = null;
		String basicPath = null;

		// read the uploader settings from the ref addresses
		Reference ref = (Reference) obj;
		Enumeration addrs = ref.getAll();

		while (addrs.hasMoreElements()) {
			RefAddr addr = (RefAddr) addrs.nextElement();
			String type = addr.getType();
			// The content is cast to String, so each address must hold a string; a non-numeric
			// port value fails at Integer.parseInt.
			String value = (String) addr.getContent();

			// Unrecognised types are ignored, and a repeated type keeps its last value.
			if (type.equals("hostName"))
				hostName = value;
			else if (type.equals("port"))
				port = Integer.parseInt(value);
			else if (type.equals("id"))
				id = value;
			else if (type.equals("password"))
				password = value;
			else if (type.equals("basicUrl"))
				basicUrl = value;
			else if (type.equals("basicPath"))
				basicPath = value;
		}

		ftpFileUploader = new FTPFileUploader(hostName, port, id, password);
		ftpFileUploader.setBasicUrl(basicUrl);
		ftpFileUploader.setBasicPath(basicPath);

		return ftpFileUploader;
	}
}
