/*
 * Declares an empty public class with no members.
 */
package solridor.util;

public class AsyncTaskUtils {
}
