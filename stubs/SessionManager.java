/*
 * Stand-in for the SDK's server session (sign-in, the shop's price list, billing). Nothing is fetched: the state is
 * a ClassInfo whose entries (ResourceEntry) are the prices, keyed by ItemEntry.getKey(), and,
 * once signed in, the account as its default entry (sort order 0, label = session token); its owner (OwnerInfo) is
 * the inventory. Sign-in takes what GameController's checks passed. Billing answers unpaid.
 */
import java.util.Hashtable;

final class SessionManager {

    /** Test-only switch of the billing stand-in: only a test sets it, and then billing answers paid. */
    static boolean paidForTests;

    /** Key of the price entry of the paid score submission. */
    static final String SCORE_KEY = "score";

    private final ClassInfo state;
    private final Hashtable titles = new Hashtable();

    SessionManager() {
        state = new ClassInfo("Diamond Popstar", "DiamondPopstar", null);
        state.owner = new OwnerInfo("Diamond Popstar", "EUR");
        state.addField(new ResourceEntry(SCORE_KEY, "score", "score", "0.99", "n", 1));
        addItem(GameEventSink.ITEM_ALL, "modes.all", "2.99", "Unlock all modes");
        addItem(GameEventSink.ITEM_FIRST, "modes.1", "1.49", "Unlock mode 1");
        addItem(GameEventSink.ITEM_SECOND, "modes.2", "1.49", "Unlock mode 2");
        addItem(GameEventSink.ITEM_THIRD, "modes.3", "0.99", "Unlock mode 3");
    }

    private void addItem(String id, String key, String price, String title) {
        state.owner.items.addElement(new ItemEntry(id, key, 1));
        state.addField(new ResourceEntry(key, id, "mode", price, "n", 1));
        titles.put(id, title);
    }

    /** The price of the paid score submission, e.g. "0.99 EUR". */
    String getScorePrice() {
        return state.getField(SCORE_KEY).getLabel() + " " + state.owner.getCurrency();
    }

    /** The name of an item as the payment dialog shows it. */
    String getTitle(String id) {
        return (String) titles.get(id);
    }

    ClassInfo getState() {
        return state;
    }

    OwnerInfo getInventory() {
        return state.owner;
    }

    /** Signs in: the account becomes the state's default entry, its label the session token. */
    void signIn(String email) {
        state.addField(new ResourceEntry("account", email, "account", "tqp-" + Integer.toHexString(email.hashCode()), "y", 0));
    }

    /** Billing: unpaid unless a test has set paidForTests. */
    boolean charge() {
        return paidForTests;
    }
}
