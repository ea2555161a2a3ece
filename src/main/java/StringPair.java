/**
 * 字符串对
 */
public final class StringPair {

    /**
     * 第一字符串
     */
    public String first;

    /**
     * 第二字符串
     */
    public String second;

    /**
     * 构造函数
     *
     * @param first  第一字符串
     * @param second 第二字符串
     */
    public StringPair(String first, String second) {
        // Both fields are public and mutable, and null is stored as given.
        this.first = first;
        this.second = second;
    }

}
