// Stand-in of the host platform's log factory, written from this project's calls: a log writing to stderr when the system
// property cfm.log is true, else nothing.
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            private void write(String level, String message, Object... args) {
                if (!Boolean.getBoolean("cfm.log")) {
                    return;
                }
                String text = message;
                for (Object arg : args) {
                    int at = text.indexOf("{}");
                    if (at < 0) {
                        break;
                    }
                    text = text.substring(0, at) + arg + text.substring(at + 2);
                }
                System.err.println(level + " " + type.getSimpleName() + ": " + text);
            }
        };
    }
}
