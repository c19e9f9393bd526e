package com.lantetra.decaplus.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Controller method authority check annotation.<br>
 * Controller method which annotation "@AuthCheck" added, if the request user information do not have a parameter authId of AuthCheck verify
 * will throw an AuthorityException when executing the controller.<br>
 * This annotation will only effective when Controller AOP enable. <br>
 * 判断用户的权限的注解<br>
 * 在Controller方法中加入"@AuthCheck"注解，如果用户的会话信息中不具有AuthCheck的参数authId校验的权限，<br>
 * 执行controller时将会抛出AuthorityException异常。
 *
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface AuthCheck {

    /**
     * Manage rights which the request user must have.<br>
     * 请求用户所需具备的管理权限
     *
     * @return 权限ID ( Authority ID)
     */
    String authId();
    
    /**
     * Decide to user authority checks the switch. default is true(open).<br>
     * 是否进行管理权限判断，默认为进行管理权限判断。
     *
     * @return true:check、false:no check
     */
    boolean isCheck() default true ;
    
    /**
     * The message when authority exception throws.<br>
     * 触发AuthorityException时的附带提示消息
     * 
     * @return Error message.
     */
    String message() default "";

}
