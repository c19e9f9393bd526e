/*
 * Resolves exceptions raised while handling a request. It first unwraps an
 * UndeclaredThrowableException to its cause. A failure that is not an AuthorityException is logged
 * with a masked dump of the request, and Spring's exception mappings then pick the view. An
 * AuthorityException becomes a "message" request attribute plus one of the two configured view
 * names. Both view names are only read in resolveException, so the setters must run before it; an
 * unset name yields a ModelAndView with a null view name.
 */
package com.lantetra.decaplus.worker;

import com.lantetra.decaplus.exception.AuthorityException;
import com.lantetra.decaplus.message.Message;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.ModelAndView;

/**
 * Exceptionを処理し、ログに記録します。<br/>
 * すべての例外はエラー画面に遷移し、<br/>
 * AuthorityExceptionの場合は、ログインエラーの画面に遷移します。
 * AuthorityExceptionに含まれれるメッセージによって、エラーメッセージが異なります。
 * <dl>
 * <dt>* 1 : </dt>
 * <dd>required Login</dd>
 * <dt>* 3 : </dt>
 * <dd>Login Expired</dd>
 * <dt>* 4 : </dt>
 * <dd>Duplicated Login</dd>
 * <dt>* 5 : </dt>
 * <dd>Without Authority</dd>
 * <dt>* 6 : </dt>
 * <dd>Other</dd>
 * </dl>
 */
public class SimpleMappingExceptionResolver extends org.springframework.web.servlet.handler.SimpleMappingExceptionResolver {
	private Logger logger = LoggerFactory.getLogger(SimpleMappingExceptionResolver.class);
	/**
	 * View used for every authority failure except missing authority.
	 */
	private String loginMessageView;
	private String alertMessageView;
	/**
	 * ログインエラー画面に遷移する画面の設定 
	 * @param loginMessageView 画面定義
	 */
	public void setLoginMessageView(String loginMessageView) {
		this.loginMessageView = loginMessageView;
	}
	
	/**
	 * ログインエラー画面に遷移する画面の取得 
	 * @return 画面定義
	 */
	public String getLoginMessageView() {
		return loginMessageView;
	}
	
	/**
	 * エラーメッセージ画面に遷移する画面の設定
	 * @param alertMessageView 画面定義
	 */
	public void setAlertMessageView(String alertMessageView) {
		this.alertMessageView = alertMessageView;
	}
	
	/**
	 * エラーメッセージ画面に遷移する画面の取得
	 * @return 画面定義
	 */
	public String getAlertMessageView() {
		return alertMessageView;
	}

	@Override
	public ModelAndView resolveException(HttpServletRequest request,
			HttpServletResponse response, Object handler, Exception ex) {
		// SpringのAOPにより、以下の例外が発生するかもしれないから、その例外をキャンセルする
		Throwable throwable = null;
		// UndeclaredThrowableExceptionが発生する場合に、getCause()をして、AuthorityExceptionを取得する
		if (ex instanceof UndeclaredThrowableException) {
			// Spring AOP proxies wrap undeclared checked exceptions this way; unwrapping lets an
			// AuthorityException thrown through a proxy still reach the authority branch below.
			throwable = ex.getCause();
		} else {
			throwable = ex;
		}
		
		// 権限以外の処理の場合
		if (!(throwable instanceof AuthorityException)) {
			StringBuffer requestInfo = new StringBuffer();
			// The log entry is the exception message followed by URL, method, headers, parameters,
			// cookies and session attributes, each as a tab-indented name=value line.
			requestInfo.append(throwable.getMessage() + "\n");
			requestInfo.append("URL : " + request.getRequestURL().toString() + "\n");
			requestInfo.append("Method : " + request.getMethod() + "\n");
			requestInfo.append("Request header : \n");
			Enumeration<String> headerNames = request.getHeaderNames();
			while (headerNames.hasMoreElements()) {
				String name = headerNames.nextElement();
				String value = request.getHeader(name);
				// 認証情報はログに残さない
				if ("cookie".equalsIgnoreCase(name) || "authorization".equalsIgnoreCase(name)) {
					// Header names are compared case-insensitively, so "Cookie" and
					// "AUTHORIZATION" are masked too.
					value = "****";
				}
				requestInfo.append("\t" + name + "=" + value + "\n");
			}
			requestInfo.append("Parameter : " + "\n");
			Enumeration<String> parameterNames = request.getParameterNames();
			while (parameterNames.hasMoreElements()) {
				String name = parameterNames.nextElement();
				String value = request.getParameter(name);
				// A repeated parameter such as "id=1&id=2" logs one line per value; the single
				// value is only used when the array is null or empty.
				String[] values = request.getParameterValues(name); 
				// パスワードの値はログに残さない
				if (name.toLowerCase().matches(".*(password|passwd|pwd).*")) {
					values = new String[] { "****" };
				}
				if (values != null && values.length > 0) {
					for (int i = 0; i < values.length; i++) {
						requestInfo.append("\t" + name + "=" + values[i] + "\n");
					}
				} else {
					requestInfo.append("\t" + name + "=" + value + "\n");
				}
			}
			requestInfo.append("Cookie : \n");
			Cookie[] cookies = request.getCookies();
			for (int i = 0; cookies != null && i < cookies.length; i++) {
				String name = cookies[i].getName();
				// クッキーの値はログに残さない
				String value = "****";
				requestInfo.append("\t" + name + "=" + value + "\n");
			}
			requestInfo.append("Session : \n");
			// getSession() returns the current session or creates one when there is none.
			Enumeration<String> sessionNames = request.getSession().getAttributeNames();
			while (sessionNames.hasMoreElements()) {
				String name = sessionNames.nextElement();
				Object obj = request.getSession().getAttribute(name);
				// セッションの値(ログイン情報など)はログに残さない
				String value = "****";
				// Only the attribute's runtime class and name reach the log, e.g. "[class
				// java.lang.String] userId=****".
				requestInfo.append("\t[" + obj.getClass() + "] " + name + "=" + value + "\n");
			}
			logger.error(requestInfo.toString(), throwable);
			// The original ex is passed on, not the unwrapped cause.
			return super.resolveException(request, response, handler, ex);
		}
		// 権限処理の場合
		AuthorityException authorityException = (AuthorityException) throwable;
		int failType = authorityException.getFailType();
		String message = authorityException.getMessage();
		String view = loginMessageView;
		// A non-empty exception message takes priority over failType. Otherwise failType selects a
		// message key, and a failType matching none of the five constants leaves no "message"
		// attribute.
		if (message != null && !message.isEmpty()) {
			request.setAttribute("message", message);
		} else{
			if(failType == AuthorityException.NOT_LOGIN_STATUS){
				request.setAttribute("message", Message.getMessage("common.access.notLoginStatus"));
			}else if(failType == AuthorityException.DUPPLICATE_SESSION){
				request.setAttribute("message", Message.getMessage("common.access.loginDupplicated"));
			}else if(failType == AuthorityException.SESSION_EXPIRED){
				request.setAttribute("message", Message.getMessage("common.access.loginExpired"));
			}else if(failType == AuthorityException.WITHOUT_AUTHORITY){
				request.setAttribute("message", Message.getMessage("common.access.withoutAuthority"));
				// Missing authority is the only case that switches to the alert view, and only
				// when the exception carried no message of its own.
				view = alertMessageView;
			}else if(failType == AuthorityException.OTHER){
				request.setAttribute("message", Message.getMessage("common.access.other"));	
			}
		}
		return new ModelAndView(view); 
	}

}
