/* Stand-in for LitePal (org.litepal): the LitePal 1.x model base that the app calls. Each model
 * class gets a table of its own on Android's SQLite, made from its fields on first use; values
 * always travel as SQL parameters. The database name and the models come from assets/litepal.xml. */
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.nornenix.ebook.app.app.AppContext;

import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataSupport {

    /** The row id, 0 until the model is saved. */
    private transient long baseObjId;

    private static Context dbContext;
    private static SQLiteDatabase db;
    private static final Set<Class<?>> tables = new HashSet<>();

    /** Inserts the model, or updates its row when it has one. */
    public boolean save() {
        SQLiteDatabase d = db(getClass());
        List<Field> fields = fields(getClass());
        StringBuilder sql = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (Field f : fields) {
            sql.append(sql.length() == 0 ? "" : ",").append(quote(f.getName())).append(baseObjId == 0 ? "" : "=?");
            marks.append(marks.length() == 0 ? "?" : ",?");
        }
        String table = quote(getClass().getSimpleName());
        SQLiteStatement st = d.compileStatement(baseObjId == 0
                ? (fields.isEmpty() ? "INSERT INTO " + table + " DEFAULT VALUES"
                        : "INSERT INTO " + table + " (" + sql + ") VALUES (" + marks + ")")
                : "UPDATE " + table + " SET " + sql + " WHERE id=?");
        try {
            int i = 1;
            for (Field f : fields) {
                bind(st, i++, f.get(this));
            }
            if (baseObjId == 0) {
                baseObjId = st.executeInsert();
                return baseObjId > 0;
            }
            st.bindLong(i, baseObjId);
            return st.executeUpdateDelete() > 0;
        } catch (IllegalAccessException e) {
            // Here a reflection failure throws and SQLite errors pass straight through. LitePal's
            // save() instead returns false when saving fails, and only its saveThrows() throws.
            throw new IllegalStateException(e);
        } finally {
            st.close();
        }
    }

    /** Deletes the model's row; the model counts as unsaved afterwards. */
    public int delete() {
        if (baseObjId == 0) {
            return 0;
        }
        int n = deleteAll(getClass(), "id = ?", String.valueOf(baseObjId));
        baseObjId = 0;
        return n;
    }

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery().where(conditions);
    }

    public static ClusterQuery order(String column) {
        return new ClusterQuery().order(column);
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return query(modelClass, null, null, null);
    }

    public static <T> T findFirst(Class<T> modelClass) {
        List<T> list = query(modelClass, null, "id", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        SQLiteDatabase d = db(modelClass);
        return d.delete(quote(modelClass.getSimpleName()), clause(conditions), args(conditions));
    }

    /** Sets the columns named by the values' keys on every row that matches the conditions. */
    public static int updateAll(Class<?> modelClass, ContentValues values, String... conditions) {
        SQLiteDatabase d = db(modelClass);
        StringBuilder sql = new StringBuilder("UPDATE ").append(quote(modelClass.getSimpleName())).append(" SET ");
        List<Object> bindings = new ArrayList<>();
        for (String key : values.keySet()) {
            sql.append(bindings.isEmpty() ? "" : ",").append(quote(key)).append("=?");
            bindings.add(values.get(key));
        }
        String where = clause(conditions);
        if (where != null) {
            sql.append(" WHERE ").append(where);
            for (int i = 1; i < conditions.length; i++) {
                bindings.add(conditions[i]);
            }
        }
        SQLiteStatement st = d.compileStatement(sql.toString());
        try {
            for (int i = 0; i < bindings.size(); i++) {
                bind(st, i + 1, bindings.get(i));
            }
            return st.executeUpdateDelete();
        } finally {
            st.close();
        }
    }

    public static <T extends DataSupport> void saveAll(Collection<T> models) {
        if (models == null || models.isEmpty()) {
            return;
        }
        SQLiteDatabase d = db(models.iterator().next().getClass());
        d.beginTransaction();
        try {
            for (T model : models) {
                model.save();
            }
            d.setTransactionSuccessful();
        } finally {
            d.endTransaction();
        }
    }

    static <T> List<T> query(Class<T> modelClass, String[] conditions, String orderBy, String limit) {
        SQLiteDatabase d = db(modelClass);
        List<T> result = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(quote(modelClass.getSimpleName()));
        String where = clause(conditions);
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        Cursor c = d.rawQuery(sql.toString(), args(conditions));
        try {
            List<Field> fields = fields(modelClass);
            while (c.moveToNext()) {
                T model = modelClass.getDeclaredConstructor().newInstance();
                ((DataSupport) model).baseObjId = c.getLong(c.getColumnIndexOrThrow("id"));
                for (Field f : fields) {
                    int i = c.getColumnIndex(f.getName());
                    if (i >= 0 && !c.isNull(i)) {
                        f.set(model, read(c, i, f.getType()));
                    }
                }
                result.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            c.close();
        }
        return result;
    }

    /** The app's database, opened on first use, with the model's table created if missing. */
    private static synchronized SQLiteDatabase db(Class<?> modelClass) {
        Context context = AppContext.getInstance();
        if (db == null || dbContext != context) {
            String name = "litepal";
            List<String> models = new ArrayList<>();
            try {
                XmlPullParser p = android.util.Xml.newPullParser();
                p.setInput(context.getAssets().open("litepal.xml"), "UTF-8");
                for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                    if (e == XmlPullParser.START_TAG && "dbname".equals(p.getName())) {
                        name = p.getAttributeValue(null, "value");
                    } else if (e == XmlPullParser.START_TAG && "mapping".equals(p.getName())) {
                        models.add(p.getAttributeValue(null, "class"));
                    }
                }
            } catch (Exception e) {
                // no litepal.xml: default name, tables made as models are used
            }
            dbContext = context;
            db = context.openOrCreateDatabase(name.endsWith(".db") ? name : name + ".db", Context.MODE_PRIVATE, null);
            tables.clear();
            for (String model : models) {
                try {
                    createTable(Class.forName(model));
                } catch (ClassNotFoundException e) {
                    // a model left out of the build gets no table
                }
            }
        }
        if (modelClass != null) {
            createTable(modelClass);
        }
        return db;
    }

    /** The app's database, for the Connector. */
    public static SQLiteDatabase database() {
        return db(null);
    }

    private static void createTable(Class<?> modelClass) {
        if (tables.add(modelClass)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(quote(modelClass.getSimpleName())).append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : fields(modelClass)) {
                Class<?> t = f.getType();
                sql.append(", ").append(quote(f.getName())).append(t == String.class ? " TEXT"
                        : t == float.class || t == double.class || t == Float.class || t == Double.class ? " REAL" : " INTEGER");
            }
            // An existing table is never changed. A field added to a model later gets no column,
            // because this stub never reads the version in litepal.xml and runs no upgrade.
            // LitePal alters its tables when that version rises.
            db.execSQL(sql.append(')').toString());
        }
    }

    /** The stored fields: String, numbers and booleans; static and transient ones are left out. */
    private static List<Field> fields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != DataSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                Class<?> t = f.getType();
                // char, Character and java.util.Date fields are left out here, though LitePal
                // stores them as columns.
                boolean stored = t == String.class || t == boolean.class || t == Boolean.class
                        || (t.isPrimitive() && t != char.class) || Number.class.isAssignableFrom(t);
                // No field named id is ever stored or filled in this stub. After save or a query,
                // a model's own id field keeps its default, and only baseObjId holds the row id.
                // LitePal sets such an id field from the row.
                if (stored && !Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.getName().equalsIgnoreCase("id")) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    private static Object read(Cursor c, int i, Class<?> t) {
        if (t == String.class) return c.getString(i);
        if (t == int.class || t == Integer.class) return c.getInt(i);
        if (t == long.class || t == Long.class) return c.getLong(i);
        if (t == boolean.class || t == Boolean.class) return c.getInt(i) != 0;
        if (t == float.class || t == Float.class) return c.getFloat(i);
        if (t == double.class || t == Double.class) return c.getDouble(i);
        if (t == short.class || t == Short.class) return c.getShort(i);
        return (byte) c.getInt(i);
    }

    private static void bind(SQLiteStatement st, int i, Object v) {
        if (v == null) {
            st.bindNull(i);
        } else if (v instanceof Boolean) {
            st.bindLong(i, (Boolean) v ? 1 : 0);
        } else if (v instanceof Float || v instanceof Double) {
            st.bindDouble(i, ((Number) v).doubleValue());
        } else if (v instanceof Number) {
            st.bindLong(i, ((Number) v).longValue());
        } else {
            st.bindString(i, v.toString());
        }
    }

    private static String clause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    private static String[] args(String[] conditions) {
        if (conditions == null || conditions.length < 2) {
            return null;
        }
        String[] args = new String[conditions.length - 1];
        System.arraycopy(conditions, 1, args, 0, args.length);
        return args;
    }

    private static String quote(String name) {
        return '"' + name + '"';
    }
}
