/*
 * The engine's apps of user userId as cards: a tap starts the app through MainActivity.X, a long press
 * asks to reset it (positive answer: CardRetestePositive). On a TV, where this screen may be the
 * device's home, the device's own TV apps follow as native cards, opened (tap) or shown in their
 * system app info (long press) through ActionUpdateGate.nativeCard. While resumed, the cards
 * reload whenever VirtualAppUpdateService reports that an update ended.
 */
package top.drararen.blackboxa.view.apps;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dispatch.TaskRunnable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valsalio.reteste.secure.ActionUpdateGate;
import com.valsalio.reteste.secure.CardRetestePositive;
import com.valsalio.reteste.secure.LaunchDisplayState;
import com.valsalio.reteste.secure.SecureApi;
import com.valsalio.reteste.secure.UnifiedNativeCards;
import com.valsalio.retestev5.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import model.AppInfo;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackboxa.app.VirtualAppUpdateService;
import top.drararen.blackboxa.view.main.MainActivity;

public class AppsFragment extends Fragment {
    /** The engine user whose apps are shown. */
    public int userId;
    /** Runs the engine work of this screen; null once the screen is gone. */
    public AppsWorkHost workHost;
    /** Engine apps (AppInfo), then device packages (String). */
    private final List<Object> items = new ArrayList<>();
    private final Cards cards = new Cards();
    private RecyclerView list;
    private ProgressBar progress;
    /** Reloads the cards when an update ends while this screen shows. */
    private final BroadcastReceiver updates = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        workHost = new AppsWorkHost(this);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        list = new RecyclerView(getActivity());
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(cards);
        root.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progress = new ProgressBar(getActivity());
        progress.setVisibility(View.GONE);
        root.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reload();
        // Focus for D-pad users: the first card, or the footer's anchor when the list stays empty.
        list.post(new TaskRunnable(list, 0, getActivity().findViewById(R.id.footer_catalog), 4));
    }

    /** Apps added on another screen show up on return, and when their update ends. */
    @Override public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(VirtualAppUpdateService.ACTION_FINISHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(updates, filter, Context.RECEIVER_NOT_EXPORTED);
        } else getActivity().registerReceiver(updates, filter);
        reload();
    }

    @Override public void onPause() {
        getActivity().unregisterReceiver(updates);
        super.onPause();
    }

    @Override public void onDestroyView() {
        list = null;
        progress = null;
        super.onDestroyView();
    }

    @Override public void onDestroy() {
        workHost = null;
        super.onDestroy();
    }

    /** Shows that engine work is running. */
    public void showProgress() {
        if (progress != null) progress.setVisibility(View.VISIBLE);
    }

    /** Reloads the cards from the engine; the progress stays while one of them is being reset. */
    public void reload() {
        if (list == null) return;
        items.clear();
        boolean resetting = false;
        for (String packageName : BlackBoxCore.getInstalledPackages(userId)) {
            items.add(new AppInfo(packageName));
            resetting |= LaunchDisplayState.isResetting(packageName, userId);
        }
        if ("tv".equals(SecureApi.deviceProfile(getActivity()))) {
            TreeSet<String> device = new TreeSet<>();
            for (ResolveInfo info : getActivity().getPackageManager().queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER), 0)) {
                device.add(info.activityInfo.packageName);
            }
            device.remove(getActivity().getPackageName());
            items.addAll(device);
        }
        progress.setVisibility(resetting ? View.VISIBLE : View.GONE);
        cards.notifyDataSetChanged();
    }

    private void askReset(AppInfo app) {
        MaterialDialog dialog = new MaterialDialog(getActivity());
        dialog.message(null, "Apagar os dados de " + app.packageName + " e começar do zero?");
        dialog.positiveButton(R.string.done, null, new CardRetestePositive(this, app));
        dialog.negativeButton(R.string.cancel, null, null);
        dialog.show();
    }

    private static void nativeAction(String packageName, View card, int action) {
        if (!ActionUpdateGate.nativeCard(packageName, card, null, action)) {
            UnifiedNativeCards.handle(packageName, card, null, action);
        }
    }

    private final class Cards extends RecyclerView.Adapter {
        @Override public int getItemCount() {
            return items.size();
        }

        @Override public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int position) {
            TextView card = new TextView(parent.getContext());
            int pad = Math.round(16 * parent.getResources().getDisplayMetrics().density);
            card.setPadding(pad, pad, pad, pad);
            card.setTextSize(18);
            card.setTextColor(Color.WHITE);
            card.setFocusable(true);
            card.setBackgroundResource(android.R.drawable.list_selector_background);
            card.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
            Object item = items.get(position);
            if (item instanceof AppInfo) {
                AppInfo app = (AppInfo) item;
                card.setText(LaunchDisplayState.isResetting(app.packageName, userId) ? app.packageName + "  •  Redefinindo…" : app.packageName);
                card.setOnClickListener(v -> MainActivity.X(getActivity(), app.packageName, userId, null, 0, 0));
                card.setOnLongClickListener(v -> {
                    askReset(app);
                    return true;
                });
            } else {
                String packageName = (String) item;
                PackageManager pm = parent.getContext().getPackageManager();
                CharSequence label = packageName;
                try {
                    label = pm.getApplicationInfo(packageName, 0).loadLabel(pm);
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                card.setText(label + "  •  aparelho");
                card.setOnClickListener(v -> nativeAction(packageName, v, UnifiedNativeCards.OPEN));
                card.setOnLongClickListener(v -> {
                    nativeAction(packageName, v, UnifiedNativeCards.INFO);
                    return true;
                });
            }
            return new RecyclerView.ViewHolder(card);
        }
    }
}
