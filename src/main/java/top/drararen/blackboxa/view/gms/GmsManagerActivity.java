/*
 * Lists the engine's users, each with a switch showing whether Google services are on for it. A
 * tap on a row or its switch goes to ActionHandler kind 2, which asks before turning them off or
 * on; refresh shows the rows again as the engine has them.
 */
package top.drararen.blackboxa.view.gms;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.actions.ActionHandler;

import com.valsalio.retestev5.R;

import model.GmsItem;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackboxa.view.base.BaseActivity;

public class GmsManagerActivity extends BaseActivity {
    private LinearLayout rows;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gms_manager);
        rows = findViewById(R.id.gms_rows);
        refresh();
    }

    public void refresh() {
        rows.removeAllViews();
        int position = 0;
        for (int userId : BlackBoxCore.getUsers()) {
            GmsItem item = new GmsItem(userId, BlackBoxCore.isGmsEnabled(userId));
            View row = getLayoutInflater().inflate(R.layout.gms_manager_row, rows, false);
            ((TextView) row.findViewById(R.id.gms_user)).setText("Usuário " + userId);
            Switch switchView = row.findViewById(R.id.checkbox);
            switchView.setChecked(item.gmsEnabled);
            Integer at = position++;
            View.OnClickListener tap = v -> new ActionHandler(this, 2).invoke(row, item, at);
            row.setOnClickListener(tap);
            switchView.setOnClickListener(tap);
            rows.addView(row);
        }
    }
}
