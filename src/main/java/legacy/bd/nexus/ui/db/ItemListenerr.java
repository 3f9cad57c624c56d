/*
 * Declares an empty package-private interface with no members.
 */
package legacy.bd.nexus.ui.db;

interface ItemListenerr {

}
