package com.lantetra.decaplus.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Controller Proxy AOP login check annotation.<br>
 * Controller method which annotation "@LoginCheck" added, if the request user is not login status or duplicate login status
 * will throw an AuthorityException when executing the controller.<br>
 * This annotation will only effective when Controller AOP enable. All Controller method which annotaion "@LoginCheck"<br>
 * need to login before run them.<br>
 * 对用户登录状态进行判断的AOP注解<br>
 * 在Controller方法中加入"@LoginCheck"注解，如果用户不处于登录状态或者重复登录状态，<br>
 * 执行controller时将会抛出AuthorityException异常。该注解只在<br>
 * 启用Controller AOP功能的web项目中有效。任何添加"@LoginCheck"注解的controller方法，<br>
 * 都必须要在用户登录后才可以执行。
 *
 */
@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface LoginCheck {

    /**
     * Decide to user login status checks the switch. default is true(open).<br>
     * 是否进行用户登录的状态判断，默认为进行登录状态判断。
     *
     * @return true:check、false:no check
     */
    boolean isCheck() default true;

    /**
     * Returns URL after user login.<br>
     * 用户登录后可以返回的URL。<br>
     *
     * @return returnURL value
     */
    String returnURL() default "";
    
    /**
     * The message when authority exception occurs.<br>
     * 
     * 触发AuthorityException时的附带提示消息
     * 
     * @return Error Message
     */
    String message() default "";
}
