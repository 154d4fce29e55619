/*
 * Receives a progress percentage, as ActionHandler's two-argument invoke computes it from a done and total pair.
 */
package app.actions;

public interface ProgressListener {
    void onProgress(int percent);
}
