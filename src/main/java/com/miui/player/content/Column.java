package com.miui.player.content;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the stored type and flags of a column on the String constant that names it.
 * ColumnCenter reads it by reflection to build a table's create statement, its exported column
 * list and the readers of those columns.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    enum Type {
        TEXT,
        INT,
        LONG,
        FLOAT,
        DOUBLE,
        BLOB
    }

    /**
     * Unit of a time value stored in the column.
     */
    enum TimeUnit {
        MS,
        SEC
    }

    Type type();

    boolean primaryKey() default false;

    boolean allowNull() default true;

    /**
     * False keeps the column out of ColumnCenter.getColumns and getColumnReaders, while it is still
     * created in the table.
     */
    boolean export() default true;

    TimeUnit timeUnit() default TimeUnit.MS;
}
