/*
 * Stand-in for the SDK's inventory entry (OwnerInfo.getItems()): the item id, the key of its price entry in the
 * session state (ClassInfo.getField) and the quantity bought at once.
 */
final class ItemEntry {

    private final String id;
    private final String key;
    private final int quantity;

    ItemEntry(String id, String key, int quantity) {
        this.id = id;
        this.key = key;
        this.quantity = quantity;
    }

    String getId() {
        return id;
    }

    String getKey() {
        return key;
    }

    int getQuantity() {
        return quantity;
    }
}
