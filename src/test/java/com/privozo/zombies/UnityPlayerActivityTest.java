/*
 * Drives MainActivity under Robolectric with the manifest meta-data edited per test, and reads
 * what reached the engine from the log lines UnityPlayer writes under tag "Unity". The tests cover
 * three privacy paths (no check, consent through another SDK, and the app's own dialog),
 * permission requests across resumes, SDK events sent to GameManager as JSON, pause holds, and
 * small calls made from scripts. meta() edits the package record in place, so a change applies to
 * the next activity launched.
 */
package com.privozo.zombies;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    /**
     * The permissions test grants READ_PHONE_STATE first and expects only the other two to be
     * asked for.
     */
    private static final String[] PERMISSIONS = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, READ_PHONE_STATE};
    /**
     * The prefix UnitySendMessage logs; unity() strips it so only the JSON remains.
     */
    private static final String SENT = "UnitySendMessage GameManager AndroidJsonData ";

    /** The manifest's meta-data, as the app reads it at its next start. */
    static Bundle meta() {
        // This is the shadow package manager's own record, so writes to it are seen by later
        // getApplicationInfo calls.
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.privozo.zombies").applicationInfo.metaData;
    }

    static <T extends MainActivity> ActivityController<T> launch(Class<T> activity) {
        return Robolectric.buildActivity(activity).setup();
    }

    /** What Unity received: the JSON of each message sent, else the first word of each call. */
    private static List<String> unity() {
        List<String> received = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // For example, "UnitySendMessage GameManager AndroidJsonData {"event":5}" becomes
            // {"event":5}, and "configurationChanged {...}" becomes configurationChanged.
            received.add(item.msg.startsWith(SENT) ? item.msg.substring(SENT.length()) : item.msg.split(" ")[0]);
        }
        return received;
    }

    private static SharedPreferences prefs() {
        // The SharedPreferences file the tests read KEY_PRIVACY from.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.privozo.zombies", Context.MODE_PRIVATE);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Sends every lifecycle and input callback that reaches Unity; gives whether each input was handled. */
    private static List<Boolean> relay(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.get();
        controller.pause().resume();
        activity.onLowMemory();
        // The three memory callbacks give only two lowMemory entries in the expected list, so not
        // every one of them is forwarded.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        activity.onConfigurationChanged(new Configuration());
        activity.onWindowFocusChanged(false);
        // The arguments are downTime, eventTime, action, x, y and metaState; the same event is
        // used for both touch and generic motion.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        return List.of(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)),
                activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)),
                activity.onTouchEvent(touch), activity.onGenericMotionEvent(touch));
    }

    private static void assertPlayerIsContent(MainActivity activity) {
        // The player must be the first child of the content view, meaning it was set as the
        // activity's content.
        assertSame(activity.mUnityPlayer, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void withoutPrivacyCheckUnityStartsAtOnceAndGetsLifecycleAndInput() {
        meta().putInt("check_privacy", 0);
        ActivityController<MainActivity> controller = launch(MainActivity.class);
        assertPlayerIsContent(controller.get());
        assertNull(ShadowDialog.getLatestDialog());
        // All four are true because injectEvent reports each event handled once the player exists.
        assertEquals(List.of(true, true, true, true), relay(controller));
        // A KeyEvent built from a character string is ACTION_MULTIPLE; it gives the fifth
        // injectEvent in the expected list.
        assertTrue(controller.get().dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0)));
        controller.destroy();
        // initUnity comes before the first onResume here, unlike the consent paths, where onResume
        // comes first.
        assertEquals(List.of("initUnity", "onResume", "onPause", "onResume", "lowMemory", "lowMemory",
                "configurationChanged", "windowFocusChanged", "injectEvent", "injectEvent", "injectEvent",
                "injectEvent", "injectEvent", "destroy"), unity());
    }

    @Test
    public void withConsentByAnotherSdkNothingReachesUnityUntilAgreePrivacy() {
        meta().putInt("check_privacy_by_other", 1);
        ActivityController<MainActivity> controller = launch(MainActivity.class);
        MainActivity activity = controller.get();
        assertNull(ShadowDialog.getLatestDialog());
        // With no player yet, none of the inputs counts as handled.
        assertEquals(List.of(false, false, false, false), relay(controller));
        activity.PauseUnity();
        activity.ResumeUnity();
        // PauseUnity and ResumeUnity also send nothing before consent.
        assertEquals(List.of(), unity());

        activity.AgreePrivacy();
        assertPlayerIsContent(activity);
        assertEquals(List.of("onResume", "initUnity"), unity());
    }

    @Test
    public void privacyDialogShowsUntilAgreedAndAgreeingStartsUnity() {
        // The default meta-data shows the app's own consent dialog.
        MainActivity refused = launch(MainActivity.class).get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyDialog && dialog.isShowing());
        assertEquals(List.of("提示", "同意", "拒绝", "《用户协议》", "《隐私政策》"), List.of(text(dialog, R.id.title),
                text(dialog, R.id.positive), text(dialog, R.id.negative),
                text(dialog, R.id.user_agreement), text(dialog, R.id.privacy_policy)));
        assertTrue(text(dialog, R.id.message).startsWith("我们非常重视"));
        // Back doesn't close it, because the dialog is not cancelable.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.negative).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(refused.isFinishing());
        assertNull(refused.mUnityPlayer);
        // Refusing finishes the activity and stores nothing, so the next launch asks again.
        assertFalse(prefs().contains("KEY_PRIVACY"));

        MainActivity activity = launch(MainActivity.class).get();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(activity.mUnityPlayer);
        dialog.findViewById(R.id.positive).performClick();
        assertFalse(dialog.isShowing());
        // Agreeing stores KEY_PRIVACY as true, and this read sees it right away.
        assertTrue(prefs().getBoolean("KEY_PRIVACY", false));
        assertEquals(List.of("onResume", "initUnity"), unity());

        activity = launch(MainActivity.class).get();
        // On the third launch no new dialog is made; the latest is still the one dismissed above,
        // and the player is shown at once.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertPlayerIsContent(activity);
    }

    @Test
    public void deniedPermissionsAreAskedOnEachResumeUntilAllGranted() {
        meta().putInt("check_privacy", 0);
        // With READ_PHONE_STATE already granted, only the two storage permissions are asked for,
        // with request code 0.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE);
        ActivityController<MainActivity> controller = launch(MainActivity.class);
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, asked.requestCode);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, asked.requestedPermissions);

        // Empty result arrays produce no toast; one denied result below does.
        activity.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertNull(ShadowToast.getLatestToast());
        activity.onRequestPermissionsResult(0, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("请先允许权限,否则会影响程序正常使用", ShadowToast.getTextOfLatestToast());
        // The next resume asks again, with a new request object, and needCheckPermisson stays
        // true.
        controller.pause().resume();
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertTrue(activity.needCheckPermisson);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        asked = shadowOf(activity).getLastRequestedPermission();
        // Once everything is granted, this resume clears needCheckPermisson, and the one after it
        // asks for nothing.
        controller.pause().resume();
        assertFalse(activity.needCheckPermisson);
        controller.pause().resume();
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());

        // Without check_permissions in the meta-data, a launch requests no permissions.
        meta().remove("check_permissions");
        assertNull(shadowOf(launch(MainActivity.class).get()).getLastRequestedPermission());
    }

    /** A channel's subclass, counting the login() calls that switchAccountSuccess makes. */
    public static class LoginCounting extends MainActivity {
        int logins;

        @Override
        public void login() {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            logins++;
        }
    }

    @Test
    public void sdkEventsReachGameManagerAsJson() {
        LoginCounting activity = launch(LoginCounting.class).get();
        // The duplicate uid key keeps its first position but takes the later value, 43; ty carries
        // the first argument.
        activity.sdkLoginSuccess(2, new String[] {"uid", "name", "uid"}, new String[] {"42", "Zed", "43"});
        activity.guestLogin();
        activity.switchAccountSuccess(true);
        // The false form sends a bare 20000010 event; the true form adds resetPolicy 1.
        activity.switchAccountSuccess2(false, false);
        activity.switchAccountSuccess2(true, true);
        activity.SendEvent(5, "x");
        activity.PaySuccess();
        activity.exitPay();
        activity.showGameExit();
        // Only JSON messages are compared; lifecycle entries are filtered out.
        assertEquals(List.of("{\"event\":10000099,\"ty\":2,\"uid\":\"43\",\"name\":\"Zed\"}",
                "{\"event\":10000090}", "{\"event\":20000010}", "{\"event\":20000010}",
                "{\"event\":20000010,\"resetPolicy\":1}", "{\"event\":5,\"content\":\"x\"}",
                "{\"event\":20000003}", "{\"event\":20000002}", "{\"event\":20000008}"),
                unity().stream().filter(message -> message.startsWith("{")).collect(Collectors.toList()));
        // Values are indexed by the keys array, so a values array shorter than keys throws.
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> activity.sdkLoginSuccess(1, new String[] {"uid"}, new String[0]));

        // The logins are posted with a 300 ms delay: at 299 ms none has run, and at 300 ms there
        // are two, from the account-switch calls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        assertEquals(0, activity.logins);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(2, activity.logins);
    }

    @Test
    public void pauseUnityHoldsThroughResumesUntilResumeUnity() {
        meta().putInt("check_privacy", 0);
        ActivityController<MainActivity> controller = launch(MainActivity.class);
        // Skips the messages sent during launch.
        int start = unity().size();
        controller.get().PauseUnity();
        controller.pause().resume();
        controller.get().ResumeUnity();
        controller.pause().resume();
        // After PauseUnity the resume doesn't reach the player, so no onResume appears; after
        // ResumeUnity the next resume does reach it.
        assertEquals(List.of("setupUnityToBePaused", "onPause", "setupUnityToBeResumed", "onPause", "onResume"),
                unity().subList(start, unity().size()));
    }

    @Test
    public void callsForUnityScripts() {
        // GetLoginTypeId reads this value back.
        meta().putInt("login_type_id", 3);
        meta().putString("check_permissions", "1");
        MainActivity activity = launch(MainActivity.class).get();
        assertEquals(3, activity.GetLoginTypeId());
        assertFalse(activity.needPermissions());
        // A missing key gives "" as a string and 0 as an int.
        assertEquals("", activity.getMetaString("missing"));
        assertEquals(0, activity.getMetaInt("missing"));
        assertTrue(UnityPlayerActivity.isStringEmply(null));
        assertTrue(UnityPlayerActivity.isStringEmply(""));
        // A string of only whitespace does not count as empty.
        assertFalse(UnityPlayerActivity.isStringEmply(" "));

        activity.CopyTextToClipboard("code 42");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.showToast("hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        activity.exitByUnity();
        assertTrue(activity.isFinishing());
    }
}
