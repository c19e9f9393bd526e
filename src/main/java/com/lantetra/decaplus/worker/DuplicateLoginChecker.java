/*
 * Tracks which user value is logged in under each session ID, in one shared table reached through
 * getInstance. addSessionInfo drops any earlier session holding the same user value before storing
 * the new one, so a user keeps at most one registered session. checkValidation then tells whether
 * a given session still owns its user.
 */
package com.lantetra.decaplus.worker;

import java.util.Enumeration;
import java.util.Hashtable;

public class DuplicateLoginChecker {	
	private Hashtable<String, Object> sessionList = null;
	private static DuplicateLoginChecker loginCheckMgr = null;
	
	private DuplicateLoginChecker() {
		sessionList = new Hashtable<String, Object>();
		System.out.println("create DuplicateLoginChecker!!");		
	}
	
	/**
	 * Synchronized, so callers racing on the first call still get one shared instance and one
	 * table.
	 */
	public static synchronized DuplicateLoginChecker getInstance() {
		if(loginCheckMgr == null) {
			loginCheckMgr = new DuplicateLoginChecker();
		}
		
        return loginCheckMgr;
	}

	/**
	 * Returns true only when the session ID is registered and its stored value equals the given
	 * user value; a session displaced by a later login returns false.
	 */
	public boolean checkValidation(String sessionId,  Object userIdentiValue) {
		boolean result = false;
        // 등록된 로그인 정보를 점검한다.
        Enumeration<String> keys = sessionList.keys();
        
        String key = null;  
        
        while( keys.hasMoreElements() ){
            key = keys.nextElement();
            		
            // 세션 ID와 사용자 값이 모두 일치한다면...
            if( key.equals(sessionId) && sessionList.get(key).equals(userIdentiValue)) {
            	result = true;
			}
		}

        return result;
	}
	
	/**
	 * For example, add("s1","u") then add("s2","u") removes s1, leaving a count of 1 and
	 * checkValidation("s1","u") false.
	 */
	public void addSessionInfo(String sessionId, Object userIdentiValue) {
        //중복되는 아이디가 있나 점검
        Enumeration<String> keys = sessionList.keys();
        String key = null;
        
        while( keys.hasMoreElements() ){
            key = keys.nextElement();
            
            //중복된 아이디가 로그인이 되어 있다면...
            if(  sessionList.get(key).equals(userIdentiValue)) {        	
            	// 기존 로그인 정보 삭제... 기존 세션은 로그아웃 처리 될것임.
            	removeSessionInfoBySessionId(key);                		                		
			}
		}
        
        // Hashtable rejects nulls, so a null session ID or user value throws NullPointerException
        // here.
        sessionList.put(sessionId, userIdentiValue );  
	}
	
	public void removeSessionInfoBySessionId(String sessionId) {
        sessionList.remove(sessionId);
	}	
	
	/**
	 * Removes every session registered under this user value.
	 */
	public void removeSessionInfoByUserIdValue(Object userIdentiValue) {
		String key = null;
        Enumeration<String> keys = sessionList.keys();
         
        while( keys.hasMoreElements() ){
            key = keys.nextElement();
             
            //중복된 아이디가 로그인이 되어 있다면...
            if(  sessionList.get(key).equals(userIdentiValue)) {        	
            	// 기존 로그인 정보 삭제... 기존 세션은 로그아웃 처리 될것임.
            	sessionList.remove( key );                		                		
			}
		}
	}
	
	public int getSessionInfoCount() {
        return sessionList.size();
	}
}
