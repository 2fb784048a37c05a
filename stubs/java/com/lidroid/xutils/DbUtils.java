// Small replacement of xUtils (com.lidroid.xutils) written for this project: only what the app calls.
package com.lidroid.xutils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

/**
 * Keeps objects in a SQLite database in the app's database folder, one table per class, made on first use.
 * Table: @Table(name) or the class's simple name. Columns: the class's own and inherited non-static,
 * non-transient fields of type int, long, boolean (0/1), their boxed types, or String. Key: the field "id" (else "_id"); an int/long key is generated when it is 0 on save
 * and written back into the object; saveOrUpdate replaces the row with the same key. Every value goes
 * to SQLite as a bind argument. Rows are read back into new objects field by field (no-arg constructor).
 */
public class DbUtils {
	private static final List<Class<?>> INTEGER_TYPES = Arrays.<Class<?>> asList(int.class, Integer.class,
			long.class, Long.class, boolean.class, Boolean.class);

	private final SQLiteDatabase database;
	private final Map<Class<?>, TableInfo> tables = new HashMap<Class<?>, TableInfo>();

	private DbUtils(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * Opens a new handle and table cache on every call, whereas xUtils keeps one DbUtils per
	 * database name and returns that same instance again.
	 */
	public static DbUtils create(Context context, String dbName) {
		return new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
	}

	public synchronized void saveOrUpdate(Object entity) throws DbException {
		try {
			save(table(entity.getClass()), entity);
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	public synchronized void saveOrUpdateAll(List<?> entities) throws DbException {
		try {
			database.beginTransaction();
			try {
				for (Object entity : entities)
					save(table(entity.getClass()), entity);
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	/** Deletes the row with the entity's key. */
	public synchronized void delete(Object entity) throws DbException {
		try {
			TableInfo t = table(entity.getClass());
			Object key = sqlValue(t.requireKey().get(entity));
			if (key != null)
				database.execSQL("DELETE FROM `" + t.name + "` WHERE `" + t.key.getName() + "` = ?", new Object[] { key });
		} catch (RuntimeException | IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	/** Deletes the rows that match (all rows when where is null). */
	public synchronized void delete(Class<?> entityType, WhereBuilder where) throws DbException {
		try {
			List<Object> args = new ArrayList<Object>();
			String sql = "DELETE FROM `" + table(entityType).name + "`" + whereClause(where, args);
			database.execSQL(sql, args.toArray());
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	/** The object with that key, or null. */
	public synchronized <T> T findById(Class<T> entityType, Object id) throws DbException {
		try {
			TableInfo t = table(entityType);
			String sql = "SELECT * FROM `" + t.name + "` WHERE `" + t.requireKey().getName() + "` = ? LIMIT 1";
			return first(read(entityType, sql, Collections.singletonList(sqlValue(id))));
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	/** The first object that matches, or null. */
	public synchronized <T> T findFirst(Class<T> entityType, WhereBuilder where) throws DbException {
		try {
			List<Object> args = new ArrayList<Object>();
			String sql = "SELECT * FROM `" + table(entityType).name + "`" + whereClause(where, args) + " LIMIT 1";
			return first(read(entityType, sql, args));
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	/** All objects of the class; an empty list when there are none. */
	public synchronized <T> List<T> findAll(Class<T> entityType) throws DbException {
		return findAll(entityType, null);
	}

	/** The objects that match; an empty list when none do. */
	public synchronized <T> List<T> findAll(Class<T> entityType, WhereBuilder where) throws DbException {
		try {
			List<Object> args = new ArrayList<Object>();
			// Reading creates the table if it is missing, so this gives an empty list where xUtils
			// returns null for a table that does not exist yet.
			String sql = "SELECT * FROM `" + table(entityType).name + "`" + whereClause(where, args);
			return read(entityType, sql, args);
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	/** The objects the selector picks, in its order; an empty list when none. */
	@SuppressWarnings("unchecked")
	public synchronized <T> List<T> findAll(Selector selector) throws DbException {
		try {
			Class<T> entityType = (Class<T>) selector.getEntityType();
			List<Object> args = new ArrayList<Object>();
			String sql = selector.toSql(table(entityType).name, args);
			return read(entityType, sql, args);
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	/** How many rows match the selector's where clause (its order, limit and offset are not applied). */
	public synchronized long count(Selector selector) throws DbException {
		return count(selector.getEntityType(), selector.getWhereBuilder());
	}

	public synchronized long count(Class<?> entityType, WhereBuilder where) throws DbException {
		try {
			List<Object> args = new ArrayList<Object>();
			String sql = "SELECT COUNT(*) FROM `" + table(entityType).name + "`" + whereClause(where, args);
			Cursor cursor = query(sql, args);
			try {
				return cursor.moveToFirst() ? cursor.getLong(0) : 0;
			} finally {
				cursor.close();
			}
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	// ---- mapping ----

	private static final class TableInfo {
		final String name;
		final Map<String, Field> columns = new LinkedHashMap<String, Field>();
		final Field key;
		final boolean generatedKey;

		TableInfo(Class<?> type) {
			Table table = type.getAnnotation(Table.class);
			name = table != null ? table.name() : type.getSimpleName();
			for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					int m = f.getModifiers();
					// Fields of any other type, such as float, double, Date or byte[], are skipped
					// here and never stored, whereas xUtils maps those types to columns too.
					if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || columnType(f) == null
							|| columns.containsKey(f.getName()))
						continue;
					f.setAccessible(true);
					columns.put(f.getName(), f);
				}
			}
			// The key is found only by the names id and _id; xUtils also takes a field marked with
			// its @Id annotation.
			key = columns.containsKey("id") ? columns.get("id") : columns.get("_id");
			Class<?> k = key == null ? null : key.getType();
			generatedKey = k == int.class || k == Integer.class || k == long.class || k == Long.class;
		}

		Field requireKey() {
			if (key == null)
				throw new IllegalStateException(name + " has no id or _id column");
			return key;
		}

		String createSql() {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS `").append(name).append("` (");
			boolean firstColumn = true;
			for (Field f : columns.values()) {
				sql.append(firstColumn ? "`" : ", `").append(f.getName()).append("` ").append(columnType(f));
				if (f == key)
					sql.append(generatedKey ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
				firstColumn = false;
			}
			return sql.append(')').toString();
		}
	}

	private static String columnType(Field f) {
		Class<?> type = f.getType();
		if (INTEGER_TYPES.contains(type))
			return "INTEGER";
		return type == String.class ? "TEXT" : null;
	}

	private TableInfo table(Class<?> type) {
		TableInfo t = tables.get(type);
		if (t == null) {
			t = new TableInfo(type);
			database.execSQL(t.createSql());
			tables.put(type, t);
		}
		return t;
	}

	private void save(TableInfo t, Object entity) {
		try {
			List<String> names = new ArrayList<String>();
			List<Object> values = new ArrayList<Object>();
			boolean generate = false;
			for (Field f : t.columns.values()) {
				Object value = sqlValue(f.get(entity));
				if (f == t.key && t.generatedKey && (value == null || ((Number) value).longValue() == 0)) {
					generate = true;
					continue;
				}
				names.add("`" + f.getName() + "`");
				values.add(value);
			}
			String sql = "INSERT OR REPLACE INTO `" + t.name + "` (" + String.join(",", names) + ") VALUES ("
					+ String.join(",", Collections.nCopies(names.size(), "?")) + ")";
			SQLiteStatement statement = database.compileStatement(sql);
			try {
				for (int i = 0; i < values.size(); i++)
					DatabaseUtils.bindObjectToProgram(statement, i + 1, values.get(i));
				long rowId = statement.executeInsert();
				if (generate) {
					Class<?> k = t.key.getType();
					t.key.set(entity, k == int.class || k == Integer.class ? (Object) (int) rowId : (Object) rowId);
				}
			} finally {
				statement.close();
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private <T> List<T> read(Class<T> entityType, String sql, List<Object> args) {
		TableInfo t = table(entityType);
		List<T> list = new ArrayList<T>();
		Cursor cursor = query(sql, args);
		try {
			while (cursor.moveToNext()) {
				T entity = newInstance(entityType);
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					Field f = t.columns.get(cursor.getColumnName(i));
					if (f != null && !cursor.isNull(i))
						f.set(entity, columnValue(f.getType(), cursor, i));
				}
				list.add(entity);
			}
			return list;
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
		}
	}

	private static Object columnValue(Class<?> type, Cursor cursor, int i) {
		if (type == int.class || type == Integer.class)
			return cursor.getInt(i);
		if (type == long.class || type == Long.class)
			return cursor.getLong(i);
		if (type == boolean.class || type == Boolean.class)
			return cursor.getInt(i) != 0;
		return cursor.getString(i);
	}

	/** A query whose arguments are bound with their own types (numbers as numbers, not text). */
	private Cursor query(String sql, final List<Object> args) {
		return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
			@Override
			public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
				for (int i = 0; i < args.size(); i++)
					DatabaseUtils.bindObjectToProgram(query, i + 1, args.get(i));
				return new SQLiteCursor(driver, editTable, query);
			}
		}, sql, null, null);
	}

	private static String whereClause(WhereBuilder where, List<Object> args) {
		if (where == null || where.getSql().length() == 0)
			return "";
		args.addAll(where.getArgs());
		return " WHERE " + where.getSql();
	}

	private static Object sqlValue(Object value) {
		return value instanceof Boolean ? ((Boolean) value) ? 1L : 0L : value;
	}

	private static <T> T newInstance(Class<T> type) {
		try {
			Constructor<T> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(type.getName() + " needs a no-argument constructor", e);
		}
	}

	private static <T> T first(List<T> list) {
		return list.isEmpty() ? null : list.get(0);
	}
}
