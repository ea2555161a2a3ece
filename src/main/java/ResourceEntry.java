/**
 * 资源条目
 */
public final class ResourceEntry {

	String label;
	String code;
	String group;
	String name;
	String upperCase;
	int sortOrder;

	ResourceEntry(String name, String code, String group, String label, String upperCase, int order) {
		this.name = name;
		this.code = code;
		this.group = group;
		this.label = label;
		// The name is converted with toUpperCase, so a null argument throws NullPointerException.
		this.upperCase = upperCase.toUpperCase();
		this.sortOrder = order;
	}

	/**
	 * 获取标签文字
	 */
	public final String getLabel() {
		return label;
	}

}
