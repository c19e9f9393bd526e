/*
 * Compares Rijndael256 encryption and decryption, and the bytes from PasswordDeriveBytes, with
 * fixed expected values. The derive test makes four successive calls on one instance, because the
 * class keeps the unused part of the last block between calls.
 */
package com.lantetra.decaplus.security;

import static org.junit.Assert.assertEquals;

import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;

/**
 * Rijndael256 and PasswordDeriveBytes against values made with .NET's RijndaelManaged and PasswordDeriveBytes.
 */
public class Rijndael256Test {

    @Test
    public void encryptsAndDecryptsLikeDotNet() {
        assertEquals("ML0be3FEXytmr3h64Y6FIE2e2Kxg1WmvPq9h8r1+lJ8=",
                new Rijndael256("decaplus-secret", Rijndael256.ENCRYPT).encrypt("Hello 세계"));
        assertEquals("2nd line of text, longer than one block",
                new Rijndael256("decaplus-secret", Rijndael256.DECRYPT).decrypt(
                        "eHelGomHYsg5CxIVTgsq3z761SSt0Ft9A7hWBzcVTL6mSb6kCz5s1ozAEu3a1/Ur8Z3C4uiP3U3UUMrSXSmsnzRokBZ1twQJMeYf9PI+P/o="));
    }

    @Test
    public void successiveCallsGiveDotNetBytes() throws Exception {
        PasswordDeriveBytes passwordDeriveBytes = new PasswordDeriveBytes("decaplus-secret", "15".getBytes(Charset.forName("ascii")));
        // The first call computes the base value and one 20-byte block; 10 bytes are returned and
        // the block is kept as extra with extraCount 10.
        assertEquals("57224db48eb7c6159a66", Hex.encodeHexString(passwordDeriveBytes.getBytes(10)));
        // Served from extra bytes 10 to 14, since 10 remain; extraCount becomes 15.
        assertEquals("e6fd250413", Hex.encodeHexString(passwordDeriveBytes.getBytes(5)));
        // Only 5 remain, so they are copied from index 5 rather than 15, repeating 0ca38b6091 from
        // the first call. Then 25 new bytes come from two new blocks, and extraCount becomes 25.
        assertEquals("0ca38b6091bb49e10dc9a45e33bb47afcbc1ff00f8efea91ccb43cb3008a",
                Hex.encodeHexString(passwordDeriveBytes.getBytes(30)));
        // Again 40 - 25 = 15 remain and are copied from index 15, so output starts with f8ef...
        // from the previous call. One more block supplies the last 5 bytes.
        assertEquals("f8061ffe12272b11a92bfcc117ffd0bbe7a82a91", Hex.encodeHexString(passwordDeriveBytes.getBytes(20)));
    }
}
