/*
 * Checks AES128, AES256, Rijndael256 and SHA256 against fixed expected outputs for one text with
 * non-ASCII characters. Keys are bound once under java:comp/env/bean/secretKey in Spring's mock
 * JNDI context. The constructors given only a cipher mode look the key up there, so each cipher
 * test compares an explicitly keyed instance with a JNDI-keyed one.
 */
package com.lantetra.decaplus.security;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

/**
 * AES128, AES256 and SHA256 against reference values (openssl); the key from JNDI as the container binds it.
 */
@SuppressWarnings("deprecation")
public class CryptoTest {

    private static final String TEXT = "Hello 세계";

    @BeforeClass
    public static void bindSecretKey() throws Exception {
        SecretKey secretKey = new SecretKey();
        secretKey.setAes128("decaplus-key");
        secretKey.setAes256("decaplus-key");
        secretKey.setRijndael256("decaplus-secret");
        // Activates the mock as the JVM's initial context, so the JNDI lookups made by the
        // mode-only constructors find this SecretKey.
        SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind("java:comp/env/bean/secretKey", secretKey);
    }

    @Test
    public void aes128() {
        assertEquals("E3ABD839A755ED6DD7257DF578644D2F", new AES128("decaplus-key", AES128.ENCRYPT).encrypt(TEXT));
        AES128 jndiKeyed = new AES128(AES128.DECRYPT);
        assertEquals(TEXT, jndiKeyed.decrypt("E3ABD839A755ED6DD7257DF578644D2F"));
        // The same instance, switched from DECRYPT to ENCRYPT, must give the same hex as the
        // explicitly keyed one.
        jndiKeyed.changeCipherMode(AES128.ENCRYPT);
        assertEquals("E3ABD839A755ED6DD7257DF578644D2F", jndiKeyed.encrypt(TEXT));
    }

    @Test
    public void aes256() {
        assertEquals("UaXrtRED0pNCA1KlY6gKgA==", new AES256("decaplus-key", AES256.ENCRYPT).encrypt(TEXT));
        AES256 jndiKeyed = new AES256(AES256.DECRYPT);
        assertEquals(TEXT, jndiKeyed.decrypt("UaXrtRED0pNCA1KlY6gKgA=="));
        jndiKeyed.changeCipherMode(AES256.ENCRYPT);
        assertEquals("UaXrtRED0pNCA1KlY6gKgA==", jndiKeyed.encrypt(TEXT));
    }

    @Test
    public void rijndael256FromJndiKey() {
        assertEquals("ML0be3FEXytmr3h64Y6FIE2e2Kxg1WmvPq9h8r1+lJ8=", new Rijndael256(Rijndael256.ENCRYPT).encrypt(TEXT));
    }

    @Test
    public void sha256() throws Exception {
        assertEquals("x1hNAi12Tfd6cdRez/eZqq3eaU1EovF0U5j/Jd20JSQ=", SHA256.encrypt(TEXT));
    }

    @Test(expected = SecurityException.class)
    public void aes128DecryptOfGarbageThrows() {
        // Input that is not hex must come out as SecurityException.
        new AES128("decaplus-key", AES128.DECRYPT).decrypt("not hex");
    }

    @Test(expected = SecurityException.class)
    public void aes256DecryptOfGarbageThrows() {
        // Input that is not a valid ciphertext must also come out as SecurityException.
        new AES256("decaplus-key", AES256.DECRYPT).decrypt("bm90IGEgYmxvY2s=");
    }
}
