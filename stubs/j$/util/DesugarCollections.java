/* Stand-in for the desugared-library class j$.util.DesugarCollections (core library desugaring): the
 * unmodifiable list view, as java.util.Collections gives it. */
package j$.util;

import java.util.Collections;
import java.util.List;

public final class DesugarCollections {
    private DesugarCollections() {
    }

    public static <T> List<T> unmodifiableList(List<? extends T> list) {
        return Collections.unmodifiableList(list);
    }
}
