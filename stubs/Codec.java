/*
 * Stand-in for the SDK's codec helpers that GameController calls: key() and encrypt() scramble the nickname kept in
 * the SDK's record store (RC4, a stream cipher: encrypting the scrambled bytes again with the same key gives the
 * plain bytes back), sort() orders the buyable items.
 */
final class Codec {

    private Codec() {
    }

    /** The key of the stored nickname. */
    static byte[] key() {
        return new byte[] {'t', 'q', 'p', '.', 'P', 'o', 'p', 's', 't', 'a', 'r', 0x5a, 0x13, 0x7e};
    }

    /** RC4: returns data xor the key stream; applied twice with the same key it gives data back. */
    static byte[] encrypt(byte[] data, byte[] key) {
        final int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
            final int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        final byte[] out = new byte[data.length];
        for (int n = 0, i = 0, j = 0; n < data.length; n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            final int t = s[i];
            s[i] = s[j];
            s[j] = t;
            out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }

    /** Sorts in place, ascending by the comparator; equal items keep their order (insertion sort). */
    static void sort(Object[] items, PriceComparator comparator) {
        for (int i = 1; i < items.length; i++) {
            final Object item = items[i];
            int j = i - 1;
            while ((j >= 0) && (comparator.compare(items[j], item) > 0)) {
                items[j + 1] = items[j];
                j--;
            }
            items[j + 1] = item;
        }
    }
}
