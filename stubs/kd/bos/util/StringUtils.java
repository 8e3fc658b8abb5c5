// Stand-in for the maker's platform class kd.bos.util.StringUtils: only isNotEmpty, handed on to commons-lang3.
package kd.bos.util;

public class StringUtils {

    public static boolean isNotEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(s);
    }
}
