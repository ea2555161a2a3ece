/**
 * Callback receiving a result id together with an accompanying object.
 */
public interface ResultCallback {
    /**
     * The id comes first, and context is whatever object the caller pairs with it.
     */
    void onResult(int screenId, Object context);
}
