/*
 * Gates entry to the app on an online license check. onCreate runs the startup checks, builds a
 * layout in code suited to TV remotes, and waits for NetworkStartup to report that its updates are
 * finished. checkOnline then posts the device id to the check endpoint, and handleCheck routes the
 * answer to an update prompt, the app launcher, code activation or QR renewal. Renewal fetches a
 * link, shows it as a QR Code and polls the check endpoint on a main-thread Handler until the
 * state turns active or the link's deadline passes. Background replies come back through
 * runOnUiThread, and renewalGeneration plus the destroyed flag drop replies that arrive after
 * stopRenewal or onDestroy.
 */
package com.valsalio.reteste.secure;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Gate screen that checks the device's access online before opening the app,
 * offering activation by code or renewal by QR Code when needed.
 */
public class RetesteGateActivity extends Activity {
    /**
     * Bound to the main looper, so each poll tick runs on the UI thread, where the views and
     * renewal flags are read and changed.
     */
    private final Handler renewalHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks can cancel exactly the pending poll before a new one
     * is posted.
     */
    private final Runnable renewalTick = this::pollRenewal;
    /**
     * Advanced by stopRenewal. Background work captures it before starting and ignores its reply
     * if it has changed: a reply captured at 3 is dropped once a later stop has made it 4.
     */
    private int renewalGeneration;
    private LinearLayout box;
    private LinearLayout renewalBox;
    private TextView status;
    private EditText code;
    private Button activate;
    private Button renew;
    private Button renewalCheck;
    private int orange = Color.rgb(255, 122, 24);
    private String renewalUrl;
    /**
     * Wall-clock millis after which pollRenewal stops polling and asks for a new QR Code. It is
     * set from the link's expiry through RenewalPolicy.deadline.
     */
    private long renewalDeadline;
    private boolean destroyed;
    /**
     * True only between onResume and onPause; polls are neither scheduled nor run while it is
     * false.
     */
    private boolean resumed;
    /**
     * Set when a QR Code is shown and cleared by stopRenewal. It is checked again after each
     * reply, so a stop that happens during a request ends the loop.
     */
    private volatile boolean renewalPolling;
    /**
     * Keeps at most one poll request running, whether the timer or the payment button started it.
     */
    private boolean renewalInFlight;
    /**
     * Blocks a second startRenewal while a link request is still pending.
     */
    private boolean preparingRenewal;

    /**
     * The identity, context-binding and integrity calls run before the layout is built. Any
     * throwable, checked or not, is rethrown unchanged, so the activity fails instead of showing
     * the gate.
     */
    @Override public void onCreate(Bundle saved) {
        try {
            super.onCreate(saved);
            UnitvFreeNativeIdentity.ensure(this);
            SecureApi.bindContext(this);
            SecureApi.verifyAppIntegrity(this);
            getWindow().setStatusBarColor(Color.rgb(15, 17, 22));
            build();
            // The first online check waits for this callback rather than starting here.
            NetworkStartup.beforeUpdates(this, this::bootstrapUpdateFinished);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private TextView text(String value, float size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setPadding(12, 10, 12, 10);
        return view;
    }

    /**
     * A stroke of 0 means no border; any other value draws a 2-pixel border in that color.
     */
    private GradientDrawable background(int color, float radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        if (stroke != 0) {
            drawable.setStroke(2, stroke);
        }
        return drawable;
    }

    /**
     * StateListDrawable uses the first state that matches, so pressed is listed before focused,
     * and the empty state set comes last as the default fill. The focus highlight shows a
     * remote-control user which button is selected.
     */
    private Drawable tvButtonBackground(int fill) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed},
                background(Color.rgb(255, 173, 91), 10, Color.WHITE));
        drawable.addState(new int[]{android.R.attr.state_focused},
                background(Color.rgb(255, 154, 64), 10, Color.WHITE));
        drawable.addState(new int[0], background(fill, 10, 0));
        return drawable;
    }

    private void prepareTvButton(Button button, int fill) {
        button.setFocusable(true);
        // Making the button focusable in touch mode lets the later requestFocus calls take effect
        // after touch input as well.
        button.setFocusableInTouchMode(true);
        button.setBackground(tvButtonBackground(fill));
    }

    /**
     * Builds the whole view tree in code. The code field and both buttons start hidden and are
     * shown only by the handlers that react to the check result.
     */
    private void build() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(10, 12, 16));
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(44, 32, 44, 32);
        box.setBackground(background(Color.rgb(24, 27, 34), 18,
                Color.rgb(66, 70, 80)));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(540),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // Caps the card at 540dp while keeping 16dp on each side. On a 480-pixel-wide screen at
        // density 1 this gives min(540, 448) = 448 pixels.
        params.width = Math.min(dp(540), getResources().getDisplayMetrics().widthPixels - dp(32));
        params.leftMargin = dp(16);
        params.rightMargin = dp(16);
        // The scroll view lets the card scroll when the renewal QR block makes it taller than the
        // screen.
        ScrollView centeredScroll = new ScrollView(this);
        centeredScroll.setFillViewport(false);
        centeredScroll.addView(box, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(centeredScroll, params);
        TextView title = text("reTeste", 34, orange);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        box.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        box.addView(text("Acesso seguro", 18, Color.WHITE), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        status = text("Verificando acesso online...", 16, Color.rgb(205, 209, 216));
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = 18;
        box.addView(status, statusParams);

        code = new EditText(this);
        code.setSingleLine(true);
        code.setHint("Código de renovação");
        code.setTextColor(Color.WHITE);
        code.setHintTextColor(Color.rgb(145, 150, 160));
        code.setTextSize(18);
        code.setGravity(Gravity.CENTER);
        code.setAllCaps(true);
        code.setPadding(18, 10, 18, 10);
        code.setBackground(background(Color.rgb(13, 15, 20), 10, orange));
        code.setVisibility(View.GONE);
        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
        codeParams.topMargin = 20;
        box.addView(code, codeParams);

        activate = new Button(this);
        activate.setText("ATIVAR COM CÓDIGO");
        activate.setTextColor(Color.WHITE);
        activate.setTextSize(16);
        activate.setTypeface(Typeface.DEFAULT_BOLD);
        prepareTvButton(activate, orange);
        activate.setVisibility(View.GONE);
        LinearLayout.LayoutParams activateParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
        activateParams.topMargin = 14;
        box.addView(activate, activateParams);
        activate.setOnClickListener(v -> redeem());

        renew = new Button(this);
        renew.setText("RENOVAR E PAGAR VIA QR CODE");
        renew.setTextColor(Color.WHITE);
        renew.setTextSize(16);
        renew.setTypeface(Typeface.DEFAULT_BOLD);
        prepareTvButton(renew, Color.rgb(43, 111, 78));
        renew.setVisibility(View.GONE);
        LinearLayout.LayoutParams renewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
        renewParams.topMargin = 12;
        box.addView(renew, renewParams);
        renew.setOnClickListener(v -> startRenewal());

        setContentView(root);
        // Installed after setContentView, once the root layout exists.
        DevicePanel.installGate(this);
    }

    /**
     * Resets the screen to the checking state by stopping any renewal and removing its QR block,
     * then queries the check endpoint off the main thread.
     */
    private void checkOnline() {
        // NetworkStartup can veto the check, in which case the screen is left as it is.
        if (!NetworkStartup.beforeCheck(this)) return;
        DailyAccessGuard.cancelGateRetry(this);
        stopRenewal();
        status.setText("Verificando acesso online...");
        code.setVisibility(View.GONE);
        activate.setVisibility(View.GONE);
        renew.setVisibility(View.GONE);
        clearRenewalBox();
        new Thread(() -> {
            try {
                JSONObject data = DailySignedApi.post("reteste_check.php", new JSONObject()
                        .put("device_id", SecureApi.deviceId(this)));
                // Both the result and any failure are handled on the UI thread, because
                // handleCheck and the failure path change views; after onDestroy they are dropped.
                runOnUiThread(() -> { if (!destroyed) handleCheck(data); });
            } catch(Exception e) { runOnUiThread(() -> {
                    if (!destroyed) NetworkStartup.communicationFailure(this); }); }
        }).start();
    }

    /**
     * An update requirement takes priority over every other state. Only ok together with the
     * active state leads toward the app, and any unrecognized state falls back to code activation.
     */
    private void handleCheck(JSONObject data) {
        if ("update_required".equals(data.optString("state"))) {
            JSONObject update = data.optJSONObject("update");
            // Without an update object no prompt can be shown, so this is treated as a
            // communication failure.
            if (update != null) UpdateManager.prompt(this, update, null);
            else NetworkStartup.communicationFailure(this);
        } else if (data.optBoolean("ok") && "active".equals(data.optString("state"))) {
            stopRenewal();
            SecureApi.saveLicense(this, data);
            // When a notice is shown or opened, the gate stops here and does not launch the app
            // itself.
            if (NoticeManager.showOrOpen(this, data)) return;
            status.setText("Acesso confirmado");
            // The 350 ms delay keeps the confirmation text on screen before the update check runs;
            // that check calls openApp when it completes.
            status.postDelayed(() -> UpdateManager.check(this, this::openApp), 350);
        } else if ("expired".equals(data.optString("state"))) {
            // An expired device gets the code controls and also starts fetching a renewal QR Code
            // right away.
            showExpiredActivation();
            startRenewal();
        } else showActivation("Ativação necessária.");
    }

    /**
     * Shows the code entry with the device short id in the status text. Because it stops renewal
     * and removes any QR block, reaching it from the QR screen ends polling.
     */
    private void showActivation(String message) {
        status.setText(message + "\nID: " + safeShortId());
        stopRenewal();
        clearRenewalBox();
        code.setVisibility(View.VISIBLE);
        activate.setVisibility(View.VISIBLE);
        renew.setVisibility(View.GONE);
        code.requestFocus();
    }

    /**
     * Works like showActivation but also shows and focuses the renewal button.
     */
    private void showExpiredActivation() {
        showActivation("Acesso vencido. Renove pelo QR Code ou use um código de ativação.");
        renew.setVisibility(View.VISIBLE);
        renew.requestFocus();
    }

    /**
     * Cleans the typed code before sending it: non-alphanumeric characters are dropped and letters
     * are uppercased.
     */
    private void redeem() {
        String value = code.getText().toString().replaceAll("[^A-Za-z0-9]", "")
                .toUpperCase(Locale.US);
        // Exactly 16 characters must remain after cleaning. For example, abcd-efgh-ijkl-mnop
        // becomes ABCDEFGHIJKLMNOP and passes, because the separators never count toward the
        // length.
        if (value.length() != 16) {
            status.setText("O código deve ter 16 letras ou números.\nID: " + safeShortId());
            return;
        }
        // Disabled while the request runs so repeated presses do not send the code twice; both
        // reply paths enable it again.
        activate.setEnabled(false);
        status.setText("Validando código...");
        new Thread(() -> {
            try {
                JSONObject data = DailySignedApi.post("reteste_redeem.php", new JSONObject()
                        .put("device_id", SecureApi.deviceId(this))
                        .put("device_short_id", SecureApi.shortId(this))
                        .put("code", value));
                runOnUiThread(() -> {
                    activate.setEnabled(true);
                    if (data.optBoolean("ok")) {
                        stopRenewal();
                        SecureApi.saveLicense(this, data);
                        // Success does not open the app directly. The normal check runs again and
                        // decides from the server's state.
                        checkOnline();
                    } else {
                        status.setText(data.optString("message", "Código não autorizado.") +
                                "\nID: " + safeShortId());
                    }
                });
            } catch(Exception e) { runOnUiThread(() -> { activate.setEnabled(true);
                status.setText("Falha de conexão ou resposta inválida.\nID: " +
                        safeShortId()); }); }
        }).start();
    }

    /**
     * Requests a renewal link in the background and, once the link is accepted, passes it to
     * showRenewalQr.
     */
    private void startRenewal() {
        // Ignored while a link request is still pending or after the activity is destroyed.
        if (preparingRenewal || destroyed) return;
        stopRenewal();
        // Captured after stopRenewal has advanced the counter, so any later stop makes this
        // request's reply stale.
        int generation = renewalGeneration;
        preparingRenewal = true;
        renew.setEnabled(false);
        status.setText("Preparando QR Code de renovação...");
        new Thread(() -> {
            try {
                JSONObject link = DailySignedApi.post("reteste_renew_link.php", new JSONObject()
                        .put("device_id", SecureApi.deviceId(this)));
                if (!link.optBoolean("ok")) {
                    // A device that is not expired skips the QR Code and runs the online check
                    // again.
                    if ("not_expired".equals(link.optString("state"))) {
                        runOnUiThread(() -> {
                            if (!destroyed && generation == renewalGeneration) {
                                preparingRenewal = false;
                                renew.setEnabled(true);
                                checkOnline();
                            }
                        });
                        return;
                    }
                    // Any other refusal falls through to the catch below, which offers the renew
                    // button again.
                    throw new IllegalStateException("Renovação indisponível");
                }
                String url = link.optString("renew_url", "");
                // RenewalPolicy checks the link before it is ever encoded into a QR Code.
                if (!RenewalPolicy.isTrustedUrl(url)) {
                    throw new SecurityException("Link inválido");
                }
                String expiresAt = link.optString("renew_link_expires_at", "");
                runOnUiThread(() -> {
                    // Replies that arrive after destroy, or after another stop or restart, are
                    // discarded.
                    if (destroyed || generation != renewalGeneration) return;
                    preparingRenewal = false;
                    // Computed from the server's expiry string and the current time; an empty
                    // string is passed when the server sent none.
                    renewalDeadline = RenewalPolicy.deadline(expiresAt, System.currentTimeMillis());
                    // If building the QR block throws, the screen returns to the expired view with
                    // the renew button enabled.
                    try { showRenewalQr(url); }
                    catch(Exception e) {
                        renew.setEnabled(true);
                        showExpiredActivation();
                        status.setText("Não foi possível mostrar o QR Code. Tente novamente.");
                    }
                });
            } catch(Exception e) {
                runOnUiThread(() -> {
                    if (destroyed || generation != renewalGeneration) return;
                    preparingRenewal = false;
                    renew.setEnabled(true);
                    status.setText("Não foi possível preparar a renovação. " +
                            "Confira a conexão e tente novamente.");
                    renew.setVisibility(View.VISIBLE);
                    renew.requestFocus();
                });
            }
        }, "RetesteRenewLink").start();
    }

    /**
     * Replaces the code controls with a freshly built QR block and starts polling. The previous
     * block is removed first, so repeated renewals never stack two QR Codes.
     */
    private void showRenewalQr(String url) {
        renewalUrl = url;
        renew.setEnabled(true);
        code.setVisibility(View.GONE);
        activate.setVisibility(View.GONE);
        renew.setVisibility(View.GONE);
        clearRenewalBox();

        renewalBox = new LinearLayout(this);
        renewalBox.setOrientation(LinearLayout.VERTICAL);
        renewalBox.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView heading = text("Renove pelo celular", 20, Color.WHITE);
        renewalBox.addView(heading, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView qr = new ImageView(this);
        qr.setImageBitmap(makeQr(url, dp(220)));
        qr.setContentDescription("QR Code para renovar o acesso");
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(dp(220), dp(220));
        qrParams.topMargin = 12;
        renewalBox.addView(qr, qrParams);

        TextView instructions = text("Aponte a câmera do celular para o QR Code, escolha o " +
                "plano e pague pelo PIX. Esta TV será liberada automaticamente após a " +
                "confirmação.", 14, Color.rgb(205, 209, 216));
        LinearLayout.LayoutParams instructionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        instructionParams.topMargin = 10;
        renewalBox.addView(instructions, instructionParams);

        renewalCheck = new Button(this);
        renewalCheck.setText("JÁ EFETUEI O PAGAMENTO");
        renewalCheck.setTextColor(Color.WHITE);
        prepareTvButton(renewalCheck, orange);
        LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54));
        checkParams.topMargin = 12;
        renewalBox.addView(renewalCheck, checkParams);
        // Pressing the button polls at once instead of waiting for the next tick.
        renewalCheck.setOnClickListener(v -> pollRenewal());

        Button codeButton = new Button(this);
        codeButton.setText("RENOVAR VIA CÓDIGO");
        codeButton.setTextColor(Color.WHITE);
        prepareTvButton(codeButton, Color.rgb(43, 111, 78));
        // Switching to code entry goes through showActivation, which stops polling. The renew
        // button is relabelled, and pressing it calls startRenewal to fetch a new link.
        codeButton.setOnClickListener(v -> {
            showActivation("Insira seu código de ativação ou renovação.");
            activate.setEnabled(true);
            renew.setEnabled(true);
            renew.setText("VOLTAR AO QR CODE");
            renew.setVisibility(View.VISIBLE);
            code.requestFocus();
        });
        renewalBox.addView(codeButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)));
        box.addView(renewalBox);

        // Polling is switched on before the first tick is scheduled, because scheduleRenewal posts
        // nothing while this flag is false.
        renewalPolling = true;
        status.setText("Aguardando confirmação do pagamento...");
        renewalCheck.requestFocus();
        // The first automatic check runs after 6 seconds.
        scheduleRenewal(6000);
    }

    /**
     * The encoder is asked for a size-by-size matrix, so matrix coordinates map one to one onto
     * bitmap pixels; at 220dp and density 2 that is a 440 by 440 bitmap filled pixel by pixel.
     * Encoding errors are rethrown as IllegalStateException, which the caller in startRenewal
     * catches.
     */
    private Bitmap makeQr(String value, int size) {
        try {
            BitMatrix matrix = new QRCodeWriter()
                    .encode(value, BarcodeFormat.QR_CODE, size, size);
            Bitmap image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    image.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return image;
        } catch(Exception e) { throw new IllegalStateException("QR Code inválido", e); }
    }

    /**
     * Runs one payment check. It is skipped when polling is off, the activity is destroyed or
     * paused, or a request is already in flight.
     */
    private void pollRenewal() {
        if (!renewalPolling || destroyed || !resumed || renewalInFlight) return;
        // Cancels any queued tick so that a button press and the timer do not both send a request.
        renewalHandler.removeCallbacks(renewalTick);
        // Once the link deadline has passed, polling ends. checkOnline runs in case the payment
        // has already gone through, and the expired view returns over its checking text with the
        // button relabelled to generate a new QR Code.
        if (System.currentTimeMillis() >= renewalDeadline) {
            checkOnline();
            showExpiredActivation();
            status.setText("O link de renovação expirou. Gere um novo QR Code. Se já " +
                    "pagou, a validade será conferida novamente.");
            renew.setText("GERAR NOVO QR CODE");
            return;
        }
        // Set before the thread starts. It is cleared only by a reply handler that is not stale,
        // or by stopRenewal.
        renewalInFlight = true;
        if (renewalCheck != null) renewalCheck.setEnabled(false);
        int generation = renewalGeneration;
        new Thread(() -> {
            try {
                JSONObject data = DailySignedApi.post("reteste_check.php", new JSONObject()
                        .put("device_id", SecureApi.deviceId(this)));
                runOnUiThread(() -> {
                    // Stale replies are dropped without touching the in-flight flag, because
                    // stopRenewal has already cleared it.
                    if (destroyed || generation != renewalGeneration) return;
                    renewalInFlight = false;
                    if (renewalCheck != null) renewalCheck.setEnabled(true);
                    // A stop that happened while the request was running ends the loop here.
                    if (!renewalPolling) return;
                    if (data.optBoolean("ok") &&
                            "active".equals(data.optString("state"))) {
                        status.setText("Pagamento confirmado. Liberando acesso...");
                        handleCheck(data);
                    } else if ("expired".equals(data.optString("state"))) {
                        status.setText("Aguardando confirmação do pagamento...");
                        scheduleRenewal(6000);
                    } else handleCheck(data);
                });
            } catch(Exception ignored) {
                runOnUiThread(() -> {
                    if (destroyed || generation != renewalGeneration) return;
                    renewalInFlight = false;
                    if (renewalCheck != null) renewalCheck.setEnabled(true);
                    if (!renewalPolling) return;
                    status.setText("Consulta indisponível. Tentando confirmar o " +
                            "pagamento novamente...");
                    // Network or parse failures retry after 8 seconds instead of ending the
                    // renewal.
                    scheduleRenewal(8000);
                });
            }
        }, "RetesteRenewCheck").start();
    }

    /**
     * Always clears the pending tick first, so at most one tick is ever queued. A new tick is
     * posted only while polling is on, the activity is resumed and it is not destroyed.
     */
    private void scheduleRenewal(long delay) {
        renewalHandler.removeCallbacks(renewalTick);
        if (renewalPolling && resumed && !destroyed) {
            renewalHandler.postDelayed(renewalTick, delay);
        }
    }

    /**
     * Ends every renewal stage at once and invalidates replies still in flight by advancing the
     * generation.
     */
    private void stopRenewal() {
        renewalPolling = false;
        renewalInFlight = false;
        preparingRenewal = false;
        renewalGeneration++;
        renewalHandler.removeCallbacks(renewalTick);
    }

    /**
     * Called by NetworkStartup once its pre-update work is done; skipped after destroy.
     */
    public void bootstrapUpdateFinished() {
        if (!destroyed) checkOnline();
    }

    @Override protected void onResume() {
        NetworkStartup.resume(this);
        super.onResume();
        resumed = true;
        // Returning to the screen while the QR Code is shown polls immediately instead of waiting
        // out the old delay.
        if (renewalPolling) scheduleRenewal(0);
    }

    @Override protected void onPause() {
        NetworkStartup.pause(this);
        resumed = false;
        // Pending ticks are dropped while the activity is paused, and onResume schedules them
        // again.
        renewalHandler.removeCallbacks(renewalTick);
        super.onPause();
    }

    /**
     * Removes the QR block if one is attached and does nothing otherwise, so it can be called on
     * every screen change.
     */
    private void clearRenewalBox() {
        if (renewalBox != null) {
            box.removeView(renewalBox);
            renewalBox = null;
        }
    }

    /**
     * destroyed is set before stopRenewal, so replies already queued on the UI thread see it and
     * return early.
     */
    @Override protected void onDestroy() {
        NetworkStartup.cancel(this);
        destroyed = true;
        stopRenewal();
        super.onDestroy();
    }

    /**
     * Starts the launcher activity by explicit class name within this package and marks the intent
     * as having passed the gate. The gate then finishes, so Back does not return to it.
     */
    private void openApp() {
        Intent next = new Intent();
        next.setComponent(new ComponentName(this,
                "top.drararen.blackboxa.view.main.LauncherActivity"));
        next.putExtra("reteste_gate_passed", true);
        startActivity(next);
        finish();
    }

    /**
     * Falls back to a fixed label when the short id cannot be read, so status messages can still
     * be built.
     */
    private String safeShortId() {
        try { return SecureApi.shortId(this); } catch(Exception e) { return "INDISPONÍVEL"; }
    }

    /**
     * Formats epoch millis as day/month/year using the Brazilian Portuguese locale and the default
     * time zone.
     */
    private String format(long millis) {
        return new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR"))
                .format(new Date(millis));
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel: 56dp at density 1.5 is 84 + 0.5 =
     * 84.5, which the cast truncates to 84.
     */
    private int dp(int value) {
        return (int)(value * getResources().getDisplayMetrics().density + .5f);
    }

    /**
     * Back is ignored when DevicePanel reports this app as the default home, so the gate cannot be
     * dismissed that way.
     */
    @Override public void onBackPressed() {
        if (DevicePanel.isDefaultHome(this)) return;
        super.onBackPressed();
    }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
