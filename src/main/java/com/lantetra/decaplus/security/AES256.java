package com.lantetra.decaplus.security;

import com.lantetra.decaplus.conf.JNDIResourceAccessor;

import java.nio.charset.Charset;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.axis.encoding.Base64;

/**
 * AES256 방식의 암호화/복호화를 수행하기 위한 클래스
 */
public class AES256 {

    public static final int ENCRYPT = Cipher.ENCRYPT_MODE;
    public static final int DECRYPT = Cipher.DECRYPT_MODE;

    private SecretKeySpec secretKeySpec = null;
    private AlgorithmParameterSpec paramSpec = null;
    private Cipher cipher = null;
    private int cipherMode = ENCRYPT;

    /**
     * JNDI 키로 가져온 키를 AES256 암호화/복호화 Instance 클래스에 설정하는 생성자 함수
     * @param cipherMode 암호화/복호화 모드 설정 ENCRYPT, DECRYPT 중 선택
     */
    public AES256(int cipherMode) throws SecurityException {

        try {
            SecretKey secretKey = (SecretKey) JNDIResourceAccessor.getResourceBean("java:comp/env/bean/secretKey");
            // The UTF-8 key bytes fill a 32-byte array for a 256-bit key. Longer keys are cut to
            // their first 32 bytes; shorter ones are zero-padded.
            byte[] keyByte = secretKey.getAes256().getBytes(Charset.forName("utf-8"));
            byte[] secretKeyByte256 = new byte[32];
            // The IV is a new 16-byte array left at zero and never changed. Equal plaintexts under
            // the same key therefore give equal ciphertexts.
            byte[] ivByte = new byte[16];

            System.arraycopy(keyByte, 0, secretKeyByte256, 0, Math.min(keyByte.length, secretKeyByte256.length));

            this.secretKeySpec = new SecretKeySpec(secretKeyByte256, "AES");
            this.paramSpec = new IvParameterSpec(ivByte);
            this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.cipherMode = cipherMode;

            // Any failure here, including a JRE that refuses 256-bit keys, is rethrown as a
            // SecurityException.
            this.cipher.init(this.cipherMode, this.secretKeySpec, this.paramSpec);

        } catch (Exception e) {
            throw new SecurityException("AES256 initailize failed.", e);
        }
    }

    /**
     * 전달받은 키를 설정하여 AES256 암호화/복호화 Instance 클래스를 생성하는 생성자 함수
     * @param key 암호화/복호화에 사용할 키값
     * @param cipherMode 암호화/복호화 모드 설정 ENCRYPT, DECRYPT 중 선택
     */
    public AES256(String key, int cipherMode) throws SecurityException {

        try {
            byte[] keyByte = key.getBytes(Charset.forName("utf-8"));
            byte[] secretKeyByte256 = new byte[32];
            byte[] ivByte = new byte[16];

            System.arraycopy(keyByte, 0, secretKeyByte256, 0, Math.min(keyByte.length, secretKeyByte256.length));

            this.secretKeySpec = new SecretKeySpec(secretKeyByte256, "AES");
            this.paramSpec = new IvParameterSpec(ivByte);
            this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.cipherMode = cipherMode;

            this.cipher.init(this.cipherMode, this.secretKeySpec, this.paramSpec);

        } catch (Exception e) {
            throw new SecurityException("AES256 initailize failed.", e);
        }
    }

    /**
     * 현재 설정된 암호화모드가 ENCRYPT 모드인지 체크
     * @return 암호화모드가 ENCRYPT 모드와 동일하면 true, 다르면 false 반환
     */
    public boolean isEncryptMode() {
        return this.cipherMode == ENCRYPT;
    }

    /**
     * 현재 설정된 암호화모드가 DECRYPT 모드인지 체크
     * @return 암호화모드가 DECRYPT 모드와 동일하면 true, 다르면 false 반환
     */
    public boolean isDecryptMode() {
        return this.cipherMode == DECRYPT;
    }

    /**
     * 암호화/복호화 모드를 지정하는 함수
     * @param cipherMode 암호화/복호화 모드 설정 ENCRYPT, DECRYPT 중 선택
     */
    public void changeCipherMode(int cipherMode) throws SecurityException {

        try {
            this.cipherMode = cipherMode;
            // Re-initialises with the same key and zero IV; only the direction changes.
            this.cipher.init(this.cipherMode, this.secretKeySpec, this.paramSpec);

        } catch (Exception e) {
            throw new SecurityException("AES256 cipher mode change failed.", e);
        }
    }

    /**
     * 문자열을 AES256 암호화하는 함수
     * @param data 암호화 문자열
     * @return base64 암호화 문자열
     */
    public String encrypt(String data) throws SecurityException {

        try {
            byte[] dataByte = data.getBytes(Charset.forName("utf-8"));
            // The mode must be ENCRYPT. 5 input bytes are padded to 16, and Base64 makes that 24
            // characters, i.e. 4 * ceil(n / 3).
            byte[] encryptedByte = this.cipher.doFinal(dataByte);
            String result = Base64.encode(encryptedByte);

            return result;

        } catch (Exception e) {
            throw new SecurityException("AES256 encrypt failed.", e);
        }
    }

    /**
     * 문자열을 AES256 복호화하는 함수
     * @param data 복호화 문자열 (base64 string)
     * @return 복호화 문자열 (utf-8)
     */
    public String decrypt(String data) throws SecurityException {

        try {
            // Input must be the Base64 text produced by encrypt. Any decoding or padding error
            // becomes a SecurityException.
            byte[] dataBase64DecByte = Base64.decode(data);
            byte[] decryptedByte = this.cipher.doFinal(dataBase64DecByte);
            String result = new String(decryptedByte, Charset.forName("utf-8"));

            return result;

        } catch (Exception e) {
            throw new SecurityException("AES256 decrypt failed.", e);
        }
    }
}
