// Stand-in of the host platform's array utilities, written from this project's calls: joins two arrays.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static Object[] addAll(Object[] first, Object[] second) {
        Object[] all = Arrays.copyOf(first, first.length + second.length, first.getClass());
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
