/*
 * Encrypts and decrypts bytes or UTF-8 strings with AES under a raw key, and converts between
 * bytes and Base64 text. Each call builds and initializes a new Cipher and finishes it with one
 * doFinal, so no cipher state is kept between calls. A separate helper produces a 128-bit AES key
 * from a seed string through a SHA1PRNG source.
 */
package com.syrotec.android.updater.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Crypto
{
    private static final String CIPHER_ALGORITHM = "AES";
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    private static final int KEY_SIZE = 128;


    /**
     * Checked exceptions are rethrown as RuntimeException, so callers need no throws clause.
     */
    protected static SecretKey deriveKeySha1prng(String seed)
    {
        try
        {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(CIPHER_ALGORITHM);
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            secureRandom.setSeed(seed.getBytes("UTF-8"));

            // Keysize for AES can be 128,192 or 256 bits
            keyGenerator.init(KEY_SIZE, secureRandom);

            // The key generated is used in the AES algorithm
            return keyGenerator.generateKey();
        }
        catch (GeneralSecurityException e)
        {
            throw new RuntimeException(e);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
    }
    
    public static Cipher getAesEncrypter(final byte[] key) throws GeneralSecurityException
    {
        // The key must be 16, 24 or 32 bytes long, or init throws InvalidKeyException.
        final SecretKeySpec skeySpec = new SecretKeySpec(key, CIPHER_ALGORITHM);
        // A bare "AES" transformation leaves mode and padding to the provider's defaults, so the
        // decrypter must be built with the same transformation and key.
        final Cipher aesCipher = Cipher.getInstance(CIPHER_ALGORITHM);
        aesCipher.init(Cipher.ENCRYPT_MODE, skeySpec);

        return aesCipher;
    }

    public static Cipher getAesDecrypter(final byte[] key) throws GeneralSecurityException
    {
        final SecretKeySpec skeySpec = new SecretKeySpec(key, CIPHER_ALGORITHM);
        final Cipher aesCipher = Cipher.getInstance(CIPHER_ALGORITHM);
        aesCipher.init(Cipher.DECRYPT_MODE, skeySpec);

        return aesCipher;
    }

    public static byte[] encrypt(final byte[] key, final byte[] cleartext) throws Exception
    {
        return getAesEncrypter(key).doFinal(cleartext);
    }

    public static byte[] encryptUTF8String(final byte[] key, final String cleartext) throws Exception
    {
        // The string is encoded as UTF-8 first; decryptToUTF8String reverses this.
        return encrypt(key, cleartext.getBytes(UTF8_CHARSET));
    }

    public static byte[] decrypt(final byte[] key, final byte[] cipherText) throws Exception
    {
        return getAesDecrypter(key).doFinal(cipherText);
    }

    public static String decryptToUTF8String(final byte[] key, final byte[] cipherText) throws Exception
    {
        return new String(decrypt(key, cipherText), UTF8_CHARSET);
    }

    public static String toBase64(final byte[] data)
    {
        // Base64.DEFAULT adds padding and line breaks; fromBase64 with the same flag accepts them.
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    public static String toBase64FromUTF8String(final String data)
    {
        return toBase64(data.getBytes(UTF8_CHARSET));
    }

    public static byte[] fromBase64(final String data)
    {
        return Base64.decode(data, Base64.DEFAULT);
    }

    public static String fromBase64ToUTF8String(final String data)
    {
        // Decodes and reads the bytes as UTF-8 in one step, the reverse of toBase64FromUTF8String.
        return new String(Base64.decode(data, Base64.DEFAULT), UTF8_CHARSET);
    }
}
