/**
 * Flag raised while row-selected images (the promo pictures) are being loaded.
 */
public final class LoadFlags {
    public static boolean loading;
}
