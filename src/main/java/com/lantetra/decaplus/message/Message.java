package com.lantetra.decaplus.message;

import org.springframework.context.support.MessageSourceAccessor;

/**
 * Message management utility class for frame work functional message management.<br>
 * System frame work message management.<br>
 * 用于管理Decaplus框架功能提示信息类<br>
 * 通过该Message类获取Decaplus框架的功能提示信息
 * 
 */
public class Message {
    
    private static MessageSourceAccessor messageSourceAccessor;
    
    public static void setMessageSourceAccessor(MessageSourceAccessor messageSourceAccessor) {
        Message.messageSourceAccessor = messageSourceAccessor;
    }
    
    public static String getMessage(String messageCode) {
        return messageSourceAccessor.getMessage(messageCode, messageCode);
    }
    
    public static String getMessage(String messageCode, Object... args) {
        return messageSourceAccessor.getMessage(messageCode, args, messageCode);
    }
}
