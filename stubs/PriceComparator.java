/*
 * Stand-in for the SDK's comparator of buyable items (used by Codec.sort in GameController.getSortedItems):
 * cheapest first, by the price text ("2.99") read as cents.
 */
final class PriceComparator {

    int compare(Object a, Object b) {
        return cents(((PaymentItem) a).price) - cents(((PaymentItem) b).price);
    }

    /** "2.99" -> 299, "3" -> 300, "0.5" -> 50; other characters are skipped. */
    static int cents(String price) {
        int whole = 0;
        int fraction = 0;
        int digits = -1;
        for (int i = 0; i < price.length(); i++) {
            final char c = price.charAt(i);
            if ((c == '.') || (c == ',')) {
                digits = 0;
            } else if ((c >= '0') && (c <= '9')) {
                if (digits < 0) {
                    whole = whole * 10 + (c - '0');
                } else if (digits < 2) {
                    fraction = fraction * 10 + (c - '0');
                    digits++;
                }
            }
        }
        if (digits == 1) {
            fraction *= 10;
        }
        return whole * 100 + fraction;
    }
}
