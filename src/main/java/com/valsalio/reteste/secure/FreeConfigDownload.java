/*
 * Returns the configuration bytes from OperationAccess.configuration, rethrowing any failure
 * unchanged.
 */
package com.valsalio.reteste.secure;

public final class FreeConfigDownload {
    public static byte[] download() {
        try {
            return OperationAccess.configuration();
        } catch (Throwable error) {
            // sneakyThrow never returns; the throw only satisfies the compiler.
            throw sneakyThrow(error);
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
