package com.lantetra.decaplus.security;

import com.google.common.hash.Hashing;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Base64;

/**
 * SHA256 방식의 단방향 암호화를 수행하기 위한 클래스
 */
public class SHA256 {

    /**
     * 문자열을 SHA256 암호화하는 함수<br>
     * 주의: 이 함수는 단방향 암호화 입니다.<br>
     * <br>
     * 암호화된 문자열을 복호화하는 방법은 없습니다.<br>
     * 검증을 위해서는 매번 암호화된 문자열을 만들어서 저장된 문자열과 비교해야 합니다.<br>
     * @param data 암호화 문자열
     * @throws UnsupportedEncodingException
     * @return 암호화 문자열 (base64 string)
     */
    public static String encrypt(String data) throws UnsupportedEncodingException {

        byte[] dataByte = data.getBytes(Charset.forName("utf-8"));
        byte[] sha256Byte = Hashing.sha256().hashBytes(dataByte).asBytes();
        byte[] base64Byte = Base64.encodeBase64(sha256Byte);

        String result = new String(base64Byte);

        return result;
    }
}
