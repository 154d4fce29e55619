/*
 * Runs one deferred action chosen by kind, casting the shared target and extra fields to whatever
 * that action needs. Kind 0 forwards startId and extra to a holder's callback. Kind 1 performs a
 * virtual update and always finishes the service afterwards. Kinds 2 and 3 hand off to launcher
 * and portal routing. Any other kind repeats a focus attempt on a list by posting a fresh instance
 * of itself with a higher counter.
 */
package app.dispatch;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.valsalio.retestev5.R;

import java.util.Objects;

import tasks.MainThreadTask;

import top.drararen.blackbox.app.LauncherActivity;
import top.drararen.blackbox.compat.SoltvPortalRoute;
import top.drararen.blackbox.compat.SoltvPortalRouter;
import top.drararen.blackboxa.app.VirtualAppUpdateService;

public final class TaskRunnable implements Runnable
{
	public final int kind;
	public final Object target;
	/**
	 * Means a service start id in kind 1 and a retry counter in the focus branch, and is passed
	 * through unchanged by kinds 0, 2 and 3.
	 */
	public final int startId;
	public final Object extra;

	public TaskRunnable(Object target, int startId, Object extra, int kind) {
		this.kind = kind;
		this.target = target;
		this.startId = startId;
		this.extra = extra;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0:
				((CallbackHolder) target).callback.dispatch(startId, extra);
				return;
			case 1:
				Intent intent = (Intent) target;
				VirtualAppUpdateService virtualAppUpdateService = (VirtualAppUpdateService) extra;
				try {
					// The action string picks the protected system update path; any other action,
					// a null action included, takes the ordinary update.
					if (Objects.equals(intent.getAction(), "com.valsalio.retestev5.action.PROTECTED_SYSTEM_UPDATE")) {
						virtualAppUpdateService.runProtectedSystemUpdate(intent);
					} else {
						virtualAppUpdateService.runUpdate(intent);
					}
				} catch (Throwable error) {
					try {
						Log.e("VirtualAppUpdate", "Virtual update failed", error);
						String string = virtualAppUpdateService.getString(R.string.virtual_update_protected_runtime);
						// Only the protected-runtime message is shown as it is; every other
						// failure, including one with a null message, is reported with the generic
						// failure text.
						if (!Objects.equals(error.getMessage(), string)) {
							string = virtualAppUpdateService.getString(R.string.virtual_update_failed);
						}
						// The message goes to the main looper, so MainThreadTask runs on the UI
						// thread whatever thread ran the update.
						new Handler(Looper.getMainLooper()).post(new MainThreadTask(virtualAppUpdateService, 7, string));
					} catch (Throwable failure) {
						// If reporting the failure itself throws, the update is still finished and
						// stopSelf still receives the start id before the error propagates, so
						// both exits release the same way.
						virtualAppUpdateService.finishUpdate(intent);
						virtualAppUpdateService.stopSelf(startId);
						throw failure;
					}
				}
				virtualAppUpdateService.finishUpdate(intent);
				virtualAppUpdateService.stopSelf(startId);
				return;
			case 2:
				LauncherActivity.launch((LauncherActivity) target, (Intent) extra, startId);
				return;
			case 3:
				SoltvPortalRouter.openRoute((SoltvPortalRoute.Route) target, (Activity) extra, startId);
				return;
			default:
				// Retries focusing the first item until it succeeds or the retries run out.
				RecyclerView recyclerView = (RecyclerView) target;
				View view = (View) extra;
				RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(0);
				View firstItemView = holder != null ? holder.itemView : null;
				if (firstItemView == null || !firstItemView.requestFocus()) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null && adapter.getItemCount() > 0) {
						recyclerView.scrollToPosition(0);
					}
					// Counters 0 to 8 repost with the next value after 100 ms, so a run started at
					// 0 makes ten attempts over about 0.9 seconds before the fallback view gets
					// focus.
					if (startId < 9) {
						int next = startId + 1;
						recyclerView.postDelayed(new TaskRunnable(recyclerView, next, view, 4), next == 0 ? 0L : 100L);
					} else if (view != null) {
						view.requestFocus();
					}
				}
				return;
		}
	}

	/**
	 * Sets the same fields as the first constructor, with the int taken after the extra instead of
	 * before it.
	 */
	public TaskRunnable(Object target, Object extra, int startId, int kind) {
		this.kind = kind;
		this.target = target;
		this.extra = extra;
		this.startId = startId;
	}
}
