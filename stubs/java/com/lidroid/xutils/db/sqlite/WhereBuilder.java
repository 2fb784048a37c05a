// Small replacement of xUtils (com.lidroid.xutils) written for this project: only what the app calls.
package com.lidroid.xutils.db.sqlite;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A where clause with ? placeholders and its bind arguments. Operators may be written padded ("  in",
 * " <> "); "in"/"not in" take a Collection or an array and expand to (?,?,...); a null value makes
 * "=" IS NULL and "<>"/"!=" IS NOT NULL. A Boolean binds as 1/0, a Date as its milliseconds.
 * Columns are written in backticks, so SQLite reports an unknown column instead of reading it as text.
 */
public class WhereBuilder {
	private static final List<String> OPERATORS = Arrays.asList("=", "<>", "!=", "<", ">", "<=", ">=", "LIKE");

	private final StringBuilder sql = new StringBuilder();
	private final List<Object> args = new ArrayList<Object>();

	private WhereBuilder() {
	}

	public static WhereBuilder b(String column, String op, Object value) {
		return new WhereBuilder().append(null, column, op, value);
	}

	public WhereBuilder and(String column, String op, Object value) {
		return append("AND", column, op, value);
	}

	public WhereBuilder or(String column, String op, Object value) {
		return append("OR", column, op, value);
	}

	/** Adds "OR (group)"; Selector.or uses it. */
	WhereBuilder or(WhereBuilder group) {
		sql.append(" OR (").append(group.sql).append(')');
		args.addAll(group.args);
		return this;
	}

	/** The clause without the word WHERE. */
	public String getSql() {
		return sql.toString();
	}

	public List<Object> getArgs() {
		return args;
	}

	private WhereBuilder append(String conjunction, String column, String op, Object value) {
		if (conjunction != null)
			sql.append(' ').append(conjunction).append(' ');
		sql.append('`').append(column).append('`');
		String operator = op.trim().replaceAll("\\s+", " ").toUpperCase(Locale.US);
		if (operator.equals("IN") || operator.equals("NOT IN")) {
			sql.append(' ').append(operator).append(" (");
			List<Object> values = asList(value);
			for (int i = 0; i < values.size(); i++) {
				sql.append(i == 0 ? "?" : ",?");
				args.add(toSqlValue(values.get(i)));
			}
			sql.append(')');
		} else if (value == null && operator.equals("=")) {
			sql.append(" IS NULL");
		} else if (value == null && (operator.equals("<>") || operator.equals("!="))) {
			sql.append(" IS NOT NULL");
		} else if (OPERATORS.contains(operator)) {
			sql.append(' ').append(operator).append(" ?");
			args.add(toSqlValue(value));
		} else {
			throw new IllegalArgumentException("unknown operator: " + op);
		}
		return this;
	}

	private static List<Object> asList(Object value) {
		List<Object> list = new ArrayList<Object>();
		if (value instanceof Collection) {
			list.addAll((Collection<?>) value);
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++)
				list.add(Array.get(value, i));
		} else if (value != null) {
			list.add(value);
		}
		return list;
	}

	private static Object toSqlValue(Object value) {
		if (value instanceof Boolean)
			return ((Boolean) value) ? 1L : 0L;
		if (value instanceof Date)
			return ((Date) value).getTime();
		return value;
	}
}
