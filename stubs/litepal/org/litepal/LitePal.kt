// Stand-in for the LitePal ORM, which no package registry serves here. It keeps only the members
// this app calls, on a real SQLite database (android.database.sqlite): one table per model class
// listed in assets/litepal.xml, one column per stored field (ids auto-assigned, booleans as 0/1),
// and where-clauses with `?` parameters as the callers write them.
package org.litepal

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.litepal.annotation.Column
import org.litepal.crud.LitePalSupport
import java.lang.reflect.Field
import java.lang.reflect.Modifier

object LitePal {
    private var helper: SQLiteOpenHelper? = null
    private var classNames: List<String> = emptyList()
    private val fieldCache = HashMap<Class<*>, List<Field>>()

    fun initialize(context: Context) {
        synchronized(this) {
            helper?.close()
            val xml = context.assets.open("litepal.xml").bufferedReader().use { it.readText() }
            fun value(tag: String) = Regex("<$tag\\s+value=\"([^\"]*)\"").find(xml)?.groupValues?.get(1)
            val name = value("dbname") ?: "litepal"
            classNames = Regex("<mapping\\s+class=\"([^\"]+)\"").findAll(xml).map { it.groupValues[1] }.toList()
            helper = object : SQLiteOpenHelper(context.applicationContext ?: context,
                if (name.endsWith(".db")) name else "$name.db", null, value("version")?.toInt() ?: 1) {
                override fun onCreate(db: SQLiteDatabase) = createTables(db)
                // On a version change this only creates missing tables and adds columns for new
                // fields; LitePal's own upgrade also drops the columns of fields that were removed
                // from a model.
                override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = createTables(db)
                override fun onOpen(db: SQLiteDatabase) = createTables(db)
            }
        }
    }

    fun database(): SQLiteDatabase = synchronized(this) {
        (helper ?: error("LitePal.initialize was not called")).writableDatabase
    }

    private fun createTables(db: SQLiteDatabase) {
        for (className in classNames) {
            val type = Class.forName(className)
            val table = tableOf(type)
            val columns = fieldsOf(type).filter { it.name != "id" }.map { it.name to columnDef(it) }
            db.execSQL("CREATE TABLE IF NOT EXISTS $table (id INTEGER PRIMARY KEY AUTOINCREMENT" +
                columns.joinToString("") { ", ${it.first} ${it.second}" } + ")")
            val existing = db.rawQuery("PRAGMA table_info($table)", null).use { c ->
                generateSequence { if (c.moveToNext()) c.getString(1).lowercase() else null }.toSet()
            }
            // A model that gained fields since the table was made gets the new columns.
            columns.filter { it.first.lowercase() !in existing }.forEach {
                db.execSQL("ALTER TABLE $table ADD COLUMN ${it.first} ${it.second.replace(" UNIQUE", "")}")
            }
        }
    }

    private fun columnDef(field: Field): String {
        val sqlType = when (field.type) {
            java.lang.Boolean.TYPE, java.lang.Boolean::class.java, Integer.TYPE, Integer::class.java,
            java.lang.Long.TYPE, java.lang.Long::class.java, java.lang.Short.TYPE, java.lang.Short::class.java -> "INTEGER"
            java.lang.Float.TYPE, java.lang.Float::class.java, java.lang.Double.TYPE, java.lang.Double::class.java -> "REAL"
            else -> "TEXT"
        }
        val column = field.getAnnotation(Column::class.java) ?: return sqlType
        return sqlType + (if (!column.nullable) " NOT NULL" else "") + (if (column.unique) " UNIQUE" else "") +
            (if (column.defaultValue.isNotEmpty()) " DEFAULT '${column.defaultValue}'" else "")
    }

    fun tableOf(type: Class<*>): String = type.simpleName

    fun fieldsOf(type: Class<*>): List<Field> = synchronized(fieldCache) {
        fieldCache.getOrPut(type) {
            generateSequence<Class<*>>(type) { it.superclass }
                .takeWhile { it != LitePalSupport::class.java && it != Any::class.java }
                .flatMap { it.declaredFields.asSequence() }
                .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
                .filter { it.getAnnotation(Column::class.java)?.ignore != true && isStorable(it.type) }
                .onEach { it.isAccessible = true }
                .toList()
        }
    }

    /**
     * Only primitives, String, Boolean and Number types are storable, so a field of any other
     * type, such as java.util.Date or another model class, gets no column and is never saved or
     * read; LitePal itself stores Date fields and maps model-typed fields to associations.
     */
    private fun isStorable(type: Class<*>) = type.isPrimitive || type == String::class.java ||
        Number::class.java.isAssignableFrom(type) || type == java.lang.Boolean::class.java

    private fun idField(type: Class<*>) = fieldsOf(type).first { it.name == "id" }

    fun idOf(model: Any): Long = (idField(model.javaClass).get(model) as Number).toLong()

    fun setId(model: Any, id: Long) = idField(model.javaClass).setLong(model, id)

    fun valuesOf(model: Any, withId: Boolean): ContentValues = ContentValues().apply {
        for (field in fieldsOf(model.javaClass)) {
            if (field.name == "id" && !withId) continue
            when (val value = field.get(model)) {
                null -> putNull(field.name)
                is Boolean -> put(field.name, if (value) 1 else 0)
                is Number -> put(field.name, value.toString())
                else -> put(field.name, value.toString())
            }
        }
    }

    fun saveModel(model: LitePalSupport): Boolean {
        val db = database()
        val table = tableOf(model.javaClass)
        val id = idOf(model)
        if (id > 0 && db.update(table, valuesOf(model, withId = false), "id = ?", arrayOf(id.toString())) > 0) return true
        val newId = db.insert(table, null, valuesOf(model, withId = id > 0))
        if (newId == -1L) return false
        setId(model, newId)
        return true
    }

    private fun <T> read(type: Class<T>, cursor: Cursor): T {
        val model = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        for (field in fieldsOf(type)) {
            val index = cursor.getColumnIndex(field.name)
            if (index < 0) continue
            if (cursor.isNull(index)) {
                if (!field.type.isPrimitive) field.set(model, null)
                continue
            }
            field.set(model, when (field.type) {
                java.lang.Boolean.TYPE, java.lang.Boolean::class.java -> cursor.getInt(index) != 0
                Integer.TYPE, Integer::class.java -> cursor.getInt(index)
                java.lang.Long.TYPE, java.lang.Long::class.java -> cursor.getLong(index)
                java.lang.Short.TYPE, java.lang.Short::class.java -> cursor.getShort(index)
                java.lang.Float.TYPE, java.lang.Float::class.java -> cursor.getFloat(index)
                java.lang.Double.TYPE, java.lang.Double::class.java -> cursor.getDouble(index)
                else -> cursor.getString(index)
            })
        }
        return model
    }

    fun where(vararg conditions: String) = FluentQuery(conditions.firstOrNull(), conditions.drop(1))

    fun order(column: String) = FluentQuery(null, emptyList()).order(column)

    fun <T> find(type: Class<T>, id: Long): T? = where("id = ?", id.toString()).find(type).firstOrNull()

    fun <T> findAll(type: Class<T>, vararg ids: Long): List<T> =
        if (ids.isEmpty()) FluentQuery(null, emptyList()).find(type)
        else where("id IN (${ids.joinToString(",") { "?" }})", *ids.map { it.toString() }.toTypedArray()).find(type)

    fun count(type: Class<*>): Int = FluentQuery(null, emptyList()).count(type)

    fun update(type: Class<*>, values: ContentValues, id: Long): Int =
        database().update(tableOf(type), values, "id = ?", arrayOf(id.toString()))

    fun delete(type: Class<*>, id: Long): Int = deleteAll(type, "id = ?", id.toString())

    fun deleteAll(type: Class<*>, vararg conditions: String): Int =
        database().delete(tableOf(type), conditions.firstOrNull(), conditions.drop(1).toTypedArray())

    class FluentQuery(private val where: String?, private val args: List<String>) {
        private var orderBy: String? = null

        fun order(column: String) = apply { orderBy = column }

        fun <T> find(type: Class<T>): List<T> =
            database().query(tableOf(type), null, where, args.toTypedArray(), null, null, orderBy).use { c ->
                generateSequence { if (c.moveToNext()) read(type, c) else null }.toList()
            }

        fun count(type: Class<*>): Int =
            database().rawQuery("SELECT COUNT(*) FROM ${tableOf(type)}" + (where?.let { " WHERE $it" } ?: ""),
                args.toTypedArray()).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
    }
}
