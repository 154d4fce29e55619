/*
 * Receives a progress percentage, as ActionHandler.f computes it from a done and total pair.
 */
package app.actions;

public interface ProgressListener {
    void onProgress(int percent);
}
