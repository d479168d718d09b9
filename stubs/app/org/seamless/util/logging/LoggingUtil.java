/*
 * Stand-in for seamless's LoggingUtil (served by no registry): puts the given handlers in place
 * of the root logger's.
 */
package org.seamless.util.logging;

import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LoggingUtil {

    public static void resetRootHandler(Handler... handlers) {
        Logger root = LogManager.getLogManager().getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        for (Handler handler : handlers) {
            root.addHandler(handler);
        }
    }
}
