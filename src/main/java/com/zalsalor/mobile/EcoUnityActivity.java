/*
 * Hosts the Unity game and lays a native overlay over it: stage, score and banked cards, sapling,
 * jump, shield, sound and pause controls, and a centred countdown. The game calls onEcoEvent with
 * JSON events. Run fields are updated and saved to an atomic progress file, then handle mirrors
 * them into the overlay on the UI thread. User actions go back to the Unity object "EcoRunner" as
 * Sound, Jump, Pause and Leave messages. Leaving records an unfinished run as a loss, saves it and
 * unloads Unity, whose unload callback finishes the activity. In preview mode the overlay keeps
 * only a close button and nothing is saved.
 */
package com.zalsalor.mobile;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.IconView;

public final class EcoUnityActivity extends UnityPlayerActivity {
    /**
     * Root container for all native views; it is layered above the Unity view in onCreate and also
     * hosts the floating reward labels.
     */
    private FrameLayout overlay;
    private TextView score, bankedValue, countdown, stage, jumpCount, shieldCount;
    /**
     * Score saved at the last checkpoint or finish event; showResult reports this value rather
     * than the live score.
     */
    private double banked;
    /**
     * The language field holds the locale's entry from the game-native.json asset and stays null
     * if loading fails, so tr falls back to English.
     */
    private JSONObject replay, language;
    private String locale = "en";
    /**
     * Empty until a replay event arrives; persist writes it only alongside the replay.
     */
    private String serverRunId = "";
    private int level = 1;
    /**
     * Both counts stay -1 if the config extra cannot be parsed, and become the config values
     * (default 0) otherwise; hud events then overwrite them.
     */
    private int remainingShield = -1;
    private int remainingJump = -1;
    /**
     * Append-only log with one entry per checkpoint event, saved in full on every persist.
     */
    private JSONArray checkpoints = new JSONArray();
    /**
     * Stays empty until the run ends; then it is "win" or "loss", and persist stores it as a
     * boolean.
     */
    private String result = "";
    private long finishedAt;
    private int completed;
    private AlertDialog dialog;
    private Typeface persianTypeface;
    /**
     * ready is set by the game's ready event and gates jump, pause and sound messages. leaving
     * makes leave run only once. ended blocks jumps and turns pause into the result screen.
     */
    private boolean ready, muted, ended, leaving, backgrounded,
            preview, fa;
    private ProgressBar progress;
    private IconView jumpIcon, soundIcon, saplingIcon;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        preview = getIntent().getBooleanExtra("preview", false);
        fa = getIntent().getBooleanExtra("fa", false);
        try {
             // A missing or invalid config extra throws here and skips the asset read as well,
             // leaving locale "en" and language null.
             locale = new JSONObject(getIntent().getStringExtra("config")).optString("locale", fa ? "fa" : "en");
             try (InputStream in = getAssets().open("game-native.json")) {
               ByteArrayOutputStream out = new ByteArrayOutputStream();
               byte[] buf = new byte[4096]; int n;
               while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
               // optJSONObject returns null when the asset has no entry for the locale, which
               // again leaves tr on English.
               language = new JSONObject(out.toString("UTF-8")).optJSONObject(locale);
             }
        } catch (Exception ignored) {}
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Same preference key that toggleSound writes, so the mute choice carries over between
        // runs.
        muted = getPreferences(MODE_PRIVATE).getBoolean("muted", false);
        try { JSONObject c = new JSONObject(getIntent().getStringExtra("config"));
            remainingShield = c.optInt("shield", 0); remainingJump = c.optInt("jump", 0); }
        catch (Exception ignored) {}
        overlay = new FrameLayout(this);
        // Stage card with LEFT gravity and 34: (3 & BOTTOM) is 0, so it gets topMargin 34dp and
        // leftMargin 16dp at TOP|LEFT.
        stage = indicator("stage", number(1) + "/" + number(10), Gravity.LEFT, 34);
        scoreCard();
        saplingIcon = new IconView(this, "sapling");
        saplingIcon.active = false;
        saplingIcon.setContentDescription(tr("نهال", "Sapling")); saplingIcon.setVisibility(View.GONE);
        placeIcon(saplingIcon, Gravity.TOP | Gravity.LEFT, 16, 80);
        IconView pause = new IconView(this, "pause"); pause.setContentDescription(tr("توقف", "Pause")); pause.setOnClickListener(v -> showPause());
        // Pause sits 16dp from the right; the sound icon at 72dp sits just left of its 48dp box.
        placeIcon(pause, Gravity.BOTTOM | Gravity.RIGHT, 16, 30);
        jumpIcon = new IconView(this, "jump");
        jumpIcon.setContentDescription(tr("پرش: لمس دکمه یا کشیدن انگشت رو به بالا", "Jump: tap or swipe up"));
        jumpCount = label("0", 16, Color.WHITE);
        // Jump row spans 16 to 104dp from the left and the shield row 114 to 202dp, because each
        // supplyControl row is 88dp wide.
        supplyControl(jumpIcon, jumpCount, 16).setOnClickListener(v -> jump());
        shieldCount = label("0", 16, Color.WHITE);
        supplyControl(new IconView(this,"shield"), shieldCount, 114).setContentDescription(tr("سپرهای باقی‌مانده؛ با برخورد فعال می‌شود", "Remaining shields; activated on impact"));
        soundIcon = new IconView(this, "sound");
        soundIcon.active = !muted; soundIcon.setContentDescription(tr("تغییر وضعیت صدا", "Toggle sound"));
        soundIcon.setOnClickListener(v -> toggleSound());
        placeIcon(soundIcon, Gravity.BOTTOM | Gravity.RIGHT, 72, 30);
        countdown = label("", 50, Color.WHITE); countdown.setGravity(Gravity.CENTER); countdown.setShadowLayer(10, 0, 2, Color.BLACK);
        overlay.addView(countdown, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The full-screen countdown label is kept non-clickable so it does not take touches meant
        // for the controls and game beneath.
        countdown.setClickable(false);
        if (preview) {
            // Preview discards every view built above, but the fields still point at the detached
            // views, so later checkpoint updates land on views that are not shown.
            overlay.removeAllViews();
            IconView close=new IconView(this,"close");
            close.setContentDescription(tr("بستن پیش‌نمایش","Close preview"));
            close.setOnClickListener(v->leave());
            placeIcon(close,Gravity.TOP|Gravity.RIGHT,16,36);
        }
        addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override public void onResume() {
        super.onResume();
        // Returning from the background reopens the pause dialog 300ms later, but only once the
        // game is ready and no exit is under way; onPause sets the flag.
        if (backgrounded && ready && !leaving) { backgrounded = false; new Handler(Looper.getMainLooper()).postDelayed(this::showPause, 300); }
    }
    @Override public void onPause() { backgrounded = true; super.onPause(); }

    /**
     * Fields are updated and persisted on the calling thread, under the lock persist holds, and only
     * the view work is posted to the UI thread. A replay event stops here and never reaches handle.
     */
    public void onEcoEvent(String data) { try { JSONObject e = new JSONObject(data); String t = e.optString("type"); synchronized (this) {
        if (t.equals("replay")) { replay = e.getJSONObject("replay"); serverRunId=e.optString("runId"); persist(); return; }
        // The next stage is capped at 10: completed 3 gives level 4, and completed 10 stays at
        // level 10.
        if (t.equals("checkpoint")) { banked = e.getDouble("score"); completed = e.getInt("level"); level = Math.min(10, completed + 1); checkpoints.put(new JSONObject().put("score", banked).put("completed", completed).put("at", System.currentTimeMillis())); persist(); }
        // Only the finish event sets result; leave covers runs that end without one.
        if (t.equals("finish")) { banked = e.getDouble("score"); level = e.getInt("level"); ended = true; finishedAt = System.currentTimeMillis(); result = e.optBoolean("win") ? "win" : "loss"; persist(); } }
        // Checkpoint and finish events fall through to handle as well. Invalid JSON, or a missing
        // required key, is only logged, and no UI update follows.
        runOnUiThread(() -> handle(t, e)); } catch (Exception ex) { Log.e("EcoUnity", "Invalid game event", ex); } }

    /**
     * Reached after leave calls unload, so leaving always ends with RESULT_OK.
     */
    @Override public void onUnityPlayerUnloaded() { Log.i("EcoUnity", "ECO_NATIVE_UNLOADED"); runOnUiThread(() -> { setResult(RESULT_OK); finish(); }); }
    @Override public void onUnityPlayerQuitted() { setResult(RESULT_OK); finish(); }
    /**
     * Both key-down and key-up of Back are consumed, but only an uncanceled key-up opens pause, so
     * one press gives one call.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e) { if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) { if (e.getAction() == KeyEvent.ACTION_UP && !e.isCanceled()) showPause(); return true; } return super.dispatchKeyEvent(e); }
    @Override public void onBackPressed() { showPause(); }

    private void handle(String type, JSONObject e) { try {
        // The stored mute state is sent once the game is ready; toggleSound sends changes only
        // after this point.
        if (type.equals("ready")) { ready = true; if (!preview) UnityPlayer.UnitySendMessage("EcoRunner", "Sound", muted ? "0" : "1"); return; }
        if (type.equals("pauseRequested")) { showPause(); return; }
        if (type.equals("reward")) { reward(e); return; }
        if (type.equals("saplingDropped")) { Toast.makeText(this,tr("چاله را رد کردی؛ نهال افتاد","Pit missed — sapling dropped"),Toast.LENGTH_LONG).show(); return; }
        // The banked value jumps to 112% size and eases back over 260ms; its text comes from the
        // field onEcoEvent already set.
        if (type.equals("checkpoint")) { bankedValue.setText(number(banked)); bankedValue.setScaleX(1.12f); bankedValue.setScaleY(1.12f); bankedValue.animate().scaleX(1f).scaleY(1f).setDuration(260).start(); }
        // Saves only when the shield or jump count differs from the previous value, so repeated
        // HUD ticks do not rewrite the file. Missing keys read as 0, which also greys the jump
        // icon.
        if (type.equals("hud") && !preview) synchronized (this) { int s=remainingShield, j=remainingJump; remainingShield=e.optInt("shield"); remainingJump=e.optInt("jumps"); if(s!=remainingShield||j!=remainingJump) persist(); shieldCount.setText(number(remainingShield)); jumpCount.setText(number(e.optInt("jumps"))); jumpIcon.active=e.optInt("jumps")>0; jumpIcon.invalidate();
          // getInt throws on a missing level, and the outer catch then skips the rest of this HUD
          // update.
          int nextLevel=e.getInt("level"); if(nextLevel!=level) { level=nextLevel; persist(); } stage.setText(number(level)+"/"+number(10));
          score.setText(number(e.optDouble("score"))); bankedValue.setText(number(e.optDouble("banked"))); saplingIcon.active=e.optBoolean("sapling"); saplingIcon.setVisibility(View.VISIBLE); saplingIcon.invalidate(); saplingIcon.setContentDescription(saplingIcon.active?tr("نهال آماده کاشت؛ چاله‌های ردشده: ","Sapling ready; missed pits: ")+e.optInt("missed"):tr("نهال همراه ندارید","No sapling carried"));
          // Rounds up, so 2.3 seconds shows "3"; zero or a missing value (NaN fails > 0) clears
          // the text.
          double c=e.optDouble("countdown"); countdown.setText(c>0?number(Math.ceil(c)):""); }
        // The result dialog appears 1.5s after finish, unless the user has started leaving by
        // then.
        if (type.equals("finish")) { score.postDelayed(() -> { if (!leaving) showResult(); }, 1500); }
} catch(Exception ex){ Log.e("EcoUnity", "HUD event", ex); } }

    /**
     * Tabular digits keep changing counts from shifting width. Persian or Arabic text runs right
     * to left, and any digits in the text are localised first.
     */
    public TextView label(String text, int sp, int color) { TextView t = new TextView(this); t.setText(localNumber(text)); t.setTextColor(color); t.setTextSize(sp); t.setFontFeatureSettings("tnum"); t.setTypeface(gameTypeface("sans-serif")); t.setTextDirection(fa||locale.equals("ar")?View.TEXT_DIRECTION_RTL:View.TEXT_DIRECTION_LTR); return t; }
    /**
     * Card is 148x68dp, pinned 32dp from the top and 16dp from the right. The second row is green
     * for the banked score.
     */
    public void scoreCard() { LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dp(11),dp(9),dp(11),dp(9)); c.setBackground(background(0xE508201A,18)); score = scoreRow(c, tr("امتیاز","Score"), 16, Color.WHITE); bankedValue = scoreRow(c, tr("ثبت‌شده","Banked"), 15, 0xFF69E99E); FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(dp(148), dp(68), Gravity.TOP | Gravity.RIGHT); l.topMargin = dp(32); l.rightMargin = dp(16); overlay.addView(c, l); }
    /**
     * The gravity decides whether horizontal sets the right or left inset and whether vertical sets
     * the bottom or top inset.
     */
    public void placeIcon(IconView v, int g, int horizontal, int vertical) { FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(dp(48), dp(48), g); if((g&Gravity.RIGHT)==Gravity.RIGHT)l.rightMargin=dp(horizontal); else l.leftMargin=dp(horizontal); if((g&Gravity.BOTTOM)==Gravity.BOTTOM)l.bottomMargin=dp(vertical); else l.topMargin=dp(vertical); v.setBackground(background(0xE5102F39,16)); overlay.addView(v,l); }

    private void jump() { if (ready && !ended) UnityPlayer.UnitySendMessage("EcoRunner", "Jump", ""); }
    /**
     * The choice is saved right away; before ready nothing is sent, since the ready event sends it
     * then.
     */
    public void toggleSound() { muted = !muted; getPreferences(MODE_PRIVATE).edit().putBoolean("muted", muted).apply(); soundIcon.active=!muted; soundIcon.invalidate(); if (ready) UnityPlayer.UnitySendMessage("EcoRunner", "Sound", muted?"0":"1"); }
    /**
     * Checks run in order: preview exits, not ready or leaving does nothing, ended shows the
     * result, and an open dialog blocks a second Pause message. Resume unpauses the game; End run
     * goes through leave.
     */
    public void showPause() { if(preview){leave();return;} if (!ready || leaving) return; if(ended){showResult();return;} if (dialog != null && dialog.isShowing()) return; UnityPlayer.UnitySendMessage("EcoRunner", "Pause", "1"); LinearLayout m = modal(tr("توقف","Paused"), ""); action(m,tr("ادامه","Resume"),true,()->{dialog.dismiss();UnityPlayer.UnitySendMessage("EcoRunner","Pause","0");}); action(m,tr("پایان دور","End run"),false,this::leave); openModal(); }
    /**
     * Reuses modal, so any open pause dialog is dismissed first; the single button leads to leave.
     */
    public void showResult() { if (leaving) return; action(modal(result.equals("win") ? tr("زمین پاک‌تر شد!","A cleaner planet!") : tr("پایان این مسیر","Run complete"), tr("امتیاز ثبت‌شده: ","Banked score: ")+number(banked)+"\n"+tr("مرحله: ","Stage: ")+number(level)+" / "+number(10)+"\n"+tr("نوبت بعدی پس از ۲۴ ساعت","Next turn after 24 hours")), tr("بازگشت به ZalsaLor","Return to ZalsaLor"), true, this::leave); openModal(); }
    /**
     * A run left before its finish event is marked ended as a loss and saved under the same lock
     * that onEcoEvent uses. Only then is Unity told to leave and unloaded.
     */
    public void leave() { if(leaving)return; Log.i("EcoUnity","ECO_NATIVE_EXIT_REQUEST"); leaving=true; if(dialog!=null)dialog.dismiss(); synchronized(this){if(!ended&&!preview){ended=true;finishedAt=System.currentTimeMillis(); result="loss"; persist();}} UnityPlayer.UnitySendMessage("EcoRunner","Leave",""); mUnityPlayer.unload(); }
    /**
     * Needs modal to have set dialog first. Width is the smaller of 300dp and screen width minus
     * 48dp; a 320dp-wide screen gives 272dp.
     */
    public void openModal() { dialog.show(); if (dialog.getWindow() != null) { dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); dialog.getWindow().setLayout(Math.min(dp(300), getResources().getDisplayMetrics().widthPixels-dp(48)), WindowManager.LayoutParams.WRAP_CONTENT);} }

    /**
     * x and y are clamped to 0.15–0.85 of the width and 0.25–0.8 of the height, and the 110dp
     * label is centred on x. At density 3 on a 1080px width, x 0.5 gives 540-165=375px. It floats
     * up 78dp while fading, then detaches.
     */
    public void reward(JSONObject e) { TextView t = label("+" + number(e.optDouble("points")), 30, e.optBoolean("planting") ? 0xFF62FF9D : 0xFFFFEAA3); t.setTypeface(gameTypeface("sans-serif-black")); t.setShadowLayer(dp(3), 0, dp(1), 0xFF102F39); t.setGravity(Gravity.CENTER); FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(dp(110), dp(48)); l.leftMargin = (int)(Math.max(.15, Math.min(.85, e.optDouble("x"))) * overlay.getWidth()) - dp(55); l.topMargin = (int)(Math.max(.25, Math.min(.8, e.optDouble("y"))) * overlay.getHeight()); overlay.addView(t, l); t.animate().translationY(-dp(78)).alpha(0f).setStartDelay(150).setDuration(1050).withEndAction(() -> detachReward(t)).start(); }
    private void detachReward(TextView t) { overlay.removeView(t); }

    /**
     * The whole snapshot is rewritten each time; AtomicFile's failWrite leaves the previous file
     * in place if building or writing fails. Preview runs are never written.
     */
    public synchronized void persist() { if(preview)return; AtomicFile f = new AtomicFile(new File(getFilesDir(), "eco-unity-progress.json")); FileOutputStream out = null; try { JSONObject p = new JSONObject(); if (replay != null) { p.put("replay", replay); p.put("runId",serverRunId);} p.put("remainingShield",remainingShield).put("remainingJump",remainingJump).put("banked", banked).put("checkpoints",checkpoints).put("completed",completed).put("level",level).put("ended",ended).put("win",result.equals("win")).put("finishedAt",finishedAt); out=f.startWrite(); out.write(p.toString().getBytes(StandardCharsets.UTF_8)); f.finishWrite(out); } catch (Exception e) { if(out!=null)f.failWrite(out); Log.e("EcoUnity", "Progress persistence", e); } }

    /**
     * Rounds to the nearest pixel: 11dp at density 2.625 is 28.875, plus 0.5, which truncates to
     * 29.
     */
    public int dp(float value) { return (int)(value * getResources().getDisplayMetrics().density + .5f); }
    /**
     * The name takes all free width through weight 1 and is one sp smaller. The value wraps at the
     * end edge and is returned so callers can update it.
     */
    public TextView scoreRow(LinearLayout parent,String name,int sp,int color){LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);row.setBaselineAligned(false);row.setLayoutDirection(fa||locale.equals("ar")?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR);TextView l=label(name,sp-1,color);l.setSingleLine(true);l.setIncludeFontPadding(false);l.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);row.addView(l,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));TextView v=label("0",sp,color);v.setSingleLine(true);v.setIncludeFontPadding(false);v.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);v.setPadding(dp(8),0,0,0);row.addView(v,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT));parent.addView(row,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(24)));return v;}
    public GradientDrawable background(int color,int radius){GradientDrawable d=new GradientDrawable();d.setColor(color);d.setCornerRadius(dp(radius));d.setStroke(dp(1),0x3358E9D4);return d;}
    /**
     * Ignoring gravity, a vertical value sets the top margin, or the bottom one when gravity has
     * BOTTOM. The horizontal inset is 16dp from the right for exactly RIGHT, 114dp from the left
     * for bottom cards, and 16dp from the left otherwise. Long-press shows the description as a
     * toast.
     */
    public TextView indicator(String type,String text,int gravity,int vertical){LinearLayout row=new LinearLayout(this);row.setContentDescription(type.equals("banked")?tr("امتیاز ذخیره‌شده","Banked score"):type.equals("score")?tr("امتیاز فعلی","Current score"):tr("مرحله","Stage"));row.setOnLongClickListener(v->{Toast.makeText(this,row.getContentDescription(),Toast.LENGTH_SHORT).show();return true;});row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(4),0,dp(5),0);row.setBackground(background(0xDB102F39,16));row.addView(new IconView(this,type),new LinearLayout.LayoutParams(dp(24),dp(36)));TextView value=label(text,16,Color.WHITE);value.setPadding(dp(3),0,0,0);value.setSingleLine(true);value.setTextSize(14);value.setAutoSizeTextTypeUniformWithConfiguration(11,14,1,2);value.setIncludeFontPadding(false);value.setGravity(Gravity.CENTER_VERTICAL);row.addView(value,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));FrameLayout.LayoutParams l=new FrameLayout.LayoutParams(dp(76),dp(38),((gravity&Gravity.VERTICAL_GRAVITY_MASK)==Gravity.BOTTOM?Gravity.BOTTOM:Gravity.TOP)|(gravity&Gravity.HORIZONTAL_GRAVITY_MASK));if((gravity&Gravity.BOTTOM)==Gravity.BOTTOM)l.bottomMargin=dp(vertical);else l.topMargin=dp(vertical);if(gravity==Gravity.RIGHT)l.rightMargin=dp(16);else if((gravity&Gravity.BOTTOM)==Gravity.BOTTOM)l.leftMargin=dp(114);else l.leftMargin=dp(16);overlay.addView(row,l);return value;}
    /**
     * Returns the whole row so the caller can set the click handler or description on the full
     * 88x44dp area.
     */
    public LinearLayout supplyControl(IconView icon,TextView value,int left){LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);row.setBaselineAligned(false);row.setBackground(background(0xDB102F39,16));row.addView(icon,new LinearLayout.LayoutParams(dp(40),dp(44)));value.setSingleLine(true);value.setIncludeFontPadding(false);value.setGravity(Gravity.CENTER);value.setPadding(0,0,dp(6),0);row.addView(value,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));FrameLayout.LayoutParams l=new FrameLayout.LayoutParams(dp(88),dp(44),Gravity.BOTTOM|Gravity.LEFT);l.leftMargin=dp(left);l.bottomMargin=dp(30);overlay.addView(row,l);return row;}

    public LinearLayout modal(String title, String body) {
        // Only one dialog is referenced at a time. It is non-cancelable, so only its buttons close
        // it.
        if (dialog != null) dialog.dismiss();
        LinearLayout m = new LinearLayout(this); m.setOrientation(LinearLayout.VERTICAL); m.setPadding(dp(20),dp(18),dp(20),dp(16)); m.setBackground(background(0xFF12333D,24)); m.addView(label(title, 20, 0xFF80F5DA));
        // An empty body, as in the pause dialog, adds no text view.
        TextView b = label(body, 15, 0xFFD6E5E3); b.setPadding(0,dp(14),0,dp(20)); if (!body.isEmpty()) m.addView(b);
        dialog = new AlertDialog.Builder(this).setView(m).setCancelable(false).create(); return m;
    }

    public void action(LinearLayout m, String label, boolean primary, Runnable r) { Button b = new Button(this); b.setText(label); b.setTypeface(gameTypeface("sans-serif")); b.setAllCaps(false); b.setTextColor(primary ? 0xFF07342F : Color.WHITE); b.setBackground(background(primary ? 0xFF00BEAF : 0xFFB83948,14)); LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(48)); l.topMargin=dp(10); m.addView(b,l); b.setOnClickListener(v -> r.run()); }

    /**
     * The English text is the key into the locale table, and a missing key returns the English
     * text itself.
     */
    public String tr(String persian, String en) { if (fa) return persian; return language == null ? en : language.optString(en, en); }
    /**
     * Each ASCII digit becomes the character at the same index in the digit table; other
     * characters pass through.
     */
    public String localNumber(String value) { if (!fa) return value; StringBuilder output = new StringBuilder(); for (char c : value.toCharArray()) output.append(c >= '0' && c <= '9' ? "۰۱۲۳۴۵۶۷۸۹".charAt(c - '0') : c); return output.toString(); }
    public Typeface gameTypeface(String latin) {
        if (!fa) return Typeface.create(latin, Typeface.NORMAL);
        // Loaded once and cached for every later label and button.
        if (persianTypeface == null) persianTypeface = Typeface.createFromAsset(getAssets(), "fonts/IRANYekanWeb-Regular.ttf");
        return persianTypeface;
    }
    /**
     * Whole values print without decimals and others with one, using US formatting so the
     * separator is '.': 12.0 gives "12" and 12.34 gives "12.3".
     */
    public String number(double value) { return localNumber(value == Math.rint(value) ? String.valueOf((long) value) : String.format(java.util.Locale.US, "%.1f", value)); }
}
