/**
 * Callbacks of the online / SDK service ({@link GameEventSink}) to the screen that registered itself.
 */
public interface Listener {

    /** Result of the paid score submission: 1 = done, anything else = failed. */
    void showSubmitResult(int code);

    /** Result of a purchase: 3 = done, anything else = failed. */
    void showSubmitInfo(int code);

    /** The purchase dialog was left: back to the confirm-purchase screen. */
    void openSendScreen();

    /** The score payment dialog was left: reopen the name entry. */
    void closeSubmitResult();

    /** The online high-score list has arrived (empty when there are no entries). */
    void setEntries(TextEntry[] entries);
}
