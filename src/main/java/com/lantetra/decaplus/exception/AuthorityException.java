/*
 * Checked exception that carries an integer failType telling callers which authority failure
 * occurred, such as not logged in, an expired session or a duplicate session. The constructors set
 * the code, and the no-argument one defaults it to OTHER. The code can be read or changed later
 * through the getter and setter.
 */
package com.lantetra.decaplus.exception;

/**
 * Authority Exception<br>
 * Unauthority exception when user not login or login time out or dupulicate login occurs.<br>
 * 权限异常<br>
 * 用于自定义用户未登录或登陆过期或重复登陆时抛出的异常
 */
public class AuthorityException extends Exception {
    
    private static final long serialVersionUID = 6355936218152785198L;
    
    /**
     * These are codes 1 to 6 for failType; no constructor checks that a value is one of them, so
     * any int is stored as given.
     */
    public static final int NOT_LOGIN_STATUS   =  1;
    public static final int INVALID_PASSWORD   =  2;
    public static final int SESSION_EXPIRED    =  3;
    public static final int DUPPLICATE_SESSION =  4;
    public static final int WITHOUT_AUTHORITY  =  5;
    public static final int OTHER              =  6;
    
    
    private int failType;
    
    public AuthorityException() {
        this.failType = OTHER;
    }
    
    public AuthorityException(int failType) {
        this.failType = failType;
    }
    
    public AuthorityException(int failType, String message) {
        super(message);
        this.failType = failType;
    }

    public int getFailType() {
        return failType;
    }

    public void setFailType(int failType) {
        this.failType = failType;
    }

}
