/*
 * A runtime method annotation describing a table action: its menu name, the context keys passed as
 * arguments, its applicability key, where it appears (ui) and its sort index.
 */
package legacy.bd.aui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ActionDesc {
  public  static final String TRUE ="true";
  String name();

  String[] inputs() default {};

  String enabled() default TRUE;

  String applicable() default TRUE;

  String ui() default "";

  int index() default Integer.MAX_VALUE;
}
