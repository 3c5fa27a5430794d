// Stand-in of the host platform's list utility, written from this project's calls: splitList.
package kd.tmc.fbp.common.util;

import java.util.ArrayList;
import java.util.List;

public final class ListUtils {

    private ListUtils() {
    }

    public static <T> List<List<T>> splitList(List<T> list, long size) {
        List<List<T>> parts = new ArrayList<>();
        for (int i = 0; i < list.size(); i += (int) size) {
            parts.add(new ArrayList<>(list.subList(i, (int) Math.min(list.size(), i + size))));
        }
        return parts;
    }
}
