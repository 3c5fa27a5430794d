// Stand-in of the host platform's login serialization utilities, written from this project's calls: reads Base64 of Java serialization.
package kd.bos.login.actions;

public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static Object deSerializeFromBase64(String text) {
        return kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(text);
    }
}
