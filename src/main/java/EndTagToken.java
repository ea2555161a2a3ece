/**
 * 表示一个XML闭合标签令牌
 *
 */
public class EndTagToken extends XmlToken {

    /**
     * 属性表
     */
    AttributeTable attributes;
    /**
     * 上下文字符串
     */
    String content;
    /**
     * 标签名字符串
     */
    String name;

    /**
     * 构造函数
     *
     * @param kind       令牌类型
     * @param attributes 属性表
     * @param content    上下文
     * @param name       标签名
     */
    public EndTagToken(int kind, AttributeTable attributes, String content, String name) {
        //父类构造
        super(kind, null);
        //设置属性表
        this.attributes = attributes;
        //设置上下文
        this.content = content == null ? "" : content;
        //设置标签名
        this.name = name;
    }

    /**
     * 获取此闭合标签名
     */
    public final String getName() {
        return name;
    }

    /**
     * 生成闭合标签字符串
     */
    public String toString() {
        // Only the tag name is rendered. Attributes and content are left out, and a null name
        // prints as "null" through string concatenation.
        return "EndTag </" + name + ">";
    }


}
