/*
 * Describes one object by its name, id, modifier list, method strings and named fields, and turns
 * it into a single XML element. The constructor splits a comma-separated modifier string.
 * addMethod and addField fill the collections afterwards, and toXml reads all of them, so its
 * output reflects whatever was added before the call. Fields sit in a Hashtable keyed by name, so
 * they are written in that table's enumeration order, not the order they were added.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/********************************************************************************
 * An object with methods, fields and modifiers that can be written as XML.
 ********************************************************************************/
public final class ClassInfo
{
	String name;

	String id;

	OwnerInfo owner;

	private Vector methods;

	/**
	 * Keyed by ResourceEntry.name; adding a second entry with the same name replaces the first.
	 */
	private Hashtable fields;

	private Vector modifiers;

	ClassInfo(final String name, final String id, final String modifiers)
	{
		this.name = name;
		this.id = id;
		methods = new Vector();
		fields = new Hashtable();
		this.modifiers = new Vector();
		
		// Splits on each comma, so "public,final" gives the elements "public" and "final"; a null
		// or zero-length string leaves the list empty.
		String last = modifiers;
		if (last != null && last.length() > 0)
		{
			int pos = last.indexOf(",");
			while (pos >= 0)
			{
				this.modifiers.addElement(last.substring(0, pos));
				last = last.substring(pos + 1, last.length());
				pos = last.indexOf(",");
			}
			// The text after the last comma, or the whole string when there is no comma, becomes
			// the final modifier.
			this.modifiers.addElement(last);
		}
	}

	final void addMethod(final String method)
	{
		methods.addElement(method);
	}

	public final Enumeration getMethods()
	{
		return methods.elements();
	}

	final void addField(final ResourceEntry fi)
	{
		fields.put(fi.name, fi);
	}

	public final ResourceEntry getField(final String name)
	{
		return (ResourceEntry) fields.get(name);
	}

	public final ResourceEntry getStaticField()
	{
		// Returns the first entry with sortOrder 0 in Hashtable order, so with several such
		// entries which one comes back is not fixed; returns null when there is none.
		for (final Enumeration en = fields.elements(); en.hasMoreElements();)
		{
			final ResourceEntry ri = (ResourceEntry) en.nextElement();
			if (ri.sortOrder == 0)
				return ri;
		}
		return null;
	}

	public final Enumeration getModifiers()
	{
		return modifiers.elements();
	}

	public final boolean hasModifier(final String mod)
	{
		return modifiers.contains(mod);
	}

	public final String getId()
	{
		return id;
	}

	final String toXml()
	{
		StringBuffer sb = new StringBuffer();

		sb.append("<o id=\"").append(escape(id)).append("\" n=\"").append(escape(name))
				.append("\" mn=\"");
		final Enumeration mods = modifiers.elements();
		// The guard removes the trailing comma only when something was appended, so a list of
		// "public" and "final" gives mn="public,final" and an empty list leaves the attribute
		// empty.
		if (mods.hasMoreElements())
		{
			while (mods.hasMoreElements())
			{
				sb.append(escape((String) mods.nextElement())).append(",");
			}
			sb.deleteCharAt(sb.length() - 1);
		}
		sb.append("\">");
		// add all sub-methods and fields
		for (final Enumeration en = methods.elements(); en.hasMoreElements();)
			sb.append("<sm>").append(escape((String) en.nextElement())).append("</sm>");
		for (final Enumeration en = fields.elements(); en.hasMoreElements();)
		{
			final ResourceEntry field = (ResourceEntry) en.nextElement();
			// Entries with sortOrder 0 become s elements and all others l elements; each carries
			// the entry's name, code, group, label and upperCase values as escaped attributes.
			sb.append("<").append(
					field.sortOrder == 0 ? "s" : "l")
					.append(" ").append("id=\"").append(escape(field.name)).append(
							"\" k=\"").append(escape(field.code)).append("\" sc=\"")
					.append(escape(field.group)).append("\" pr=\"").append(escape(field.label))
					.append("\" bt=\"").append(escape(field.upperCase)).append("\"/>");
		}
		sb.append("</o>");

		return sb.toString();
	}

	// Writes a value as XML text: the markup characters become entities
	private static String escape(final String value)
	{
		// The ampersand is replaced first; doing it later would turn the entities made by the
		// other replacements into &amp;lt; and the like.
		final String amp = TextBundle.replace(value, "&", "&amp;");
		return TextBundle.replace(TextBundle.replace(TextBundle.replace(amp, "<", "&lt;"), ">", "&gt;"), "\"", "&quot;");
	}

	public final boolean equals(Object obj)
	{
		if (!(obj instanceof ClassInfo))
			return false;
		final ClassInfo other = (ClassInfo) obj;
		// Two objects are equal when both name and id match; modifiers, methods and fields are not
		// compared.
		if (other.name.equals(name) && other.id.equals(id))
			return true;
		return false;
	}

	public final String toString()
	{
		return name;
	}
}
