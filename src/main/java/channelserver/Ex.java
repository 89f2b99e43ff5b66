/*
 * Renders a throwable's stack trace as a string so it can go into a log message.
 */
package channelserver;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Ex {

    public static String stack(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
