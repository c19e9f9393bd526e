package com.lantetra.decaplus.security;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * .NET의 PasswordDeriveBytes(SHA1, 100회 반복)와 같은 키 바이트를 만드는 클래스<br>
 * 같은 Instance에서 이어서 호출할 때 돌려주는 바이트도 .NET과 같다.
 */
public class PasswordDeriveBytes {

    private static final int ITERATIONS = 100;

    private byte[] password = null;
    private byte[] salt = null;
    private byte[] baseValue = null;
    private byte[] extra = null;
    private int extraCount = 0;
    private int prefix = 0;
    private MessageDigest sha1 = null;

    /**
     * 비밀번호와 salt로 PasswordDeriveBytes Instance 클래스를 생성하는 생성자 함수
     * @param key 비밀번호 (utf-8)
     * @param salt salt 바이트 배열
     */
    public PasswordDeriveBytes(String key, byte[] salt) throws NoSuchAlgorithmException {
        this.password = key.getBytes(Charset.forName("utf-8"));
        this.salt = salt;
        this.sha1 = MessageDigest.getInstance("SHA-1");
    }

    /**
     * 지정한 길이의 키 바이트를 만드는 함수
     * @param cb 바이트 길이
     * @return 키 바이트 배열
     */
    public byte[] getBytes(int cb) {
        int ib = 0;
        byte[] rgb = new byte[cb];

        if (this.baseValue == null) {
            computeBaseValue();
        } else if (this.extra != null) {
            ib = this.extra.length - this.extraCount;
            if (ib >= cb) {
                System.arraycopy(this.extra, this.extraCount, rgb, 0, cb);
                if (ib > cb) {
                    this.extraCount += cb;
                } else {
                    this.extra = null;
                }
                return rgb;
            }
            // .NET과 같이 extraCount가 아닌 남은 길이의 위치부터 복사한다.
            System.arraycopy(this.extra, ib, rgb, 0, ib);
            this.extra = null;
        }

        byte[] rb = computeBytes(cb - ib);
        System.arraycopy(rb, 0, rgb, ib, cb - ib);
        if (rb.length + ib > cb) {
            this.extra = rb;
            this.extraCount = cb - ib;
        }
        return rgb;
    }

    /**
     * 비밀번호와 salt를 SHA1으로 99회 해시한 기본값을 만드는 함수
     */
    private void computeBaseValue() {
        this.sha1.update(this.password);
        this.sha1.update(this.salt);
        this.baseValue = this.sha1.digest();
        for (int i = 1; i < ITERATIONS - 1; i++) {
            this.baseValue = this.sha1.digest(this.baseValue);
        }
    }

    /**
     * (번호 + 기본값)의 SHA1 블록을 필요한 길이만큼 만드는 함수
     * @param cb 필요한 바이트 길이
     * @return 20바이트 단위의 블록 바이트 배열
     */
    private byte[] computeBytes(int cb) {
        byte[] rgb = new byte[(cb + 19) / 20 * 20];

        for (int ib = 0; ib < cb; ib += 20) {
            if (this.prefix > 0) {
                this.sha1.update(Integer.toString(this.prefix).getBytes(Charset.forName("ascii")));
            }
            this.prefix++;
            System.arraycopy(this.sha1.digest(this.baseValue), 0, rgb, ib, 20);
        }
        return rgb;
    }
}
