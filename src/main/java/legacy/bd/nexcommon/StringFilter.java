/*
 * Declares a public class with no fields or methods of its own.
 */
package legacy.bd.nexcommon;

public class StringFilter {

}
