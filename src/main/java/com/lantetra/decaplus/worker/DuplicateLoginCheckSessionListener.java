package com.lantetra.decaplus.worker;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class DuplicateLoginCheckSessionListener implements HttpSessionListener, HttpSessionAttributeListener{
	private String userSessionAttrName = null;	// 사용자 아이디등이 들어 있는 session에서의 key명
	private boolean dupLoginCheck = false;
	private boolean doInit = false;
	/**
	 * 세션객체의 속성(Attribute)이 추가되었을 때 호출됩니다.
	 * it is called when session attribute added.
	 *
	 * @param event : 이벤트 발생지점 및 컨텍스트 정보 접근
	 */
	public void attributeAdded(HttpSessionBindingEvent event) {
		System.out.println("called attributeAdded().");

		ServletContext servletContext = event.getSession().getServletContext();
		Object userIdentiValue = null;
		if(doInit == false) {
			if(servletContext.getAttribute("SYSTEM_SESSION_USERSESSIONATTRNAME") != null){
				userSessionAttrName = servletContext.getAttribute("SYSTEM_SESSION_USERSESSIONATTRNAME").toString();
			}			

			if(servletContext.getAttribute("SYSTEM_SESSION_DUPLICATELOGINCHECK") != null){
				dupLoginCheck = Boolean.parseBoolean(servletContext.getAttribute("SYSTEM_SESSION_DUPLICATELOGINCHECK").toString());
			}
			doInit = true;
		}
		
		if(dupLoginCheck == true) {
			if((userSessionAttrName != null) && (userSessionAttrName.isEmpty() != true)) {
				userIdentiValue = event.getSession().getAttribute(userSessionAttrName);					
			}

			if(userIdentiValue != null) {
				DuplicateLoginChecker duplicateLoginChecker = DuplicateLoginChecker.getInstance();
				duplicateLoginChecker.addSessionInfo(event.getSession().getId(), userIdentiValue);
			}
		}
	}

	/**
	 * 세션객체가 생성되었을 때 호출됩니다.
	 * it is called when session created.
	 *
	 * @param se : 이벤트 발생지점 및 컨텍스트 정보 접근
	 */
	public void sessionCreated(HttpSessionEvent se) {
		
	}
	
	/**
	 * 세션객체가 해지되었을 때 호출됩니다.
	 * it is called when session destroyed.
	 *
	 * @param event : 이벤트 발생지점 및 컨텍스트 정보 접근
	 */
	public void sessionDestroyed(HttpSessionEvent event) {
		DuplicateLoginChecker duplicateLoginChecker = DuplicateLoginChecker.getInstance();
		duplicateLoginChecker.removeSessionInfoBySessionId(event.getSession().getId());
	}
	
	/**
	 * 세션객체의 속성(Attribute)이 삭제될 때 호출됩니다.
	 * it is called when session attribute removed.
	 *
	 * @param event : 이벤트 발생지점 및 컨텍스트 정보 접근
	 */	
	public void attributeRemoved(HttpSessionBindingEvent event) {		
	}
	
	/**
	 * 세션객체의 속성(Attribute)이 변경될 때 호출됩니다.
	 * it is called when session attribute replaced.
	 *
	 * @param event : 이벤트 발생지점 및 컨텍스트 정보 접근
	 */	
	public void attributeReplaced(HttpSessionBindingEvent event) {
		attributeAdded(event);
	}	
}
