/**
 * 表示一个XML令牌
 */
public class XmlToken {

    /**
     * 令牌类型
     */
    int kind;

    /**
     * 令牌文字
     */
    String text;

    /**
     * Stores the kind code and the text exactly as given, without checks.
     */
    XmlToken(int kind, String text) {
        this.kind = kind;
        this.text = text;
    }
}
