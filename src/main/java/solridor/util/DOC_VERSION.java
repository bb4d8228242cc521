/*
 * Document version labels as string constants, from "4.2" to "4.5".
 */
package solridor.util;

public class DOC_VERSION {

    public static final String V4_2 = "4.2";
    public static final String V4_3 = "4.3";
    public static final String V4_4 = "4.4";
    public static final String V4_5 = "4.5";
}
