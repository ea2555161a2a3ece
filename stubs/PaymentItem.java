/*
 * Stand-in for the SDK's buyable item as GameController builds it in getSortedItems:
 * (item id, price, store name, quantity, currency).
 */
final class PaymentItem {

    final String code;
    final String price;
    final String store;
    final String quantity;
    final String currency;

    PaymentItem(String code, String price, String store, String quantity, String currency) {
        this.code = code;
        this.price = price;
        this.store = store;
        this.quantity = quantity;
        this.currency = currency;
    }

    String getCode() {
        return code;
    }

    String getQuantity() {
        return quantity;
    }

    /** The price as the player reads it, e.g. "2.99 EUR". */
    String getPrice() {
        return price + " " + currency;
    }
}
