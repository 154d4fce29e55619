/*
 * Shows a timed donation overlay on top of the activities of a virtualized guest app, driven by a
 * remote campaign description that is polled every 15 seconds. An activity enters through
 * resume(), which stores it weakly and starts a single polling loop. Each poll runs its network
 * work on a background thread and hands the parsed JSON and optional image back to the main thread
 * through accept(), which builds or removes the overlay. The static fields overlay, owner, shown
 * and deadline are touched only on the main thread and link the overlay to its activity, its
 * campaign and its countdown. pause() and blockBack() must be called from the activity's matching
 * lifecycle and key hooks.
 */
package top.drararen.blackbox.compat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public final class LiveCampaignTest {
    /**
     * All UI work and every rescheduled poll are posted here, so the static state below is never
     * changed from the polling thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Weak so a finished guest activity can be collected even while the polling loop still refers
     * to it.
     */
    private static WeakReference<Activity> current = new WeakReference<Activity>(null);
    private static View overlay;
    private static Activity owner;
    /**
     * Campaign ID of the last overlay created, compared with incoming IDs so one campaign is not
     * restarted with a fresh countdown.
     */
    private static String shown = "";
    private static String hostId = "";
    /**
     * Set while a poll chain is scheduled, so repeated resume() calls never start a second loop.
     */
    private static boolean polling;
    /**
     * Elapsed-realtime millisecond at which the current campaign's countdown ends.
     */
    private static long deadline;
    /**
     * Reaches the container context by reflection and asks a content provider for the ID; anything
     * other than exactly 12 uppercase hex characters, including a missing bundle, becomes "".
     */
    private static String deviceId() throws Exception {
        Context context = (Context) Class.forName("top.drararen.blackbox.BlackBoxCore").getMethod("getContext").invoke(null);
        Bundle bundle = context.getContentResolver().call(Uri.parse("content://com.valsalio.retestev5.daily.access"), "campaign_device_id", null, null);
        String value = bundle == null ? "" : bundle.getString("device_id", "");
        return value.matches("[A-F0-9]{12}") ? value : "";
    }

    /**
     * Package name of the guest app being run, read by reflection.
     */
    private static String guest() throws Exception {
        return (String) Class.forName("top.drararen.blackbox.app.BActivityThread").getMethod("getAppPackageName").invoke(null);
    }

    /**
     * Returns early for excluded packages or when no valid device ID is available, so no polling
     * ever starts in those cases; any failure is only logged.
     */
    public static void resume(Activity activity) {
        try {
            String pkg = guest();
            if (pkg == null || pkg.startsWith("com.valsalio.reteste") || pkg.equals("com.btvplus.mcdev")) return;
            hostId = deviceId();
            if (hostId.isEmpty()) { Log.w("RetesteLiveTest", "host ID unavailable"); return; }
            Log.i("RetesteLiveTest", "virtual guest started; host ID available");
            current = new WeakReference<>(activity);
            // Only the newest resumed activity is tracked; an already running loop simply picks it
            // up on its next tick.
            if (!polling) { polling = true; poll(); }
        } catch (Throwable t) { Log.w("RetesteLiveTest", "resume failed", t); }
    }

    /**
     * Both checks compare identity, so pausing an older activity neither clears a newer one nor
     * removes an overlay it does not own.
     */
    public static void pause(Activity activity) {
        if (current.get() == activity) current.clear();
        if (owner == activity) remove();
    }

    /**
     * True only for the Back key on the activity that currently owns a visible overlay, so the
     * caller can swallow it until the countdown ends.
     */
    public static boolean blockBack(Activity activity, KeyEvent event) {
        return owner==activity && overlay!=null && event!=null && event.getKeyCode()==KeyEvent.KEYCODE_BACK;
    }

    /**
     * Returns null for any URL outside https on campaign.example, for any status other than 200,
     * for redirects (they are not followed) and for bodies over 2 MiB (2,097,152 bytes).
     */
    private static Bitmap loadImage(String value) {
        try {
            URL url = new URL(value);
            if (!"https".equals(url.getProtocol()) || !"campaign.example".equals(url.getHost())) return null;
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(4000); connection.setReadTimeout(4000); connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != 200) { connection.disconnect(); return null; }
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int read;
            while ((read = input.read(buffer)) != -1) { if (output.size()+read > 2097152) throw new Exception("image too large"); output.write(buffer,0,read); }
            input.close(); connection.disconnect();
            byte[] data = output.toByteArray(); return BitmapFactory.decodeByteArray(data,0,data.length);
        } catch (Exception e) { Log.w("RetesteLiveTest", "image unavailable", e); return null; }
    }

    /**
     * When the tracked activity is gone, the loop stops and clears polling, so the next resume()
     * can start it again.
     */
    private static void poll() {
        final Activity activity = current.get();
        if (activity == null || activity.isFinishing()) { polling = false; return; }
        new Thread(new Runnable() { public void run() {
            try {
                // Captured before the request so accept() can drop a reply whose device ID no
                // longer matches hostId.
                String id = hostId;
                HttpURLConnection connection = (HttpURLConnection) new URL("https://campaign.example/api/live_ad_campaign.php?device_id=" + URLEncoder.encode(id,"UTF-8")).openConnection();
                connection.setConnectTimeout(8000); connection.setReadTimeout(8000); connection.setInstanceFollowRedirects(false);
                if (connection.getResponseCode()!=200) throw new Exception("HTTP");
                InputStream input=connection.getInputStream(); ByteArrayOutputStream output=new ByteArrayOutputStream(); byte[] buffer=new byte[4096]; int read;
                // Caps the campaign JSON at 32 KiB; a larger reply fails like a network error.
                while((read=input.read(buffer))!=-1){ if(output.size()+read>32768) throw new Exception("large"); output.write(buffer,0,read); }
                input.close(); connection.disconnect(); final JSONObject campaign = new JSONObject(output.toString("UTF-8"));
                final long receivedAt = SystemClock.elapsedRealtime();
                // The image is fetched only for active campaigns, and on this background thread,
                // so the main thread never waits on the network.
                Bitmap image = campaign.optBoolean("active",false)?loadImage(campaign.optString("qrUrl","")):null;
                MAIN.post(() -> accept(campaign, image, id, receivedAt));
            } catch (Exception e) { Log.w("RetesteLiveTest","poll failed",e); }
            // Runs after success and failure alike, so errors delay the next poll by 15 s but
            // never end the loop.
            MAIN.postDelayed(() -> poll(), 15000);
        } }, "RetesteLiveTest").start();
    }

    /**
     * Runs on the main thread. Inactive or exempt campaigns remove the overlay, while a scope that
     * does not match returns without touching an overlay that is already shown.
     */
    private static void accept(JSONObject campaign, Bitmap image, String id, long receivedAt) {
        Log.i("RetesteLiveTest", "campaign active=" + campaign.optBoolean("active", false));
        Activity activity = current.get(); if (activity==null || activity.isFinishing()) return;
        if (!id.equals(hostId)) return;
        if (!campaign.optBoolean("active",false) || campaign.optBoolean("exempt",false)) { remove(); return; }
        String campaignId = campaign.optString("campaignId", "");
        // Subtracts the whole seconds spent loading the image, e.g. remainingSeconds 60 with 2.5 s
        // of delay gives 58.
        int remaining = campaign.optInt("remainingSeconds",0) - (int)((SystemClock.elapsedRealtime()-receivedAt)/1000L);
        String scope = campaign.optString("targetScope");
        // Accepts the scopes all and non_donors, or device when targetDevice matches the ID
        // case-insensitively; any other scope is ignored.
        if(!"all".equals(scope)&&!"non_donors".equals(scope)&&(!"device".equals(scope)||!id.equalsIgnoreCase(campaign.optString("targetDevice")))) return;
        // Only countdowns of 1 to 7200 seconds are shown.
        if (campaignId.isEmpty() || remaining<=0 || remaining>7200) return;
        // A campaign whose countdown already ran out is not shown again, even though polling keeps
        // reporting it.
        if (campaignId.equals(shown) && overlay == null && SystemClock.elapsedRealtime() >= deadline) return;
        if (overlay != null && campaignId.equals(shown)) return;
        // The deadline is set only for a new campaign ID, so after an activity switch the same
        // campaign comes back with its original remaining time.
        remove(); if(!campaignId.equals(shown)){ shown = campaignId; deadline=SystemClock.elapsedRealtime()+remaining*1000L; }
        final LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(32,24,32,24); box.setBackgroundColor(0xEE17222D);
        TextView title = new TextView(activity); title.setText(campaign.optString("title","Aviso")); title.setTextSize(23); title.setTextColor(Color.WHITE); title.setGravity(Gravity.CENTER); box.addView(title,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView text = new TextView(activity); text.setText(campaign.optString("message","")); text.setTextColor(Color.WHITE); text.setTextSize(16); text.setGravity(Gravity.CENTER); box.addView(text,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView imageView = new ImageView(activity); imageView.setAdjustViewBounds(true); imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The image is capped at 940 by 460 pixels and kept 100 px narrower and 240 px shorter
        // than the screen.
        int imageWidth = Math.min(940, activity.getResources().getDisplayMetrics().widthPixels - 100);
        int imageHeight = Math.min(460, activity.getResources().getDisplayMetrics().heightPixels - 240);
        if(image!=null){ imageView.setImageBitmap(image); box.addView(imageView,new LinearLayout.LayoutParams(imageWidth,imageHeight)); }
        else { TextView fallback=new TextView(activity); fallback.setText("Imagem indisponível. Use o botão para acessar a página de apoio."); fallback.setTextColor(Color.WHITE); fallback.setGravity(Gravity.CENTER); box.addView(fallback); }
        // The text of this view is filled in by the countdown runnable at the end of this method.
        final TextView count = new TextView(activity); count.setTextColor(Color.WHITE); box.addView(count);
        final String url = campaign.optString("actionUrl", "");
        Button action = new Button(activity);
        action.setText("Fazer doação PIX");
        action.setTextColor(Color.WHITE);
        action.setAllCaps(false);
        GradientDrawable actionBackground = new GradientDrawable();
        actionBackground.setColor(0xFFF47B20);
        actionBackground.setCornerRadius(10 * activity.getResources().getDisplayMetrics().density);
        action.setBackground(actionBackground);
        // The URL is checked only when the button is pressed, inside openDonation().
        action.setOnClickListener(v -> openDonation(activity, url));
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                Math.min(300, activity.getResources().getDisplayMetrics().widthPixels - 100), -2);
        actionParams.gravity = Gravity.CENTER_HORIZONTAL;
        box.addView(action, actionParams);
        // Clickable and focusable so the semi-transparent backdrop takes the touches and key
        // events that would otherwise reach the guest's views.
        final FrameLayout panel = new FrameLayout(activity); panel.setBackgroundColor(0x88000000); panel.setClickable(true); panel.setFocusable(true);
        // Consumes Back only while this panel is the current overlay; once it is replaced or
        // removed, Back passes through again.
        View.OnKeyListener blockBack = (v,code,event)->code==KeyEvent.KEYCODE_BACK && overlay==panel;
        panel.setOnKeyListener(blockBack); action.setOnKeyListener(blockBack);
        panel.addView(box,new FrameLayout.LayoutParams(Math.min(1020, activity.getResources().getDisplayMetrics().widthPixels - 32), -2, Gravity.CENTER));
        ((ViewGroup)activity.getWindow().getDecorView()).addView(panel,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)); overlay=panel; owner=activity; action.requestFocus();
        // Rounds the remaining time up to whole seconds, e.g. 1500 ms shows 2s, and removes the
        // panel once nothing is left. The runnable stops rescheduling itself when another panel
        // replaces this one.
        new Runnable(){ public void run(){ if(overlay!=panel) return; long left=(deadline-SystemClock.elapsedRealtime()+999)/1000; if(left<=0) remove(); else { count.setText("Fechando em "+left+"s"); MAIN.postDelayed(this,1000);} } }.run();
    }

    /**
     * Port -1 means the URL has no explicit port, so both the default https port and an explicit
     * 443 pass.
     */
    private static boolean allowed(Uri uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme())
                && "campaign.example".equalsIgnoreCase(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    /**
     * A URL that fails allowed() throws SecurityException, which the catch below turns into a
     * toast, so no dialog opens.
     */
    private static void openDonation(Activity activity, String url) {
        try {
            if (!allowed(Uri.parse(url))) throw new SecurityException("Destino inválido");
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(0xFF101923);
            Button close = new Button(activity);
            close.setText("Voltar ao aplicativo");
            close.setTextColor(Color.WHITE);
            close.setBackgroundColor(0xFFF47B20);
            root.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            final WebView web = new WebView(activity);
            web.getSettings().setJavaScriptEnabled(true);
            web.getSettings().setDomStorageEnabled(true);
            web.getSettings().setAllowFileAccess(false);
            web.getSettings().setAllowContentAccess(false);
            web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            web.setWebViewClient(new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(WebView view, String target) {
                    // Returning true cancels navigation, so links leaving the allowed host are
                    // never loaded in the dialog.
                    return !allowed(Uri.parse(target));
                }
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return !allowed(request.getUrl());
                }
                @Override public void onPageFinished(WebView view, String loaded) {
                    super.onPageFinished(view, loaded);
                    // The script is injected only into pages that pass the same host check.
                    if (!allowed(Uri.parse(loaded))) return;
                    // Keeps the donation inputs read-only until they are clicked or confirmed with Enter/DPAD center
                    view.evaluateJavascript("(function(){if(window.__retesteInputGuard)return;window.__retesteInputGuard=1;" +
                            "var ids=['custom-input','donor-input','tax-input'];" +
                            "ids.forEach(function(id){var e=document.getElementById(id);if(!e)return;e.readOnly=true;" +
                            "e.addEventListener('blur',function(){e.readOnly=true;});});" +
                            "document.addEventListener('keydown',function(ev){var e=document.activeElement;" +
                            "if(e&&ids.indexOf(e.id)>=0&&(ev.key==='Enter'||ev.keyCode===13||ev.keyCode===23)){" +
                            "if(e.readOnly){e.readOnly=false;e.focus();ev.preventDefault();ev.stopPropagation();}}},true);" +
                            "document.addEventListener('click',function(ev){var e=ev.target;if(e&&ids.indexOf(e.id)>=0&&e.readOnly){e.readOnly=false;e.focus();}},true);" +
                            "})();", null);
                }
            });
            // Height 0 with weight 1 lets the WebView fill all the space below the close button.
            root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            dialog.setContentView(root);
            close.setOnClickListener(v -> dialog.dismiss());
            // Stopping, blanking and destroying the WebView on every dismissal releases it whether
            // the dialog was closed by the button or by Back.
            dialog.setOnDismissListener(d -> { web.stopLoading(); web.loadUrl("about:blank"); web.destroy(); });
            dialog.setOnKeyListener((d, code, event) -> {
                if (code != KeyEvent.KEYCODE_BACK) return false;
                // Both down and up Back events are consumed, but action is taken only on up: one
                // step back in the page history, or dismissal when there is none.
                if (event.getAction() == KeyEvent.ACTION_UP) { if (web.canGoBack()) web.goBack(); else dialog.dismiss(); }
                return true;
            });
            dialog.show();
            if (dialog.getWindow() != null) {
                // Applied after show() so the dialog fills the screen.
                dialog.getWindow().setLayout(-1, -1);
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
            close.setFocusable(true);
            // Initial focus on the close button gives a D-pad user a way out before the page has
            // loaded.
            close.requestFocus();
            // Loaded last, after the client and listeners are set, so the first page already
            // passes the host check and the script injection.
            web.loadUrl(url);
        } catch (Exception e) {
            Log.w("RetesteLiveTest", "Donation screen failed", e);
            Toast.makeText(activity, "Não foi possível abrir a página de apoio.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Detaches the overlay from its parent; when no overlay exists it only resets owner. Clearing
     * overlay also stops that panel's countdown runnable.
     */
    private static void remove(){ if(overlay!=null){ ViewGroup p=(ViewGroup)overlay.getParent(); if(p!=null)p.removeView(overlay);} overlay=null; owner=null; }
}
