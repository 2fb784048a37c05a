// Small replacement of xUtils (com.lidroid.xutils) written for this project: only what the app calls.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * A where clause with ? placeholders and its bind arguments. Operators may be written padded ("  in",
 * " <> "); "in"/"not in" take a Collection and expand to (?,?,...); a null value makes "=" IS NULL.
 * A Boolean binds as 1/0.
 * Columns are written in backticks, so SQLite reports an unknown column instead of reading it as text.
 */
public class WhereBuilder {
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
			String marks = "";
			for (Object v : (Collection<?>) value) {
				marks += marks.isEmpty() ? "?" : ",?";
				args.add(v);
			}
			sql.append(marks).append(')');
		} else if (value == null && operator.equals("=")) {
			sql.append(" IS NULL");
		} else {
			sql.append(' ').append(operator).append(" ?");
			args.add(value instanceof Boolean ? ((Boolean) value) ? 1L : 0L : value);
		}
		return this;
	}
}
