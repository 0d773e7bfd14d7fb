package com.zalsalor.mobile;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import unnamed.IconView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EcoUnityActivityTest {
    /**
     * Shared sample HUD event whose numbers the assertions trace. Level 3 shows as "3/10", banked
     * 4.25 as "4.3", countdown 2.3 as "3", and jumps 0 leaves the jump icon inactive.
     */
    static final String HUD = "{\"type\":\"hud\",\"shield\":1,\"jumps\":0,\"level\":3,\"score\":12,\"banked\":4.25,\"sapling\":true,\"missed\":2,\"countdown\":2.3}";
    /**
     * Kept so lifecycle tests can drive pause, stop, restart and resume on the running activity.
     */
    ActivityController<EcoUnityActivity> controller;
    EcoUnityActivity activity;

    /**
     * A second call replaces the activity the helpers inspect, while earlier Unity log entries
     * stay in sent().
     */
    EcoUnityActivity launch(String config, boolean fa, boolean preview) {
        controller = Robolectric.buildActivity(EcoUnityActivity.class, new Intent().putExtra("config", config).putExtra("fa", fa).putExtra("preview", preview)).setup();
        return activity = controller.get();
    }

    /**
     * Uses an English config and sends the ready event. By then the log already holds "Sound 1",
     * which most expected lists start with.
     */
    EcoUnityActivity ready() {
        launch("{\"locale\":\"en\",\"shield\":2,\"jump\":3}", false, false).onEcoEvent("{\"type\":\"ready\"}");
        return activity;
    }

    /**
     * The window's report comes first, then the showing dialog's, both in Start.texts format.
     */
    String shown() { return Start.texts(activity.getWindow().getDecorView()) + Start.texts(Start.dialogView()); }

    /**
     * Turns a stub line such as "UnitySendMessage EcoRunner Sound 1" into "Sound 1". trim removes
     * the trailing space left when the argument is empty, as with "Jump".
     */
    List<String> sent() { return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg.replace("UnitySendMessage EcoRunner ", "").trim()).collect(Collectors.toList()); }

    /**
     * Fails with the label as message when nothing was found or no click listener ran.
     */
    void tap(String text) { assertTrue(text, Start.tap(activity, text)); }

    /**
     * Moves the simulated clock, running every post due within ms milliseconds.
     */
    void idle(long ms) { shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Throws when the file is absent, so it is called only where a save is expected.
     */
    JSONObject saved() throws Exception { return new JSONObject(new String(Files.readAllBytes(new File(activity.getFilesDir(), "eco-unity-progress.json").toPath()), "UTF-8")); }

    void leftWithOk() {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /**
     * No ready event is sent, so only the screen built from the config is checked. Stage starts at
     * 1/10 and the counters read 0 even though the config gives shield 2 and jump 3.
     */
    @Test public void opensTheRunScreenFromTheConfig() {
        launch("{\"locale\":\"ar\",\"shield\":2,\"jump\":3}", false, false);
        String s = shown();
        for (String t : new String[] {"[المرحلة] \"1/10\"", "\"النقاط\" \"0\" \"المحفوظ\" \"0\"", "[قفز: انقر أو اسحب للأعلى] \"0\"", "[الدروع المتبقية؛ تعمل عند الاصطدام] \"0\"", "[إيقاف مؤقت]", "[تشغيل الصوت أو كتمه]"})
            assertTrue(t + " in " + s, s.contains(t));
    }

    @Test public void showsTheGamesProgress() throws Exception {
        ready().onEcoEvent(HUD);
        assertTrue(shown(), shown().contains("[Stage] \"3/10\" \"Score\" \"12\" \"Banked\" \"4.3\" [Sapling ready; missed pits: 2]"));
        assertTrue(shown(), shown().contains("\"0\" [Remaining shields; activated on impact] \"1\""));
        assertTrue(shown(), shown().contains("\"3\""));
        IconView jump = (IconView) Start.find(activity.getWindow().getDecorView(), "Jump: tap or swipe up");
        assertFalse(jump.active);
        // A checkpoint at level 3 saves level 4, one past the checkpoint.
        activity.onEcoEvent("{\"type\":\"checkpoint\",\"score\":40,\"level\":3}");
        assertTrue(shown(), shown().contains("\"Banked\" \"40\""));
        assertEquals(4, saved().getInt("level"));
        activity.onEcoEvent("{\"type\":\"reward\",\"points\":5,\"x\":0.5,\"y\":0.5}");
        assertTrue(shown(), shown().contains("\"+5\""));
        // After 1.3 s of simulated time the "+5" reward label is gone.
        idle(1300);
        assertFalse(shown(), shown().contains("\"+5\""));
        activity.onEcoEvent("{\"type\":\"saplingDropped\"}");
        assertEquals("Pit missed — sapling dropped", ShadowToast.getTextOfLatestToast());
    }

    @Test public void jumpTellsTheGame() {
        ready();
        tap("Jump: tap or swipe up");
        // "Sound 1" comes from ready before any tap, and the tap adds only "Jump".
        assertEquals(List.of("Sound 1", "Jump"), sent());
    }

    @Test public void soundTogglesAndIsRememberedAcrossLaunches() {
        ready();
        tap("Toggle sound");
        assertFalse(((IconView) Start.find(activity.getWindow().getDecorView(), "Toggle sound")).active);
        // The relaunched activity sends "Sound 0" on ready, so the muted choice survived the new
        // launch.
        ready();
        assertEquals(List.of("Sound 1", "Sound 0", "Sound 0"), sent());
    }

    @Test public void pauseAndResume() {
        ready();
        tap("Pause");
        assertTrue(shown(), shown().contains("\"Paused\" \"Resume\" \"End run\""));
        tap("Resume");
        assertFalse(shown(), shown().contains("Paused"));
        assertEquals(List.of("Sound 1", "Pause 1", "Pause 0"), sent());
    }

    @Test public void endRunSavesALossAndLeaves() throws Exception {
        ready();
        tap("Pause");
        tap("End run");
        JSONObject p = saved();
        assertTrue(p.getBoolean("ended"));
        assertFalse(p.getBoolean("win"));
        assertTrue(p.getLong("finishedAt") > 0);
        assertEquals(List.of("Sound 1", "Pause 1", "Leave"), sent());
        leftWithOk();
    }

    @Test public void finishOpensTheResultAndReturnLeaves() throws Exception {
        ready().onEcoEvent("{\"type\":\"finish\",\"score\":55,\"level\":2,\"win\":true}");
        assertTrue(saved().getBoolean("win"));
        // The result is not shown at 1400 ms but is by 1500 ms, which bounds its delay between the
        // two.
        idle(1400);
        assertFalse(shown(), shown().contains("A cleaner planet!"));
        idle(100);
        assertTrue(shown(), shown().contains("\"A cleaner planet!\" \"Banked score: 55\nStage: 2 / 10\nNext turn after 24 hours\""));
        tap("Return to ZalsaLor");
        assertTrue(saved().getBoolean("win"));
        assertEquals(List.of("Sound 1", "Leave"), sent());
        leftWithOk();
    }

    @Test public void savesProgress() throws Exception {
        // Replay data, the HUD's remaining counts and checkpoint data all end up in one saved
        // record.
        ready().onEcoEvent("{\"type\":\"replay\",\"runId\":\"r7\",\"replay\":{\"seed\":9}}");
        activity.onEcoEvent(HUD);
        activity.onEcoEvent("{\"type\":\"checkpoint\",\"score\":40,\"level\":3}");
        JSONObject p = saved();
        assertEquals("r7", p.getString("runId"));
        assertEquals(9, p.getJSONObject("replay").getInt("seed"));
        assertEquals(1, p.getInt("remainingShield"));
        assertEquals(0, p.getInt("remainingJump"));
        assertEquals(40, p.getInt("banked"));
        assertEquals(3, p.getInt("completed"));
        assertEquals(40, p.getJSONArray("checkpoints").getJSONObject(0).getInt("score"));
        assertFalse(p.getBoolean("ended"));
        // A checkpoint from the engine thread waits for a save in progress on the UI thread.
        Thread engine = new Thread(() -> activity.onEcoEvent("{\"type\":\"checkpoint\",\"score\":70,\"level\":4}"));
        // Holding the activity's monitor keeps the engine thread's onEcoEvent waiting. The spin
        // loop continues until that thread is BLOCKED, so persist runs while the second checkpoint
        // is pending and the file still holds one checkpoint.
        synchronized (activity) {
            engine.start();
            while (engine.getState() != Thread.State.BLOCKED) Thread.yield();
            activity.persist();
            assertEquals(1, saved().getJSONArray("checkpoints").length());
        }
        // Once the monitor is released, the pending checkpoint completes and its score 70 becomes
        // the banked value.
        engine.join();
        assertEquals(70, saved().getInt("banked"));
    }

    /**
     * In preview only the close control shows, HUD events change nothing, no "Sound 1" is sent, a
     * lone back release sends "Leave", and no progress file is written.
     */
    @Test public void previewShowsOnlyCloseAndSavesNothing() {
        launch("{\"shield\":2,\"jump\":3}", false, true).onEcoEvent("{\"type\":\"ready\"}");
        activity.onEcoEvent(HUD);
        assertEquals(" [Close preview]", shown());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("Leave"), sent());
        assertFalse(new File(activity.getFilesDir(), "eco-unity-progress.json").exists());
        leftWithOk();
    }

    @Test public void persianTextsDigitsAndFont() {
        launch("{\"shield\":2,\"jump\":3}", true, false).onEcoEvent("{\"type\":\"ready\"}");
        activity.onEcoEvent(HUD);
        assertTrue(shown(), shown().contains("[مرحله] \"۳/۱۰\" \"امتیاز\" \"۱۲\" \"ثبت‌شده\" \"۴.۳\""));
        // Lets posted work run before the text direction and typeface are checked.
        idle(10);
        TextView score = (TextView) Start.find(activity.getWindow().getDecorView(), "امتیاز");
        assertEquals(View.TEXT_DIRECTION_RTL, score.getTextDirection());
        assertEquals(activity.gameTypeface("sans-serif-black"), score.getTypeface());
    }

    @Test public void gameQuitClosesTheScreen() {
        ready().onUnityPlayerQuitted();
        leftWithOk();
    }

    /**
     * A countdown of 0 clears the "3". A checkpoint at level 10 saves 10 rather than 11.
     */
    @Test public void stageIsCappedAtTenAndCountdownClearsAtZero() throws Exception {
        ready().onEcoEvent(HUD);
        activity.onEcoEvent(HUD.replace("2.3", "0"));
        assertFalse(shown(), shown().contains("\"3\""));
        activity.onEcoEvent("{\"type\":\"checkpoint\",\"score\":90,\"level\":10}");
        assertEquals(10, saved().getInt("level"));
    }

    /**
     * Before ready, the jump, sound and pause taps send nothing, yet the sound toggle still takes
     * effect, so ready sends "Sound 0". After finish, a jump tap sends nothing.
     */
    @Test public void jumpAndSoundWaitForReadyAndJumpStopsAtTheEnd() {
        launch("{}", false, false);
        tap("Jump: tap or swipe up");
        tap("Toggle sound");
        tap("Pause");
        activity.onEcoEvent("{\"type\":\"ready\"}");
        activity.onEcoEvent("{\"type\":\"finish\",\"score\":5,\"level\":1}");
        tap("Jump: tap or swipe up");
        assertEquals(List.of("Sound 0"), sent());
    }

    /**
     * A cancelled release opens nothing. The first uncancelled release sends "Pause 1", while a
     * second release and a pauseRequested event while paused add nothing.
     */
    @Test public void backOpensOneMenuPerUncancelledRelease() {
        ready();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK), KeyEvent.FLAG_CANCELED));
        assertEquals(List.of("Sound 1"), sent());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        activity.onEcoEvent("{\"type\":\"pauseRequested\"}");
        assertEquals(List.of("Sound 1", "Pause 1"), sent());
    }

    /**
     * Coming back before ready sends nothing, and after ready it sends "Pause 1". After leave,
     * coming back sends nothing more.
     */
    @Test public void comingBackRepausesOnlyOnceReadyAndNotWhileLeaving() {
        launch("{}", false, false);
        controller.pause().stop().restart().resume();
        idle(300);
        activity.onEcoEvent("{\"type\":\"ready\"}");
        controller.pause().stop().restart().resume();
        idle(300);
        assertEquals(List.of("Sound 1", "Pause 1"), sent());
        activity.leave();
        controller.pause().stop().restart().resume();
        idle(300);
        assertEquals(List.of("Sound 1", "Pause 1", "Leave"), sent());
    }

    @Test public void leavingRunsOnce() {
        ready().leave();
        activity.leave();
        assertEquals(List.of("Sound 1", "Leave"), sent());
    }

    /**
     * Unparsable text logs "Invalid game event", and a HUD lacking fields logs "HUD event" and
     * changes nothing. A complete HUD afterwards still applies.
     */
    @Test public void badEventsAreLoggedAndIgnored() {
        ready().onEcoEvent("not json");
        activity.onEcoEvent("{\"type\":\"hud\",\"shield\":1}");
        activity.onEcoEvent(HUD);
        assertEquals(List.of("Invalid game event", "HUD event"), ShadowLog.getLogsForTag("EcoUnity").stream().map(l -> l.msg).collect(Collectors.toList()));
        assertTrue(shown(), shown().contains("\"3/10\""));
    }

    /**
     * An unknown locale, an unparsable config and a key absent from the Arabic texts all return
     * tr's second argument.
     */
    @Test public void missingLocaleTextOrConfigFallsBackToEnglish() {
        assertEquals("Score", launch("{\"locale\":\"de\"}", false, false).tr("", "Score"));
        assertEquals("Score", launch("not json", false, false).tr("", "Score"));
        assertEquals("Missing", launch("{\"locale\":\"ar\"}", false, false).tr("", "Missing"));
    }
}
