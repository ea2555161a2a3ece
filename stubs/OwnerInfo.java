/*
 * Stand-in for the SDK's inventory (the type of ClassInfo's `owner` field, SessionManager.getInventory()):
 * the store's name, its currency and its items (ItemEntry).
 */
import java.util.Enumeration;
import java.util.Vector;

final class OwnerInfo {

    private final String name;
    private final String currency;
    final Vector items = new Vector();

    OwnerInfo(String name, String currency) {
        this.name = name;
        this.currency = currency;
    }

    Enumeration getItems() {
        return items.elements();
    }

    String getName() {
        return name;
    }

    String getCurrency() {
        return currency;
    }
}
