package com.lantetra.decaplus.aop;

import com.lantetra.decaplus.annotation.AuthCheck;
import com.lantetra.decaplus.annotation.LoginCheck;
import com.lantetra.decaplus.base.AuthChecker;
import com.lantetra.decaplus.conf.Config;
import com.lantetra.decaplus.exception.AuthorityException;
import com.lantetra.decaplus.worker.DuplicateLoginChecker;

import java.lang.reflect.Method;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
public class ControllerAOP {

    /**
     * duplicate login check or not.<br>
     * 是否判断重复登录
     */
    private boolean duplicateLoginCheck = false;

    /**
     * User session attribute name
     * 用户信息session属性名称
     */
    private String userSessionAttrName = null;

    /**
     * Authority evaluation class, the content decided by the developer.<br>
     * 权限评估类，内容由开发者自己决定
     */
    private AuthChecker authChecker;
    
    /**
     * 
     * @param config define DecapPlus configuration
     * @param authChecker project impletion of class AuthChecker
     */
    public ControllerAOP(
            @Autowired(required = true) Config config,
            @Autowired(required = false) AuthChecker<?> authChecker) {

        // Read once at construction; later configuration changes do not reach this aspect.
        this.duplicateLoginCheck = config.getBoolean("system.session.duplicateLoginCheck");
        this.userSessionAttrName = config.getString("system.session.userSessionAttrName");
        this.authChecker = authChecker;
    }

    /**
     * handle returnURL from annotation or referer, redirect url.
     * 
     * @param returnURL return url from annotation
     * @param referer from HTTP Header by browser's http request 
     * @return handled url
     */
    private String filterReturnUrl(String returnURL, String referer) {

        // If the annotation gives no returnURL, the Referer header is used instead. Both may be
        // null, and null is passed through unchanged.
        if (returnURL == null || returnURL.isEmpty()) {
            returnURL = referer;
        }
        if (returnURL != null && returnURL.indexOf("http") != -1) {
            try {
                returnURL = returnURL.replace("http://", "");
                returnURL = returnURL.replace("https://", "");
                returnURL = returnURL.substring(returnURL.indexOf("/"));
                returnURL = URLEncoder.encode(returnURL, "UTF-8");
            } catch (Exception e) {
                returnURL = "";
            }
        }
        return returnURL;

    }

    /**
     * User login status check by Annotation @LoginCheck, if user not login will throw an AuthorityException.<br>
     * 通过加在ConrollerAPI前的注解@LoginCheck进行登录状态的判断<br>
     * 如果用户没有登录或者重复登录时抛出AuthorityException异常
     */
    @Around("@annotation(com.lantetra.decaplus.annotation.LoginCheck) || @within(com.lantetra.decaplus.annotation.LoginCheck)")
    public Object loginCheck(ProceedingJoinPoint joinPoint) throws Throwable {

        // Works only on a thread bound to a servlet request; getSession() creates a session when
        // none exists yet.
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpServletRequest request = requestAttributes.getRequest();
        HttpSession session = request.getSession();

        // Get invoke method signature.
        // 获取调用方法签名
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        Method method = methodSignature.getMethod();
        LoginCheck loginCheck = method.getAnnotation(LoginCheck.class);
        // The method's annotation, else the controller class's.
        // 方法上没有注解时使用Controller类的注解
        if (loginCheck == null) {
            // The pointcut also matches methods whose class alone carries @LoginCheck; a
            // method-level annotation takes precedence over the class one.
            loginCheck = method.getDeclaringClass().getAnnotation(LoginCheck.class);
        }
        // Get user session information
        // 获取用户会话信息
        Object userSessionInfo = session.getAttribute(this.userSessionAttrName);
        String returnURL = loginCheck.returnURL();

        // Get single instance of duplicate login checker
        // 获取重复登录判定类的单件实例
        DuplicateLoginChecker duplicateLoginChecker = DuplicateLoginChecker.getInstance();

        // With isCheck false, both the login check and the duplicate-login check are skipped.
        if (loginCheck.isCheck() && userSessionInfo == null) {

            // Set on the request before throwing, so whatever handles the AuthorityException can
            // read it to send the user back after login.
            request.setAttribute("returnURL",
                    filterReturnUrl(returnURL, request.getHeader("referer")));
            if (loginCheck.message() != null && !loginCheck.message().isEmpty()) {
                throw new AuthorityException(AuthorityException.NOT_LOGIN_STATUS, loginCheck.message());
            } else {
                throw new AuthorityException(AuthorityException.NOT_LOGIN_STATUS);
            }
        } else if (loginCheck.isCheck() && userSessionInfo != null && this.duplicateLoginCheck) {

            // Duplicate login check. user is the first login user(true) or not.
            // If not, which means the session is expired.
            // 进行重复登录判断，判断该用户是否为最初登录的用户。
            // 如果不是，则为重复登录用户，需要强制过期

            if (!duplicateLoginChecker.checkValidation(session.getId(), userSessionInfo)) {
                // The id must be taken before invalidate(), because getId() on an invalidated
                // session throws IllegalStateException.
                duplicateLoginChecker.removeSessionInfoBySessionId(request.getSession().getId());
                request.getSession().invalidate();
                request.setAttribute("returnURL",
                        filterReturnUrl(returnURL, request.getHeader("referer")));
                throw new AuthorityException(AuthorityException.DUPPLICATE_SESSION);
            }

        }

        return joinPoint.proceed(joinPoint.getArgs());
    }

    /**
     * User operate authority check by Annotation @AuthCheck, if user doesn't have target authority will throw an AuthorityException.<br>
     * 要求用户具有一定的管理权限才可以执行的ControllerAPI注解<br>
     * 如果用户不具备该权限将会抛出AuthorityException异常
     */
    @Around("@annotation(com.lantetra.decaplus.annotation.AuthCheck) || @within(com.lantetra.decaplus.annotation.AuthCheck)")
    public Object authCheck(ProceedingJoinPoint joinPoint) throws Throwable {

        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpServletRequest request = requestAttributes.getRequest();
        HttpSession session = request.getSession();

        // Get invoke method signature.
        // 获取调用方法签名
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        Method method = methodSignature.getMethod();
        AuthCheck authCheck = method.getAnnotation(AuthCheck.class);
        if (authCheck == null) {
            authCheck = method.getDeclaringClass().getAnnotation(AuthCheck.class);
        }
        // Get user session information
        // 获取用户会话信息
        Object userSessionInfo = session.getAttribute(this.userSessionAttrName);

        if (authCheck.isCheck()) {

            boolean checkResult = this.authChecker.checkAuth(userSessionInfo, authCheck.authId());
            if (!checkResult) {
                throw new AuthorityException(AuthorityException.WITHOUT_AUTHORITY);
            }
        }

        return joinPoint.proceed(joinPoint.getArgs());
    }

}
