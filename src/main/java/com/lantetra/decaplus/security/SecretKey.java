/*
 * Holds three key strings in plain getter/setter fields, one for each named algorithm, with no
 * checking of their values.
 */
package com.lantetra.decaplus.security;

/**
 * JNDI의 SecretKey Bean 값을 담는 클래스
 */
public class SecretKey {

    /**
     * Each field stays null until its setter is called.
     */
    private String aes128;
    private String aes256;
    private String rijndael256;

    public String getAes128() {
        return aes128;
    }
    public void setAes128(String aes128) {
        this.aes128 = aes128;
    }

    public String getAes256() {
        return aes256;
    }
    public void setAes256(String aes256) {
        this.aes256 = aes256;
    }

    public String getRijndael256() {
        return rijndael256;
    }
    public void setRijndael256(String rijndael256) {
        this.rijndael256 = rijndael256;
    }
}
