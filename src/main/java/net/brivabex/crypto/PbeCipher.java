/*
 * Encrypts strings with a PBEWithMD5AndDES key derived from a password and a caller-given salt,
 * and offers static helpers to make a salt, turn bytes into Base64 text and reorder a string's
 * characters. The constructor derives the key and builds one cipher; each encrypt call
 * reinitializes that shared cipher with the same key, salt and iteration count, so equal input
 * always yields equal bytes.
 */
package net.brivabex.crypto;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PbeCipher {
    SecretKey key;
    PBEParameterSpec params;
    byte[] salt;
    Cipher cipher;
    final int iterationCount = 16;
    public PbeCipher(String password, byte[] salt ) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        initCipher(password,salt);
    }
    public static String toBase64(byte[] toByte) {
        // Flag 0 is DEFAULT, which wraps lines and ends the output with a line terminator; trim
        // drops the terminators at the ends, while breaks inside long output remain.
        String retValue = new String(Base64.encode(toByte, 0)).trim();

        return retValue;
    }
    private void initCipher(String password, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        this.salt = salt;
        PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray());

        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
                "PBEWithMD5AndDES");
        key = keyFactory.generateSecret(keySpec);
        params = new PBEParameterSpec(salt, iterationCount);
        cipher = Cipher.getInstance("PBEWithMD5AndDES");
    }
    /**
     * Returns 8 bytes, the salt size this algorithm takes, each an uppercase ASCII letter from 'A'
     * to 'Z' chosen with SecureRandom.
     */
    public static byte[] generateSalt(){
        byte[] output = new byte[8];
        Random r = new SecureRandom();
        for (int i=0;i<output.length;i++){
            char c = (char)('A'+r.nextInt(26));
            output[i] = (byte) c;
        }
        return output;
    }
    /**
     * Deterministic: step i swaps position i with 7^i mod (i+1). For "abcde", step 2 swaps 2 and 1
     * giving "acbde", step 3 keeps 3, and step 4 swaps 4 and 1 giving "aebdc". From i = 12 on, 7^i
     * exceeds int range and the cast pins it at Integer.MAX_VALUE before the modulo. Empty input
     * returns an empty string.
     */
    public static String shuffle(String input){
        char[] chars = input.toCharArray();
        for (int i=0;i<chars.length;i++){
            char c = chars[i];
            int idx = ((int) Math.pow(7,i))%(i+1);
            chars[i] = chars[idx];
            chars[idx] = c;
        }
        return new String(chars);
    }

    public byte[] encrypt(String input) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        cipher.init(Cipher.ENCRYPT_MODE, key, params);
        // The string is turned into bytes with the platform default charset.
        byte[] ciphertext = cipher.doFinal(input.getBytes());
        return ciphertext;
    }
}
