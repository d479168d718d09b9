package com.pelvenor.lot.wemocontroller.setuphelper;

import static org.junit.Assert.assertEquals;

import com.pelvenor.lot.wemocontroller.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    @Test
    public void decryptGivesBackThePasswordOnceTheLengthFieldsAreOff() {
        Host.installBouncyCastle();
        String encoded = Crypto.encrypt("secret-pass", "94103E0A1B2C", "221517K0101A2B");
        // base64 of one AES block with its newline, then its length (0x19) and the password's (0x0b)
        assertEquals("190b", encoded.substring(encoded.length() - 4));
        assertEquals("secret-pass", new Crypto().decrypt(encoded.substring(0, 25), "94103E0A1B2C", "221517K0101A2B"));
    }
}
