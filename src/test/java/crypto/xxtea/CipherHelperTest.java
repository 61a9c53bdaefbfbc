/*
 * Checks the XXTEA helpers round-trip. With encryption on, bytes gain an 8-byte marker and decrypt
 * back. Text round-trips through Base64. Bytes without the marker pass through untouched.
 */
package crypto.xxtea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CipherHelperTest {
    final int[] key = CipherHelper.stringToIntKey("game-cipher-key!");

    @Test
    public void encryptedDataCarriesTheMarkerAndDecryptsBack() {
        // enabled is static; it is switched on here so that encryptIfEnabled really encrypts.
        CipherHelper.enabled = true;
        byte[] plain = "{\"level\":1,\"name\":\"\u5173\"}".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = CipherHelper.encryptIfEnabled(plain, key);
        assertEquals("WT_XXTEA", new String(sealed, 0, 8, StandardCharsets.UTF_8));
        assertArrayEquals(plain, CipherHelper.decryptIfEnabled(sealed, key));
    }

    @Test
    public void aTextEncryptedToBase64DecryptsBack() {
        String text = "{\"name\":\"\u5173\"}";
        String sealed = XxteaCipher.encryptToBase64Text(text, "game-cipher-key!");
        assertEquals(text, XxteaCipher.decryptText(sealed, "game-cipher-key!"));
    }

    @Test
    public void dataWithoutTheMarkerIsPassedThrough() {
        byte[] plain = "{}".getBytes(StandardCharsets.UTF_8);
        // assertSame proves that the very same array comes back, not a copy.
        assertSame(plain, CipherHelper.decryptIfEnabled(plain, key));
    }
}
