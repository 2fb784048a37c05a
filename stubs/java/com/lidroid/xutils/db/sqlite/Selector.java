// Small replacement of xUtils (com.lidroid.xutils) written for this project: only what the app calls.
package com.lidroid.xutils.db.sqlite;

import java.util.List;

/** A query on one class's table: where clause, order, limit and offset, all values as bind arguments. */
public class Selector {
	private final Class<?> entityType;
	private WhereBuilder where;
	private final StringBuilder orderBy = new StringBuilder();
	private int limit = -1;
	private int offset = 0;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(String column, String op, Object value) {
		where = WhereBuilder.b(column, op, value);
		return this;
	}

	public Selector and(String column, String op, Object value) {
		where = where == null ? WhereBuilder.b(column, op, value) : where.and(column, op, value);
		return this;
	}

	/** Adds "OR (group)" to the where clause. */
	public Selector or(WhereBuilder group) {
		where = where == null ? group : where.or(group);
		return this;
	}

	public Selector orderBy(String column, boolean desc) {
		orderBy.append(orderBy.length() == 0 ? " ORDER BY `" : ", `").append(column).append(desc ? "` DESC" : "`");
		return this;
	}

	public Selector limit(int limit) {
		this.limit = limit;
		return this;
	}

	public Selector offset(int offset) {
		this.offset = offset;
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	/** The where clause, or null when none was given. */
	public WhereBuilder getWhereBuilder() {
		return where;
	}

	/** The SELECT statement on tableName; its bind arguments are added to bindArgs. */
	public String toSql(String tableName, List<Object> bindArgs) {
		StringBuilder sql = new StringBuilder("SELECT * FROM `").append(tableName).append('`');
		if (where != null) {
			sql.append(" WHERE ").append(where.getSql());
			bindArgs.addAll(where.getArgs());
		}
		sql.append(orderBy);
		if (limit >= 0 || offset > 0) {
			sql.append(" LIMIT ? OFFSET ?");
			bindArgs.add((long) limit);
			bindArgs.add((long) offset);
		}
		return sql.toString();
	}
}
