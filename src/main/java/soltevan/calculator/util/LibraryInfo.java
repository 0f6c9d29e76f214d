package soltevan.calculator.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the function library: a category, a subcategory or a function. Parents named "All"
 * mean none. Entries are equal when their names are.
 */
public class LibraryInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String description;
	private final String category;
	private final String subcategory;
	/**
	 * Definitions of a function entry, one a line, e.g. "area(r)=pi*r^2"; empty for categories.
	 */
	private final String functions;

	/**
	 * A name-only key for lookups.
	 */
	public LibraryInfo(String name) {
		this(name, "");
	}

	/**
	 * A category.
	 */
	public LibraryInfo(String name, String description) {
		this(name, description, "All");
	}

	/**
	 * A subcategory of the given category.
	 */
	public LibraryInfo(String name, String description, String category) {
		this(name, "", description, category, "All");
	}

	/**
	 * A function made from its definitions; its name is the text of the first one before "(" or
	 * "=", so "area(r)=pi*r^2" is named "area".
	 */
	public LibraryInfo(String functions, String description, String category, String subcategory) {
		this(functions.trim().split("[(=\\r\\n]", 2)[0].trim(), functions.trim(), description, category, subcategory);
	}

	private LibraryInfo(String name, String functions, String description, String category, String subcategory) {
		this.name = name;
		this.functions = functions;
		this.description = description;
		this.category = category;
		this.subcategory = subcategory;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getCategory() {
		return category;
	}

	public String getSubcategory() {
		return subcategory;
	}

	public String getFunctions() {
		return functions;
	}

	/**
	 * The definitions, one per line; blank lines are left out.
	 */
	public String[] getFunctionsAsArray() {
		List<String> list = new ArrayList<String>();
		for (String line : functions.split("\\R")) {
			if (!line.trim().isEmpty()) {
				list.add(line.trim());
			}
		}
		return list.toArray(new String[0]);
	}

	/**
	 * True for a definition without parameters, such as "g=9.81": there is an "=" and no "(" before it.
	 */
	public boolean isVariable() {
		int eqIndex = functions.indexOf('=');
		int bracketIndex = functions.indexOf('(');
		return eqIndex != -1 && (bracketIndex == -1 || bracketIndex > eqIndex);
	}

	/**
	 * Where the entry lives, e.g. "Library > Geometry > Circles > area"; parents named "All" are left out.
	 */
	public String toPathString() {
		return "Library" + (category.equals("All") ? "" : " > " + category)
				+ (subcategory.equals("All") ? "" : " > " + subcategory) + " > " + name;
	}

	/**
	 * Compares names; a String is compared with the name, as LibraryPanel compares with "All".
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof LibraryInfo) {
			return name.equals(((LibraryInfo) obj).name);
		}
		return name.equals(obj);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
