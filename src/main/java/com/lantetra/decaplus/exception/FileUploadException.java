/*
 * Checked exception for upload failures that carries an integer failType, which callers can read
 * or reset later. The int and int-with-message constructors store the given code as is. The
 * no-argument and Throwable constructors set a fixed code instead.
 */
package com.lantetra.decaplus.exception;

/**
 * Upload file exception.<br>
 * 上传文件异常<br>
 * 用于自定义上传文件时的异常情况
 */
public class FileUploadException extends Exception {
    
    private static final long serialVersionUID = -9190205014043339604L;
    
    /**
     * Codes 1 to 3 are defined for failType; no constructor checks a passed value against them.
     */
    public static final int CANNOT_ACCESS_STORAGE = 1;
    public static final int CANNOT_CREATE_DIRECTORY = 2;
    public static final int OTHER              =  3;
    
    private int failType;
    
    public FileUploadException() {
        this.failType = 6;
    }
    
    public FileUploadException(int failType) {
        this.failType = failType;
    }
    
    public FileUploadException(int failType, String message) {
        super(message);
        this.failType = failType;
    }
    
    public FileUploadException(Throwable throwable) {
        
        super(throwable);
        this.failType = 6;
        
    }

    public int getFailType() {
        return failType;
    }

    public void setFailType(int failType) {
        this.failType = failType;
    }
    
}
