/*
 * Implements XXTEA encryption over byte arrays with a 16-byte key and frames the output with a
 * fixed marker prefix. encryptBytes packs the data into little-endian 32-bit words behind a length
 * word, runs encodeBlocks, turns the words back into bytes and prepends the marker. decryptBytes
 * reverses these steps only when the marker is present, then trims the result to the stored
 * length. The String and Base64 entry points convert with UTF-8 and delegate to these two methods.
 * Keys of any length are cut or zero-padded to 16 bytes, which gives four words.
 */
package crypto.xxtea;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class XxteaCipher {

    public static int INT_BYTES = 4;
    public static int KEY_LENGTH = 16;

    /**
     * Added to the running sum once per round; int overflow wraps, and both round functions depend
     * on that wrapping.
     */
    public static int DELTA = 0x9e3779b9;
    // prefix that marks encrypted data
    static String marker = "WT_XXTEA";

    /**
     * Reads four bytes at offset as a little-endian int: for b = {1, 2} and offset 0, the result
     * is 0x00000201, that is 513.
     */
    public static int readIntLittleEndian(byte[] b, int offset)
    {
        int i;
        byte[] temp = new byte[INT_BYTES];

        // bytes past the end of the array stay zero
        for(i = 0; i < INT_BYTES; i++)
        {
            if(offset < b.length) temp[i] = b[offset];
            offset += 1;
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(INT_BYTES);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(temp, 0, temp.length);

        return byteBuffer.getInt(0);
    }

    /**
     * Encrypts the UTF-8 bytes of str and returns the marked ciphertext as Base64 without line
     * breaks; decryptText is its inverse.
     */
    public static  String encryptToBase64Text(String str, String key)
    {
        byte[] source = str.getBytes(StandardCharsets.UTF_8);
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        byte[] result = encryptBytes(source, keyBytes);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    /**
     * Little-endian, so 513 becomes {1, 2, 0, 0}.
     */
    public static byte[] intToBytes(int a)
    {
        ByteBuffer byteBuffer = ByteBuffer.allocate(INT_BYTES);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(a);
        return byteBuffer.array();
    }

    public static byte[] encrypt(byte[] source, String key)
    {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        return encryptBytes(source, keyBytes);
    }


    public static byte[] encryptBytes(byte[] source, byte[] key)
    {
        int[] sourceInt, keyInt;
        keyInt = keyBytesToInts(key);
        // With needLen the data words start at index 1, leaving index 0 free. A 5-byte source
        // gives rel 1, len 9 and n 12, so three words, and the last one holds byte 4 plus three
        // zero bytes.
        sourceInt = bytesToIntsWithFlag(source, true);
        // the first word carries the plain length
        sourceInt[0] = source.length;
        int[] data = encodeBlocks(sourceInt, keyInt);
        // The output is four bytes longer than the zero-padded input, 12 bytes for a 5-byte
        // source, before the marker is added.
        source = intsToBytes(data);
        return addMagicHeader(source);
    }


    /**
     * Joins the little-endian bytes of each word, so the result is four times the array length.
     */
    public static byte[] intsToBytes(int[] data)
    {
        int len = data.length;
        byte[] b = new byte[len * INT_BYTES];
        int i;
        for (i = 0; i < len; i++){

            byte[] t = intToBytes(data[i]);
            int tLen = t.length;
            for(int j = 0; j < tLen; j++)
            {
                b[i * tLen + j] = t[j];
            }
        }

        return b;

    }

    public static int[] stringToInts(String source)
    {
        return stringToIntsWithFlag(source, false);
    }

    public static int[] stringToIntsWithFlag(String source, boolean needLen)
    {
        return bytesToIntsWithFlag(source.getBytes(), needLen);
    }

    public static int[] bytesToInts(byte[] source){return bytesToIntsWithFlag(source, false);}

    /**
     * Packs bytes into words and zero-pads the last one. Without needLen, a 5-byte array gives 8
     * bytes, two words; with needLen, an extra leading word stays 0 for the caller to fill.
     */
    public static int[] bytesToIntsWithFlag(byte[] source, boolean needLen)
    {
        int i = needLen ? 1 : 0;
        int len = source.length;
        int rel = len % INT_BYTES;
        if(needLen){
            len += INT_BYTES;
        }
        int n = rel > 0 ? len + INT_BYTES - rel : len;
        int[] result = new int[n / INT_BYTES];
        int m = 0;

        while(i < result.length)
        {
            result[i] = readIntLittleEndian(source, m * INT_BYTES);
            m += 1;
            i += 1;
        }

        return result;
    }

    // XXTEA encryption rounds, in place; a single word is left as it is
    public static int[] encodeBlocks(int[] v, int[] k)
    {
        int n  = v.length;
        if(n > 1)
        {
            int z = v[n - 1];
            int y = v[0];
            int sum = 0;
            // The round count falls as the word count grows: 2 words give 6 + 26 = 32 rounds, and
            // 13 words give 10.
            int q = 6 + 52 / n;

            while(q-- > 0)
            {
                sum += DELTA;
                // e picks which key word each position uses. p & 3 ^ e stays within 0 to 3, so k
                // must hold at least four words, as keyBytesToInts guarantees.
                int e = sum >> 2 & 3;

                int p = 0;

                for(p = 0; p < n - 1; p += 1 )
                {
                    y = v[p + 1];
                    z = v[p] += ((z >> 5 ^ y << 2) + (y >> 3 ^ z << 4)) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
                }

                y = v[0];
                // After the loop p equals n - 1, so the last word is keyed with that index.
                z = v[n-1] += ((z >> 5 ^ y << 2) + (y >> 3 ^ z << 4)) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);

            }
        }

        return v;
    }

    /**
     * Returns null when the stored length fails its check; input without the marker is decoded as
     * UTF-8 just as it is.
     */
    public static String decryptText(String str, String key)
    {
        byte[] bytes = Base64.decode(str, Base64.NO_WRAP);
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        byte[] result = decryptBytes(bytes, keyBytes);

        return result != null ? new String(result, StandardCharsets.UTF_8) : null;

    }

    /**
     * Returns the UTF-8 bytes zero-padded to a multiple of four, with four leading zero bytes
     * reserved when needLen is set; "abcde" with needLen gives a 12-byte buffer with the text at
     * offsets 4 to 8.
     */
    public static byte[] stringToBytes(String s, boolean needLen)
    {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        int len = b.length;
        int k = len % INT_BYTES;
        if(needLen)
        {
            len += INT_BYTES;
        }
        int n = k > 0 ? len + (INT_BYTES - k) : len;
        byte[] buffer = new byte[n];

        System.arraycopy(b, 0, buffer , needLen? INT_BYTES : 0, b.length);

        return buffer;
    }

    public static byte[] decrypt(byte[] source, String key)
    {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        return decryptBytes(source, keyBytes);
    }

    public static byte[] decryptBytes(byte[] source, byte[] key)
    {

        // Data without the marker is returned unchanged, so plain input passes straight through.
        if(hasMagicHeader(source))
        {
            int[] keyInt = keyBytesToInts(key);
            byte[] newSource = stripMagicHeader(source);
            int[] sourceInt = bytesToInts(newSource);
            int[] data = decodeBlocks(sourceInt, keyInt);

            // Word 0 holds the plaintext length written by encryptBytes. With 3 words, any length
            // from 0 to 8 passes, and a length outside that range gives null.
            int len = data[0];
            if(len < 0 || ((data.length - 1) * INT_BYTES < len))
            {
                source = null;

            }else {
                newSource = intsToBytes(data);
                source = new byte[len];
                // Skips the four length bytes and drops the zero padding: for length 5, the bytes
                // at offsets 4 to 8 are copied.
                System.arraycopy(newSource, INT_BYTES, source, 0 , len);
            }

        }

        return source;
    }

    public static int[] stringToKeyInts(String key){

        return keyBytesToInts(key.getBytes());
    }

    // key is cut or zero-padded to KEY_LENGTH bytes
    public static int[] keyBytesToInts(byte[] key)
    {
        int n = KEY_LENGTH;
        byte[] temp = new byte[n];
        System.arraycopy(key, 0, temp, 0, Math.min(key.length, n));
        return bytesToInts(temp);
    }

    /**
     * Round-trips the words through bytes, so any word count is cut or padded to exactly four.
     */
    public static int[] intsToKeyInts(int[] key)
    {
        return keyBytesToInts(intsToBytes(key));
    }

    // XXTEA decryption rounds, in place; a single word is left as it is
    public static  int[] decodeBlocks(int[] v, int[] k)
    {
        int p;
        int y;
        int z;
        int rounds;
        int sum;
        int p2;
        int n = v.length;
        if(n > 1)
        {
            rounds = 6 + 52 / n;
            // Starts from the sum the last encryption round reached. Subtracting DELTA once per
            // round brings it to zero after exactly rounds iterations, which ends the loop.
            sum = rounds * DELTA;
            y = v[0];
            z = v[n - 1];
            while(sum != 0)
            {
                int e = sum >> 2 & 3;

                // Walks from the last word down to index 1, the reverse of the encodeBlocks order,
                // so y is always the right neighbour already restored in this pass.
                for(p2 = n - 1; p2 > 0; p2 = p )
                {
                    p = p2 - 1;
                    z = v[p];
                    y = v[p2] -= ((z >> 5 ^ y << 2) + (y >> 3 ^ z << 4)) ^ (sum ^ y) + (k[p2 & 3 ^ e] ^ z);
                }

                z = v[n - 1];
                // p2 is 0 after the loop, the same key index encodeBlocks used for word 0.
                y = v[0] -= ((z >> 5 ^ y << 2) + (y >> 3 ^ z << 4)) ^ (sum ^ y) + (k[p2 & 3 ^ e] ^ z);
                sum -= DELTA;

            }
            return v;
        }else {
            return  v;
        }
    }

    public static boolean hasMagicHeader(byte[] bytes)
    {
        // Input shorter than the marker is treated as unmarked.
        int n = marker.getBytes().length;
        if (bytes.length < n) return false;
        byte[] temp = new byte[n];
        System.arraycopy(bytes, 0, temp, 0, n);
        return new String(temp, StandardCharsets.UTF_8).equals(marker);
    }

    public static byte[] addMagicHeader(byte[] bytes)
    {
        byte[] mark = marker.getBytes();
        int n = mark.length;
        int m = bytes.length;
        byte[] temp = new byte[n + m];
        System.arraycopy(mark, 0, temp, 0, n);
        System.arraycopy(bytes, 0, temp, n, m);

        return temp;
    }

    /**
     * Expects input at least as long as the marker; decryptBytes calls it only after
     * hasMagicHeader has confirmed that.
     */
    public static byte[] stripMagicHeader(byte[] bytes)
    {
        int n = marker.getBytes().length;
        int m = bytes.length - n;
        byte[] temp = new byte[m];
        System.arraycopy(bytes, n, temp, 0, m);

        return temp;
    }

}
