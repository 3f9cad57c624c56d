/*
 * A runtime method annotation that registers the method as a test node under name; inputs name
 * context keys supplying its arguments.
 */
package legacy.bd.aui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AuiTest {
  String name();

  String[] inputs() default {};
}
