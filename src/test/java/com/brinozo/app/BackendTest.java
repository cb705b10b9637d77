/*
 * Gives each test a fresh BackendStub and points ApiClient at its port, then offers helpers that
 * call endpoints, launch activities and read their views. ApiClient answers through the main
 * looper, and Robolectric runs that looper only when told, so every helper that waits for a reply
 * goes through await, which idles the looper and polls.
 */
package com.brinozo.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.brinozo.stub.BackendStub;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the backend stand-in for each test, points ApiClient at it, and drives the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
    protected static final String NOTICE = "系统维护通知";
    private BackendStub stub;

    @Before
    public void startStub() throws Exception {
        stub = new BackendStub(0, NOTICE);
        // Replaces the static address for every later post in the test; the trailing "/" is needed
        // because ApiClient appends the endpoint directly.
        ApiClient.BASE_URL = "http://127.0.0.1:" + stub.port() + "/";
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the stand-in's replies come in. */
    protected static void await(BooleanSupplier done) {
        // Five seconds of wall time, after which the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Idling comes before the check so callbacks already posted by the worker thread are
            // applied first.
            idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The short sleep gives the worker thread time to finish its request between
                // looper runs.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Posts through ApiClient; returns the reply, or {"msg": …} for a refusal. */
    protected static JSONObject api(String endpoint, Object... kv) {
        Map<String, String> params = new HashMap<>();
        // Arguments alternate key and value; values pass through String.valueOf, so ints such as
        // ids become their decimal text, and an odd count throws.
        for (int i = 0; i < kv.length; i += 2) params.put((String) kv[i], String.valueOf(kv[i + 1]));
        // A one-slot array lets the callback lambdas store the reply while staying effectively
        // final.
        JSONObject[] reply = new JSONObject[1];
        ApiClient.post(endpoint, params, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject json) { reply[0] = json; }
            // Wrapping the message this way lets callers such as GroupTest's info read
            // optString("msg") whether the call succeeded or not.
            @Override public void onError(String msg) { reply[0] = new JSONObject(Map.of("msg", msg)); }
        });
        await(() -> reply[0] != null);
        return reply[0];
    }

    /** Signs up and logs in; returns the login data (id, user_id, nickname). */
    protected static JSONObject user(String name) {
        // The registration reply is ignored; only the login decides the result, which is null if
        // login returns no data.
        api("register.php", "username", name, "password", "pw");
        return api("login.php", "username", name, "password", "pw").optJSONObject("data");
    }

    protected static int id(JSONObject user) {
        // The "id" field is what requests send as user_id, owner_id and the like; the login's
        // "user_id" field is the one shown and searched as the public ID.
        return user.optInt("id");
    }

    protected static void befriend(JSONObject a, JSONObject b) {
        api("add_friend.php", "user_id", id(a), "friend_id", id(b));
        // Accepts the first request in b's list, so b must have no older pending request than a's.
        JSONObject request = api("friend_requests.php", "user_id", id(b)).optJSONArray("data").optJSONObject(0);
        api("accept_friend.php", "request_id", request.optInt("id"), "user_id", id(b));
    }

    protected static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    protected static <T extends Activity> ActivityController<T> launch(Class<T> cls, Object... extras) {
        Intent intent = new Intent();
        for (int i = 0; i < extras.length; i += 2) {
            // Integer values go in as int extras and anything else is cast to String, so other
            // types throw ClassCastException.
            if (extras[i + 1] instanceof Integer) intent.putExtra((String) extras[i], (int) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        // setup() takes the activity through create, start and resume, so loads started there are
        // already under way.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    protected static <T extends Activity> T start(Class<T> cls, Object... extras) {
        return launch(cls, extras).get();
    }

    protected static Intent next(Activity activity) {
        // Pops the next started intent, so each launch is seen once and null comes back when none
        // is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String toast() {
        // String.valueOf turns "no toast yet" into the text "null" instead of throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    protected static void awaitToast(String text) {
        await(() -> toast().equals(text));
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    /** Types into the latest input dialog and confirms it. */
    protected static void answerDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_input)).setText(text);
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
    }

    /** The main screen's page at position, once created by FragmentStateAdapter (tag "f" + position). */
    protected static Fragment page(HomeActivity home, int position) {
        return home.getSupportFragmentManager().findFragmentByTag("f" + position);
    }

    /** Taps the bottom item and returns its page's view. */
    protected static View open(HomeActivity home, int item, int position) {
        ((BottomNavigationView) home.findViewById(R.id.bottom_nav)).setSelectedItemId(item);
        // The listener moves the pager; the page's fragment and view may appear only after the
        // looper runs, hence the wait.
        await(() -> page(home, position) != null && page(home, position).getView() != null);
        return page(home, position).requireView();
    }

    /** Taps the positive button of the latest AlertDialog, or the item with that label. */
    protected static void choose(String label) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (label == null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            return;
        }
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Clicks every item whose label matches exactly.
            if (label.equals(items.getItemAtPosition(i))) items.performItemClick(null, i, i);
        }
    }

    protected static View row(ListView list, int position) {
        // Builds a fresh row from the adapter rather than reading the one on screen, so assertions
        // see what the adapter binds for that position.
        return list.getAdapter().getView(position, null, list);
    }
}
