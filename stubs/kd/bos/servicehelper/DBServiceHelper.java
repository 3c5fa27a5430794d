// Stand-in of the host platform's database service, written from this project's calls: new ids.
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {

    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() << 10);

    public static long genGlobalLongId() {
        return NEXT_ID.incrementAndGet();
    }
}
