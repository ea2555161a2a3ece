/*
 * Checks the SDK helpers that work without a running MIDlet: the Codec cipher and sort,
 * GameController's e-mail check and GameEventSink's key mapping.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The SDK rules that need no running MIDlet: the nickname cipher, the price order, the e-mail check, the keys. */
public class SdkRulesTest {

    @Test
    public void codecEncryptsAndDecryptsWithTheSameKey() throws Exception {
        byte[] plain = "Gem Master 2000".getBytes("UTF-8");
        byte[] scrambled = Codec.encrypt(plain, Codec.key());
        // ISO-8859-1 maps each byte to one char, so any plain "Gem" left in the output would show;
        // the same key applied again restores the bytes, and another key gives different bytes.
        assertFalse(new String(scrambled, "ISO-8859-1").contains("Gem"));
        assertArrayEquals(plain, Codec.encrypt(scrambled, Codec.key()));
        assertFalse(java.util.Arrays.equals(scrambled, Codec.encrypt(plain, "other".getBytes())));
    }

    @Test
    public void codecSortsCheapestFirstKeepingTies() {
        PaymentItem a = new PaymentItem("a", "10.00", "s", "1", "EUR");
        PaymentItem b = new PaymentItem("b", "9.99", "s", "1", "EUR");
        PaymentItem c = new PaymentItem("c", "0.5", "s", "1", "EUR");
        PaymentItem d = new PaymentItem("d", "9.99", "s", "1", "EUR");
        Object[] items = {a, b, c, d};
        Codec.sort(items, new PriceComparator());
        // Prices compare as numbers, because as strings "10.00" would sort before "9.99"; the two
        // 9.99 items keep their input order, b before d.
        assertArrayEquals(new Object[] {c, b, d, a}, items);
    }

    @Test
    public void emailCheck() {
        assertTrue(GameController.isValidEmail(null, "ann.lee@mail.example.com"));
        assertFalse(GameController.isValidEmail(null, "ann.lee"));
        assertFalse(GameController.isValidEmail(null, "ann@example"));
        assertFalse(GameController.isValidEmail(null, "a@b@c.com"));
        assertFalse(GameController.isValidEmail(null, "ann lee@example.com"));
        assertFalse(GameController.isValidEmail(null, ""));
    }

    @Test
    public void rawKeysBecomeSdkActions() {
        // The codes -1 to -7 map in order to 64 to 70, and 53 maps to 0, the value
        // BoardController.getKeyAt returns for no action.
        int[] raw = {-1, -2, -3, -4, -5, -6, -7, 53};
        int[] action = {64, 65, 66, 67, 68, 69, 70, 0};
        for (int i = 0; i < raw.length; i++) {
            assertEquals(action[i], GameEventSink.toAction(raw[i]));
        }
    }
}
