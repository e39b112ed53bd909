// Stand-in for the host platform: loggers that write to standard error, so that a run's printed result stays
// plain on standard output.
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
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
                StringBuilder line = new StringBuilder(level).append(' ').append(name).append(": ").append(message);
                for (Object arg : args) {
                    line.append(' ').append(arg instanceof Throwable ? arg.toString() : String.valueOf(arg));
                }
                System.err.println(line);
            }
        };
    }
}
