/*
 * An annotation with one string value; without @Retention it keeps default class retention.
 */
package legacy.bd.aui;

public @interface ColumnApplicability {
 String value();
}
