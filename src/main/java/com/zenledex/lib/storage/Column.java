/*
 * Describes one SQLite table column (name, type code, version, and its primary key, not null,
 * autoincrement and default flags) and turns it into the column clause of a CREATE TABLE
 * statement. Each constructor sets a subset of those settings after init() resets everything, and
 * the setters can change them later. getCoulmnQueryForCreateTable then reads the flags in a fixed
 * precedence to build the text. The int type codes 0 to 3 map to SQLite's integer, real, text and
 * blob.
 */
package com.zenledex.lib.storage;

import android.database.DatabaseUtils;

import com.zenledex.lib.util.AppTrace;

public class Column {
    /**
     * Type codes stored in dataType; getDataTypeString maps each one to its SQLite type name.
     */
    public static final int INTEGER = 0;
    public static final int REAL = 1;
    public static final int TEXT = 2;
    public static final int BLOB = 3;

    private String name;
    private int dataType;
    private int version;

    private boolean primaryKeySchema;
    private boolean notNullSchema;
    private boolean autoIncrementSchema;
    /**
     * Flags read by the create-table builder; the default* fields below are read only when
     * defaultValueSchema is set, and then only the one matching dataType.
     */
    private boolean defaultValueSchema;

    private int defaultInt;
    private double defaultDouble;
    private String defaultText;

    /**
     * Puts every field back to its baseline; each constructor calls it first, so anything that
     * constructor does not assign keeps these values.
     */
    private void init() {
        name = null;
        dataType = INTEGER;
        version = 0;
        notNullSchema = false;
        primaryKeySchema = false;
        autoIncrementSchema = false;
        defaultValueSchema = false;
        defaultInt = 0;
        defaultDouble = 0.0;
        defaultText = null;
    }

    public Column(String name, int type, int version, boolean notNull) {
        init();

        this.name = name;
        this.dataType = type;
        this.version = version;
        this.notNullSchema = notNull;
    }

    /**
     * The three single-default constructors pick the type from the Java overload: an int default
     * makes an INTEGER column, a double a REAL one and a String a TEXT one, each with
     * defaultValueSchema on.
     */
    public Column(String name, int version, int defaultValue) {
        init();

        this.name = name;
        this.dataType = INTEGER;
        this.version = version;
        this.defaultValueSchema = true;
        this.defaultInt = defaultValue;
    }

    public Column(String name, int version, double defaultValue) {
        init();

        this.name = name;
        this.dataType = REAL;
        this.version = version;
        this.defaultValueSchema = true;
        this.defaultDouble = defaultValue;
    }

    public Column(String name, int version, String defaultValue) {
        init();

        this.name = name;
        this.dataType = TEXT;
        this.version = version;
        this.defaultValueSchema = true;
        this.defaultText = defaultValue;
    }

    /**
     * Sets the flags but no default values, so a default enabled here writes 0, 0.0 or "default
     * null" unless a setDefaultValue call follows.
     */
    public Column(String name, int type, int version,
                  boolean primaryKey, boolean notNull, boolean defaultValue, boolean autoIncrement) {
        init();

        this.name = name;
        this.dataType = type;
        this.version = version;
        this.notNullSchema = notNull;

        this.primaryKeySchema = primaryKey;
        this.autoIncrementSchema = autoIncrement;
        this.defaultValueSchema = defaultValue;
    }

    public Column(String name, int type, int version,
                  boolean primaryKey, boolean notNull, boolean defaultValue, boolean autoIncrement,
                  int defaultInt, double defaultDouble, String defaultText) {
        init();

        this.name = name;
        this.dataType = type;
        this.version = version;
        this.notNullSchema = notNull;

        this.primaryKeySchema = primaryKey;
        this.autoIncrementSchema = autoIncrement;
        this.defaultValueSchema = defaultValue;

        this.defaultInt = defaultInt;
        this.defaultDouble = defaultDouble;
        this.defaultText = defaultText;
    }

    /**
     * An unknown type code falls through to null, which the string concatenation in the
     * create-table builder writes as the word "null".
     */
    public String getDataTypeString() {
        switch(this.dataType) {
            case Column.INTEGER:
                return "integer";
            case Column.REAL:
                return "real";
            case Column.TEXT:
                return "text";
            case Column.BLOB:
                return "blob";
        }
        return null;
    }

    /**
     * Builds "name type [constraints]". A primary key column gets its name, type and "primary key",
     * with "autoincrement" when it is an INTEGER. A default value takes precedence over not null,
     * so the two are never emitted together. For example, "age" as INTEGER with default 5 gives
     * "age integer default 5".
     */
    public String getCoulmnQueryForCreateTable() {
        String query = name + " " + getDataTypeString();

        if(primaryKeySchema == false) {
            // if primary key is set to true, not null and default values will be ignored
            if(defaultValueSchema == true) { // if default schema is set to true, not null schema will be ignored
                switch(this.dataType) {
                    case INTEGER:
                        query += (" default " + getDefaultInt());
                    break;
                    case REAL:
                        // Java's double-to-string conversion formats the value, so 1.5 writes
                        // "default 1.5" and 2 writes "default 2.0".
                        query += (" default " + getDefaultReal());
                    break;
                    case TEXT:
                        // Quoted as an SQL string literal; a text default that was never set
                        // writes "default null".
                        query += (" default " + (defaultText == null ? getDefaultText() : DatabaseUtils.sqlEscapeString(defaultText)));
                    break;
                    case BLOB:
                        // BLOB columns have no stored default value, so an enabled default is
                        // written as null.
                        query += (" default null");
                    break;
                }
            }
            else if(notNullSchema == true) {
                query += " not null";
            }
        }
        else {
            // For example, an INTEGER "_id" with autoincrement on gives "_id integer primary key
            // autoincrement".
            query += " primary key";

            // SQLite takes autoincrement only on an INTEGER PRIMARY KEY.
            if(autoIncrementSchema == true) {
                switch(this.dataType) {
                    case INTEGER:
                        query += " autoincrement";
                    break;
                }
            }
        }
        AppTrace.d("query:" + query);

        return query;
    }

    public String getName() {
        return name;
    }

    public int getDataType() {
        return dataType;
    }

    public int getVersion() {
        return version;
    }

    public void setPrimaryKeySchema(boolean schema) {
        this.primaryKeySchema = schema;
    }

    public boolean isPrimaryKeySchema() {
        return this.primaryKeySchema;
    }

    public void setNotNullSchema(boolean schema) {
        this.notNullSchema = schema;
    }

    public boolean isNotNullSchema() {
        return this.notNullSchema;
    }

    /**
     * Only INTEGER and REAL columns keep the requested flag, and any other type forces it off; the
     * create-table builder emits autoincrement only for INTEGER.
     */
    public void setAutoIncrementSchema(boolean schema) {
        switch(this.dataType) {
            case INTEGER:
            case REAL:
                this.autoIncrementSchema = schema;
            break;
            default:
                this.autoIncrementSchema = false;
            break;
        }
    }

    public boolean isAutoIncrementSchema() {
        return this.autoIncrementSchema;
    }

    public void setDefaultValueSchema(boolean schema) {
        this.defaultValueSchema = schema;
    }

    public boolean isDefaultValueSchema() {
        return this.defaultValueSchema;
    }

    public void setDefaultValue(int value) {
        this.defaultInt = value;
    }

    public int getDefaultInt() {
        return this.defaultInt;
    }

    public void setDefaultValue(double value) {
        this.defaultDouble = value;
    }

    public double getDefaultReal() {
        return this.defaultDouble;
    }

    /**
     * Stores a copy of the text, or null to clear it; a cleared value reads back from
     * getDefaultText as the string "null".
     */
    public void setDefaultValue(String value) {
        if(value != null) {
            this.defaultText = new String(value);
        }
        else {
            this.defaultText = null;
        }
    }

    /**
     * Returns the literal word "null" when unset, so the create-table builder can splice the
     * result straight into a default clause.
     */
    public String getDefaultText() {
        if(this.defaultText != null) {
            return this.defaultText;
        }

        return "null";
    }
}
