/*
 * Encrypts a password with AES-CBC under a key derived from a device's MAC address and serial
 * number, and returns it as Base64 text with two length fields appended. encrypt and decrypt both
 * build the same key material through generatePrivateKey and take the salt and IV from its leading
 * characters. They stretch it with one round of the PBEWithMD5And128BitAES algorithm into a
 * 128-bit AES key. Either method returns null when the MAC or serial is null or a cipher step
 * throws.
 */
package com.pelvenor.lot.wemocontroller.setuphelper;

import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto  {

    /**
     * A security provider must supply this algorithm name; otherwise getInstance throws inside the
     * try and the caller gets null.
     */
    private static final String PBEWithMD5And128BitAES="PBEWithMD5And128BitAES-CBC-OpenSSL";

    private static final String TAG = Crypto.class.getSimpleName();



    public static String encrypt(String password, String macAddress, String serialNumber) {
        byte[] encryptedPassword = null;
        String keydata = generatePrivateKey(macAddress, serialNumber);
        // A missing MAC or serial gives null here, before any cipher work is done.
        if(keydata == null) return null;
        byte[] saltbyte = new byte[8];
        byte[] ivbyte = new byte[16];
        // Salt, IV and iteration count must be the same in encrypt and decrypt, or the keys differ
        // and decryption fails.
        int iterationcount = 1;

        try {
            SecretKeyFactory signingkeyFactory = SecretKeyFactory.getInstance(PBEWithMD5And128BitAES);
            // The salt is the first 8 characters of the key material and the IV is the first 16,
            // taken as bytes in the default charset. A 12-character MAC plus a 4-character serial
            // gives exactly the 16 characters needed; less makes substring throw inside the try,
            // so the method returns null.
            System.arraycopy(keydata.substring(0, 8).getBytes(), 0, saltbyte, 0, 8);
            System.arraycopy(keydata.substring(0, 16).getBytes(), 0, ivbyte, 0, 16);

            PBEKeySpec pbe = new PBEKeySpec(keydata.toCharArray(), saltbyte, iterationcount, 128);

            Key privateKey = signingkeyFactory.generateSecret(pbe);
            // The derived bytes are rewrapped as a plain AES key so that the AES/CBC cipher
            // accepts them.
            SecretKey secretkey = new SecretKeySpec(privateKey.getEncoded(), "AES");

            Cipher encryptcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            encryptcipher.init(Cipher.ENCRYPT_MODE, secretkey, new IvParameterSpec(ivbyte));

            // PKCS5 padding rounds the ciphertext up to the next multiple of 16 bytes, so an
            // 8-byte password gives 16 bytes and a 16-byte password gives 32.
            encryptedPassword = encryptcipher.doFinal(password.getBytes());

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        String encodedPassword = Base64.encodeToString(encryptedPassword, Base64.DEFAULT);
        // The suffix is the hex length of the encoded text, then a "0" for passwords of at most 15
        // characters, then the password length in hex. For example, 24 encoded characters and an
        // 8-character password give "18", "0" and "8", so the text ends in "1808"; a 20-character
        // password adds "14" with no "0".
        encodedPassword = encodedPassword + Integer.toHexString(encodedPassword.length());
        int passwordLen = password.length();
        if (passwordLen<=15) encodedPassword = encodedPassword + "0";
        encodedPassword = encodedPassword + Integer.toHexString(password.length());

        return encodedPassword;
    }

    private static String generatePrivateKey(String macAddress, String serialNumber) {
        // no key without both, as when GetMetaInfo failed
        if (macAddress == null || serialNumber == null) return null;
        // The key material is the first six MAC characters, the serial, then MAC characters 6 to
        // 11. For example, "AABBCCDDEEFF" with "S123" gives "AABBCCS123DDEEFF". The MAC needs at
        // least 12 characters, or substring throws; this call sits outside the try blocks.
        return macAddress.substring(0,6) + serialNumber + macAddress.substring(6,12);
    }

    public String decrypt(String encodedPassword, String macAddress, String serialNumber) {
        String decryptedpassword = null;
        String keydata=generatePrivateKey(macAddress,serialNumber);
        if(keydata==null) return null;
        byte[] saltbyte =new byte[8];
        byte[] ivbyte=new byte[16];
        // This decode runs before the try, so text that is not valid Base64 throws out of decrypt
        // instead of returning null.
        byte[] encryptedPassword = Base64.decode(encodedPassword, Base64.DEFAULT);
        int iterationcount=1;
        byte[] decryptedPassword;
        try {
            SecretKeyFactory signingkeyFactory= SecretKeyFactory.getInstance(PBEWithMD5And128BitAES);
            System.arraycopy(keydata.substring(0,8).getBytes(), 0, saltbyte, 0, 8);
            System.arraycopy(keydata.substring(0,16).getBytes(), 0, ivbyte, 0, 16);

            PBEKeySpec pbe=new PBEKeySpec(keydata.toCharArray(), saltbyte, iterationcount, 128);
            Key privatekey=signingkeyFactory.generateSecret(pbe);
            SecretKey secretkey= new SecretKeySpec(privatekey.getEncoded(),"AES");
            Cipher decryptcipher=Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptcipher.init(Cipher.DECRYPT_MODE, secretkey, new IvParameterSpec(ivbyte));

            decryptedPassword=decryptcipher.doFinal(encryptedPassword);
            // Bytes become text in the default charset, the same one encrypt used through
            // getBytes.
            decryptedpassword = new String(decryptedPassword);
        } catch (Exception e) {
            // On any cipher failure the stack trace is printed and decryptedpassword stays null.
            e.printStackTrace();
        }
        return decryptedpassword;
    }



}
