/*
 * A runtime method annotation giving a column-header action a display name and an applicability
 * string.
 */
package legacy.bd.aui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ColumnHeaderAction {
  String applicability();
  
  String name();
}
