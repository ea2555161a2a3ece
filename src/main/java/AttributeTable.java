import java.util.Hashtable;

/**
 * 标签的属性表 (属性名 -> 属性值)
 */
public class AttributeTable extends Hashtable {
}
