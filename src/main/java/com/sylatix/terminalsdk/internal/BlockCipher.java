/*
 * Encrypts or decrypts one 64-bit block, held as four 16-bit chars, with a 16-round Feistel
 * network that uses an 18-entry subkey array and four byte-indexed S-boxes from CipherTables.
 */
package com.sylatix.terminalsdk.internal;

public class BlockCipher {
    public static int[] cryptBlock(char data[], int[] key, boolean encrypt) {

        int msw = (data[0] << 16) + data[1];
        int lsw = (data[2] << 16) + data[3];
        //Reverse the order of the keys if we're decrypting
        if (!encrypt) {
            reverseKeys(key);
        }

        int swap;
        // Each round XORs one half with a subkey and feeds it through roundFunction into the other
        // half. Decryption runs this same loop over the reversed keys.
        for (int i = 0; i < 16; i ++) {
            swap = msw ^ key[i];
            msw = lsw ^ roundFunction(swap);
            lsw = swap;
        }
        msw ^= key[16];
        lsw ^= key[17];

        int[] output = new int[2];
        output[0] = lsw;
        output[1] = msw;

        data[0] = (char) (lsw >>> 16);
        data[1] = (char) (lsw);
        data[2] = (char) (msw >>> 16);
        data[3] = (char) (msw);

        // Restores the caller's key order, so the array is unchanged once the method returns.
        if (!encrypt) {
            reverseKeys(key);
        }
        return output;
    }

    private static int roundFunction(int input) {
        CipherTables tables = CipherTables.instance;
        return ((tables.sBoxes[0][input >>> 24] + tables.sBoxes[1][(input >>> 16) & 0xFF]) ^ tables.sBoxes[2][(input >>> 8) & 0xFF]) + tables.sBoxes[3][input & 0xFF];
    }

    private static void reverseKeys(int[] keys) {

        for (int i = 0; i < keys.length/2; i ++) {
            int holder = keys[i];
            keys[i] = keys[keys.length - i - 1];
            keys[keys.length - i - 1] = holder;
        }

    }
}
