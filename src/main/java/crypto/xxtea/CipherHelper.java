/*
 * Thin wrappers over XxteaCipher that take keys as int arrays, turning them into little-endian
 * bytes first and returning the input unchanged when the data or key is null or empty.
 */
package crypto.xxtea;

public class CipherHelper {
    static int[] keyCache;
    static boolean enabled = true;

    static byte[] encryptIfEnabled(byte[] source, int[] key){
        if(enabled && source != null && source.length != 0 && key != null && key.length != 0){
            return XxteaCipher.encryptBytes(source,XxteaCipher.intsToBytes(key));
        }

        return source;
    }

    static int[] stringToIntKey(String str)
    {
        return XxteaCipher.stringToInts(str);
    }

    /**
     * Unlike encryption, this does not check enabled; data without the marker header comes back
     * unchanged from decryptBytes.
     */
    static byte[] decryptIfEnabled(byte[] source, int[] key){
        if((source == null || source.length == 0) || (key == null || key.length == 0)){
            return source;
        }
        return XxteaCipher.decryptBytes(source,XxteaCipher.intsToBytes(key));
    }

}
