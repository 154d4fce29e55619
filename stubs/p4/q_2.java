/* Stand-in for the Kotlin runtime's TerminateException of file copying (R8-renamed p4.q_2): the operation was
 * stopped at this file (a file system exception naming the file, the other file and the reason). */
package p4;

import java.io.File;
import java.io.IOException;

public final class q_2 extends IOException {
    public q_2(File file, File other, String reason) {
        super(file + (other != null ? " -> " + other : "") + (reason != null ? ": " + reason : ""));
    }
}
