/*
 * STAND-IN for ADempiere's seed database (no registry serves it): writes, as SQL on standard output,
 * the host's tables and their dictionary (AD_Table, AD_Column, AD_Element, AD_Sequence), read from
 * the I_ interfaces of the host jar (io.github.adempiere:base) by reflection, without initialising
 * them. Run at setup time by stubs/host.sh; its output is not kept in git.
 */
package stub;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarFile;

public class Dictionary {

	static final String PACKAGE = "org.adempiere.core.domains.models";

	public static void main(String[] args) throws Exception {
		ClassLoader loader = Dictionary.class.getClassLoader();
		String dir = PACKAGE.replace('.', '/') + "/";
		List<String> names = new ArrayList<>();
		try (JarFile jar = ((JarURLConnection) loader.getResource(dir + "I_C_Order.class").openConnection()).getJarFile()) {
			jar.stream().map(e -> e.getName()).filter(n -> n.startsWith(dir + "I_") && n.endsWith(".class"))
					.forEach(n -> names.add(n.substring(dir.length() + 2, n.length() - 6)));
		}
		Collections.sort(names);
		StringBuilder ddl = new StringBuilder(), tables = new StringBuilder(), columns = new StringBuilder(),
				sequences = new StringBuilder(), elements = new StringBuilder();
		Map<String, Integer> elementIds = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		int tableId = 100, columnId = 100;
		for (String table : names) {
			Class<?> type = Class.forName(PACKAGE + ".I_" + table, false, loader);
			Map<String, Class<?>> cols = new LinkedHashMap<>();
			for (Field f : type.getFields())
				if (f.getName().startsWith("COLUMNNAME_"))
					cols.put(f.getName().substring(11), javaType(type, f.getName().substring(11)));
			String key = cols.containsKey(table + "_ID") ? table + "_ID" : null;
			tableId++;
			tables.append(tableId).append('\t').append(table).append('\t').append(table).append('\n');
			if (key != null)
				sequences.append(tableId).append('\t').append(table).append('\n');
			ddl.append("CREATE TABLE ").append(table).append(" (");
			String sep = "";
			for (Map.Entry<String, Class<?>> col : cols.entrySet()) {
				String name = col.getKey();
				Class<?> c = col.getValue();
				boolean isKey = name.equals(key);
				boolean parent = key == null && c == int.class && name.endsWith("_ID") && !name.startsWith("AD_Client")
						&& !name.startsWith("AD_Org");
				// Each column gets one of eight display types, chosen only from its Java type and
				// name. ADempiere's own dictionary also uses list, table, search and button
				// references.
				int reference = isKey ? 13 : c == int.class ? (name.endsWith("_ID") ? 19 : 11) : c == BigDecimal.class ? 12
						: c == Timestamp.class ? 16 : c == boolean.class ? 20 : c == byte[].class ? 23 : 10;
				String sqlType = c == int.class ? "NUMERIC(10)" : c == BigDecimal.class ? "NUMERIC DEFAULT 0"
						: c == Timestamp.class ? "TIMESTAMP" : c == byte[].class ? "BYTEA"
						: c == boolean.class ? "CHAR(1) DEFAULT " + (name.equals("IsActive") ? "'Y'" : "'N'") : "VARCHAR";
				String defaultValue = c == boolean.class ? (name.equals("IsActive") ? "Y" : "N")
						: c == BigDecimal.class ? "0" : name.equals("DocStatus") ? "DR" : name.equals("DocAction") ? "CO" : "\\N";
				if (name.equals("Created") || name.equals("Updated"))
					sqlType += " DEFAULT now()";
				else if (name.equals("CreatedBy") || name.equals("UpdatedBy") || name.equals("AD_Org_ID"))
					sqlType += " DEFAULT 0";
				else if (name.equals("AD_Client_ID"))
					sqlType += " DEFAULT 1000000";
				ddl.append(sep).append('"').append(name.toLowerCase()).append("\" ").append(sqlType).append(isKey ? " PRIMARY KEY" : "");
				sep = ", ";
				Integer element = elementIds.get(name);
				if (element == null) {
					element = elementIds.size() + 100;
					elementIds.put(name, element);
					elements.append(element).append('\t').append(name).append('\n');
				}
				columns.append(++columnId).append('\t').append(tableId).append('\t').append(element).append('\t').append(name)
						.append('\t').append(reference).append('\t').append(c == String.class ? 4000 : 22).append('\t')
						.append(isKey ? 'Y' : 'N').append('\t').append(parent ? 'Y' : 'N').append('\t').append(defaultValue).append('\n');
			}
			ddl.append(");\n");
		}
		System.out.print(ddl);
		copy("AD_Table (AD_Table_ID, TableName, Name)", tables);
		copy("AD_Element (AD_Element_ID, ColumnName)", elements);
		copy("AD_Column (AD_Column_ID, AD_Table_ID, AD_Element_ID, ColumnName, AD_Reference_ID, FieldLength, IsKey, IsParent, DefaultValue)", columns);
		copy("AD_Sequence (AD_Sequence_ID, Name)", sequences);
		System.out.println("UPDATE AD_Table SET AD_Client_ID=0, AccessLevel='3', EntityType='D', ReplicationType='L', IsDeleteable='Y';");
		System.out.println("UPDATE AD_Element SET AD_Client_ID=0, Name=ColumnName, PrintName=ColumnName, EntityType='D';");
		System.out.println("UPDATE AD_Column SET AD_Client_ID=0, Name=ColumnName, EntityType='D', IsUpdateable='Y', IsAllowLogging='Y', IsEncrypted='N', Version=0;");
		System.out.println("UPDATE AD_Sequence SET AD_Client_ID=0, IsTableID='Y', IsAutoSequence='Y', IncrementNo=1, StartNo=5000000,"
				+ " CurrentNext=5000000, CurrentNextSys=5000000;");
	}

	/** The getter's return type names the column's type; ids stay numeric, a column without a getter is text. */
	static Class<?> javaType(Class<?> type, String column) {
		if (column.endsWith("_ID"))
			return int.class;
		String[] getters = { "get" + column, "is" + column, "is" + column.replaceFirst("^Is", "") };
		for (String getter : getters) {
			try {
				Method m = type.getMethod(getter);
				if (m.getReturnType() == Integer.class || m.getReturnType() == Object.class)
					return String.class;
				return m.getReturnType();
			} catch (NoSuchMethodException e) {
				// next form
			}
		}
		return String.class;
	}

	static void copy(String target, StringBuilder rows) {
		System.out.println("COPY " + target + " FROM stdin;");
		System.out.print(rows);
		System.out.println("\\.");
	}
}
