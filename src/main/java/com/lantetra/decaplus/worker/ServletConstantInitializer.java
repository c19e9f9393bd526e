/*
 * Copies each config key starting with "system." into the servlet context under an upper-cased
 * name with dots turned into underscores, and publishes the message resolver so JSTL pages can
 * reach it.
 */
package com.lantetra.decaplus.worker;

import com.lantetra.decaplus.conf.Config;
import com.lantetra.decaplus.message.Message;

import java.util.List;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.annotation.Autowired;

public class ServletConstantInitializer {
	@Autowired
	public ServletConstantInitializer(Config config, ServletContext servletContext, Message messageResolver) {
		List<String> keyList = config.getKeyList();
		for (String key: keyList) {
			if (key.startsWith("system.")) {
				// For example, "system.session.userSessionAttrName" becomes
				// "SYSTEM_SESSION_USERSESSIONATTRNAME".
				servletContext.setAttribute(key.toUpperCase().replace('.', '_'), config.getString(key));
			}
		}
		//message 정보를 servletContext에 담는다. message를 담고 있는 객체를 jstl tag로 참조 할 수 있다.
		servletContext.setAttribute("messageResolver", messageResolver);
	}
}
