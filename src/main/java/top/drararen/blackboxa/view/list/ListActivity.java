/*
 * The add-apps list of engine user 0: the apps already added, the catalog's apps not added yet
 * and, once the online catalog has answered on a worker thread, its items (a single row without
 * onlineInfo when it is unavailable). A tap goes to ActionHandler.invoke, which calls back showToast,
 * openCatalogEntry or openOnlineItem; the last two add the app through VirtualAppUpdateService.
 * The button above the list links ReTeste Play with this installation.
 */
package top.drararen.blackboxa.view.list;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.actions.ActionHandler;
import app.dispatch.CallbackHolder;
import app.dispatch.TaskRunnable;

import catalog.CatalogEntry;
import catalog.CatalogRegistry;

import com.valsalio.reteste.secure.RetestePlayHandoff;
import com.valsalio.reteste.secure.SecureApi;
import com.valsalio.retestev5.R;

import java.util.ArrayList;
import java.util.List;

import model.AppListItem;

import org.json.JSONArray;
import org.json.JSONObject;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackboxa.app.VirtualAppUpdateService;
import top.drararen.blackboxa.view.base.BaseActivity;

public class ListActivity extends BaseActivity {
    /**
     * Every row and every add request targets engine user 0: the installed list is read for it and
     * the service intent carries it.
     */
    private static final int USER_ID = 0;
    /**
     * Indexed by Source ordinal, so the order must stay ADDED, CATALOG, ONLINE; reordering the
     * enum would mislabel rows.
     */
    private static final String[] SOURCE_NAMES = {"Já adicionado", "Neste aparelho", "Online"};
    /**
     * Added rows come first, then catalog rows; online rows are appended later on the main thread,
     * so the earlier positions never shift.
     */
    private final List<AppListItem> items = new ArrayList<>();
    private final Rows rows = new Rows();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        findViewById(R.id.list_play_link).setOnClickListener(v -> RetestePlayHandoff.open(this));
        // The added list serves twice: for its own rows and to drop catalog entries that are
        // already installed.
        List<String> added = BlackBoxCore.getInstalledPackages(USER_ID);
        for (String packageName : added) {
            CatalogEntry entry = CatalogRegistry.find(packageName);
            // The label comes from the catalog entry when one matches the package, otherwise it is
            // the package name itself; catalogId holds the package name.
            items.add(new AppListItem(AppListItem.Source.ADDED,
                    entry != null ? entry.label : packageName, packageName, null));
        }
        for (CatalogEntry entry : CatalogRegistry.all()) {
            // Each app appears once. If package "x" is installed and a catalog entry has source
            // "x", only its ADDED row is listed.
            if (added.contains(entry.source)) continue;
            items.add(new AppListItem(AppListItem.Source.CATALOG, entry.label, entry.source, null));
        }
        RecyclerView list = findViewById(R.id.list_items);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(rows);
        // The online catalog is a network call; its answer, or null, comes back on the main thread.
        CallbackHolder holder = new CallbackHolder(this::showOnline);
        new Thread(() -> {
            JSONObject catalog = null;
            try {
                // Any failure leaves catalog null, which showOnline turns into the single
                // placeholder row rather than an error.
                catalog = SecureApi.catalog(this);
            } catch (Exception unavailable) {
                Log.w("ListActivity", "Online catalog unavailable", unavailable);
            }
            runOnUiThread(new TaskRunnable(holder, USER_ID, catalog, 0));
        }, "online-catalog").start();
    }

    private void showOnline(int userId, Object catalog) {
        // A null catalog, a missing "apps" key and an empty array all end in the same branch. For
        // example, {"apps":[]} yields exactly one row, "Catálogo online", whose onlineInfo is
        // null.
        JSONArray apps = catalog != null ? ((JSONObject) catalog).optJSONArray("apps") : null;
        if (apps == null || apps.length() == 0) {
            items.add(new AppListItem(AppListItem.Source.ONLINE, "Catálogo online", null, null));
        } else {
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.optJSONObject(i);
                // Elements that are not objects are skipped. For example, [obj, 5, obj] gives two
                // rows.
                if (app != null) {
                    // A missing "label" shows as an empty string.
                    items.add(new AppListItem(AppListItem.Source.ONLINE, app.optString("label"), null, app));
                }
            }
        }
        rows.notifyDataSetChanged();
    }

    public void showToast(Object[] args, int resId, int duration) {
        // args fill the placeholders of the string resource resId.
        Toast.makeText(this, getString(resId, args), duration).show();
    }

    public void openCatalogEntry(String label, String source) {
        add(label, source);
    }

    public void openOnlineItem(AppListItem item) {
        // The item must carry onlineInfo. A missing "source" key yields an empty source, which
        // VirtualAppUpdateService rejects as absent.
        add(item.label, item.onlineInfo.optString("source"));
    }

    private void add(String label, String source) {
        // The service does the install on its own thread, so this screen closes at once.
        // AppsFragment learns of the result from the ACTION_FINISHED broadcast.
        startService(new Intent(this, VirtualAppUpdateService.class)
                .putExtra(VirtualAppUpdateService.EXTRA_SOURCE, source)
                .putExtra(VirtualAppUpdateService.EXTRA_USER, USER_ID));
        Toast.makeText(this, "Adicionando " + label + "…", Toast.LENGTH_SHORT).show();
        finish();
    }

    private final class Rows extends RecyclerView.Adapter {
        @Override public int getItemCount() {
            return items.size();
        }

        @Override public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int position) {
            AppListItem item = items.get(position);
            View row = getLayoutInflater().inflate(R.layout.list_row, parent, false);
            ((TextView) row.findViewById(R.id.list_label)).setText(item.label);
            ((TextView) row.findViewById(R.id.list_source)).setText(SOURCE_NAMES[item.getSource().ordinal()]);
            // ActionHandler kind 1 reads the row's source ordinal to choose among showToast,
            // openCatalogEntry and openOnlineItem.
            row.setOnClickListener(v -> new ActionHandler(ListActivity.this, 1).invoke(v, item, position));
            return new RecyclerView.ViewHolder(row);
        }
    }
}
