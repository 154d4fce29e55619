/*
 * Holds a kind and a target and serves two callback shapes, branching on kind. The three-argument
 * invoke handles a tapped list row: kind 2 opens an enable or disable dialog for a GMS item, and
 * every other kind acts on an app list item according to its source. The two-argument invoke:
 * kinds 0 and 1 locate the next delimiter and return its index and length, kind 4 consults a
 * file-error callback, and any other kind turns a done and total pair into a progress percentage.
 */
package app.actions;

import android.view.View;
import android.widget.Switch;
import android.widget.Toast;

import catalog.CatalogEntry;
import catalog.CatalogRegistry;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valsalio.retestev5.R;

import dialogs.GmsConfirmListener;
import dialogs.SwitchResetListener;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.io.FileSystemException;
import kotlin.io.OnErrorAction;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

import model.AppListItem;
import model.GmsItem;

import top.drararen.blackboxa.view.base.BaseActivity;
import top.drararen.blackboxa.view.gms.GmsManagerActivity;
import top.drararen.blackboxa.view.list.ListActivity;

public final class ActionHandler extends Lambda<Object>
		implements Function2<Object, Object, Object>, Function3<View, Object, Integer, Object>
{
	public final int kind;
	public final Object target;

	/**
	 * Both constructors set the same two fields; they differ only in the value passed to the
	 * superclass and in the declared type of the target.
	 */
	public ActionHandler(int kind, Object target) {
		super(2);
		this.kind = kind;
		this.target = target;
	}

	@Override
	public Object invoke(View view, Object rowItem, Integer position) {
		switch (kind) {
			case 2:
				GmsItem gmsItem = (GmsItem) rowItem;
				Integer cancelText = R.string.cancel;
				Integer doneText = R.string.done;
				GmsManagerActivity gmsManagerActivity = (GmsManagerActivity) target;
				int itemId = gmsItem.id;
				Switch switchView = view.findViewById(R.id.checkbox);
				// The current state decides which dialog appears. The confirm listener receives
				// the item id with 1 to disable or 0 to enable, and the cancel listener receives
				// the row's switch with the same flag.
				if (gmsItem.gmsEnabled) {
					MaterialDialog dialog = new MaterialDialog(gmsManagerActivity);
					dialog.title(R.string.disable_gms, null);
					dialog.message(R.string.disable_gms_hint, null);
					dialog.positiveButton(doneText, null, new GmsConfirmListener(gmsManagerActivity, itemId, 1));
					dialog.negativeButton(cancelText, null, new SwitchResetListener(switchView, 1));
					dialog.show();
				} else {
					MaterialDialog dialog = new MaterialDialog(gmsManagerActivity);
					dialog.title(R.string.enable_gms, null);
					dialog.message(R.string.enable_gms_hint, null);
					dialog.positiveButton(doneText, null, new GmsConfirmListener(gmsManagerActivity, itemId, 0));
					dialog.negativeButton(cancelText, null, new SwitchResetListener(switchView, 0));
					dialog.show();
				}
				return Unit.INSTANCE;
			default:
				AppListItem item = (AppListItem) rowItem;
				ListActivity listActivity = (ListActivity) target;
				// Ordinals above 2 fall through every test, so such a tap does nothing.
				int ordinal = item.getSource().ordinal();
				if (ordinal == 0) {
					listActivity.showToast(new Object[0], R.string.application_already_added, Toast.LENGTH_SHORT);
				} else if (ordinal == 1) {
					CatalogEntry entry = CatalogRegistry.find(item.catalogId);
					// An id with no catalog entry is ignored without any feedback.
					if (entry != null) {
						listActivity.openCatalogEntry(entry.label, entry.source);
					}
				} else if (ordinal == 2) {
					// The unavailable toast appears exactly when onlineInfo is null.
					if (item.onlineInfo != null) {
						listActivity.openOnlineItem(item);
					} else {
						listActivity.showToast(new Object[0], R.string.catalog_online_unavailable, Toast.LENGTH_LONG);
					}
				}
				return Unit.INSTANCE;
		}
	}

	@Override
	public Object invoke(Object first, Object second) {
		try {
			switch (this.kind) {
				case 0:
					// Finds the next occurrence of any of the delimiter characters.
					CharSequence text = (CharSequence) first;
					int start = ((Number) second).intValue();
					// A negative index means no match and yields null. A hit is paired with length
					// 1, since each delimiter is a single character.
					int index = StringsKt.indexOfAny(text, (char[]) this.target, start, false);
					if (index < 0) {
						return null;
					}
					return new Pair(index, 1);
				case 1:
					// Finds the first delimiter string that occurs at or after the start index.
					CharSequence input = (CharSequence) first;
					int position = ((Number) second).intValue();
					List list = (List) this.target;
					Pair match = null;
					// An empty list also takes this path, finds nothing and returns null.
					if (list.size() != 1) {
						// A negative start is clamped, so -3 scans from 0. The range runs up to
						// the text length inclusive, with step 1.
						position = position < 0 ? 0 : position;
						IntProgression range = new IntRange(position, input.length());
						if (input instanceof String) {
							int step = range.getStep();
							int last = range.getLast();
							if (step > 0 && position <= last || step < 0 && last <= position) {
								while (true) {
									// Delimiters are tried in list order at each position, so when
									// two match at the same spot the earlier entry decides the
									// reported length.
									Iterator it = list.iterator();
									String delimiter;
									while (true) {
										if (!it.hasNext()) {
											delimiter = null;
											break;
										}
										delimiter = (String) it.next();
										if (StringsKt.regionMatches(delimiter, 0, (String) input, position, delimiter.length(), false)) {
											break;
										}
									}
									if (delimiter != null) {
										match = new Pair(position, delimiter);
										break;
									}
									if (position == last) {
										break;
									}
									position += step;
								}
							}
						} else {
							int step = range.getStep();
							int last = range.getLast();
							if (step > 0 && position <= last || step < 0 && last <= position) {
								while (true) {
									Iterator it = list.iterator();
									String delimiter;
									while (true) {
										if (!it.hasNext()) {
											delimiter = null;
											break;
										}
										delimiter = (String) it.next();
										if (StringsKt.regionMatches(delimiter, 0, input, position, delimiter.length(), false)) {
											break;
										}
									}
									if (delimiter != null) {
										match = new Pair(position, delimiter);
										break;
									}
									if (position == last) {
										break;
									}
									position += step;
								}
							}
						}
					} else {
						if (list.isEmpty()) {
							throw new NoSuchElementException("List is empty.");
						}
						if (list.size() != 1) {
							throw new IllegalArgumentException("List has more than one element.");
						}
						String single = (String) list.get(0);
						int foundIndex = StringsKt.indexOf(input, single, position, false);
						if (foundIndex >= 0) {
							match = new Pair(foundIndex, single);
						}
					}
					// The matched string is replaced by its length, so callers receive an index
					// and length pair.
					if (match == null) {
						return null;
					}
					return new Pair(match.getFirst(), ((String) match.getSecond()).length());
				case 4:
					File file = (File) first;
					IOException exception = (IOException) second;
					// Any answer other than TERMINATE makes invoke return Unit; TERMINATE raises
					// a FileSystemException carrying the file.
					if (((Function2) this.target).invoke(file, exception) != OnErrorAction.TERMINATE) {
						return Unit.INSTANCE;
					}
					throw new FileSystemException(file, null, null);
				default:
					long done = ((Number) first).longValue();
					long total = ((Number) second).longValue();
					((ProgressListener) this.target).onProgress((int) ((done * 100) / (total >= 1 ? total : 1L)));
					return Unit.INSTANCE;
			}
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}

	public ActionHandler(BaseActivity activity, int kind) {
		super(3);
		this.kind = kind;
		this.target = activity;
	}

	// Rethrows any throwable, checked ones included, without wrapping it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
