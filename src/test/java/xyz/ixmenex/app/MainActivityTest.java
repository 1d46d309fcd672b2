/*
 * Each test starts a local server that approves one account, opens MainActivity under Robolectric,
 * drives its views through Screen and waits for text to appear. Helpers such as saveElsewhere and
 * call use the same ApiClient instance directly, to change the server's planner behind the
 * activity's back or to check what the server stored. Because that instance is shared, its local
 * session is cleared before each test so no cookie carries over.
 */
package xyz.ixmenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import example.lakeview.server.LakeviewServer;

import java.time.ZoneId;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each job of the app, run from MainActivity's own views against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The only account the server approves; any other account is left waiting for approval.
     */
    private static final String APPROVED = "ada@example.com";

    private final ApiClient api = ApiClient.getInstance();
    private LakeviewServer server;
    private View screen;

    @Before
    public void startServer() throws Exception {
        // Clears first, because the shared client would otherwise keep the previous test's cookie.
        api.clearLocalSession();
        server = LakeviewServer.start(APPROVED);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void startShowsSignedOutScreenWithNameIconAndTheme() {
        MainActivity activity = open();
        assertEquals("Lakeview", activity.getTitle().toString());
        assertEquals(R.drawable.ic_launcher, activity.getApplicationInfo().icon);
        assertNotNull(activity.getDrawable(R.drawable.ic_launcher));
        assertEquals(R.style.AppTheme, activity.getApplicationInfo().theme);
        assertNotNull(activity.getActionBar());
        assertTrue(shows("Sign in with Google"));
    }

    @Test
    public void signInWithApprovedAccountShowsUserAndPlanner() {
        signIn(APPROVED);
        // shows matches substrings, so the start of the name is enough.
        assertTrue(shows("Signed in as ada"));
        assertFalse(shows("Sign in with Google"));
    }

    @Test
    public void signInThatIsPendingOrHasNoAccountShowsWhyAndStaysSignedOut() {
        open();
        // With no account on the device the credential request fails with its own message. Adding
        // an account the server has not approved then gives the pending message and no cookie.
        Screen.click(screen, "Sign in with Google");
        await("No Google account is on this device");
        addAccount("bob@example.com");
        Screen.click(screen, "Sign in with Google");
        await("bob@example.com is waiting for approval");
        assertTrue(shows("Sign in with Google"));
        assertFalse(api.hasSessionCookie());
    }

    @Test
    public void timeShowsAfterSignInOnARestoredSessionAndOnReload() throws Exception {
        signIn(APPROVED);
        String zone = "(" + ZoneId.systemDefault().getId() + ")";
        // The zone checked is the JVM's default, since the server reports it from the same
        // machine.
        assertTrue(shows("Server time: ") && shows(zone));
        // A second activity opened while the cookie is still held goes through onCreate's restore
        // path.
        open();
        await("Signed in as ada");
        await(zone);
        // Saved outside the activity, so only Reload can bring the task onto the screen.
        saveElsewhere(doc -> doc.newTask("Made elsewhere", "monday"));
        Screen.click(screen, "Reload");
        await("Made elsewhere - To do");
    }

    @Test
    public void plannerShowsTheWeekAndTheChosenBucketsTasksUnderTheirArea() throws Exception {
        signIn(APPROVED);
        // Both tasks are saved before the activity opens, so its first planner fetch loads them.
        // The default bucket shows only the monday task.
        saveElsewhere(doc -> doc.newTask("Call Ann", "monday"));
        saveElsewhere(doc -> doc.newTask("Plan trip", "friday"));
        open();
        await("Call Ann - To do");
        for (String bucket : PlannerDocument.BUCKETS) {
            assertNotNull(Screen.find(screen, Button.class, PlannerDocument.bucketLabel(bucket)));
        }
        assertTrue(shows("Week of ") && shows("Personal") && !shows("Plan trip"));
        Screen.click(screen, "Friday");
        await("Plan trip - To do");
        assertFalse(shows("Call Ann"));
    }

    @Test
    public void addPutsATaskIntoTheChosenBucketAndRefusesABlankTitle() throws Exception {
        signIn(APPROVED);
        // Clicking Add with the field empty hits the blank-title check.
        Screen.click(screen, "Add");
        await("Enter a title for the task.");
        Screen.click(screen, "Tuesday");
        add("Buy milk");
        PlannerDocument saved = call(api::fetchPlanner);
        assertEquals(1, saved.tasksForBucket("tuesday").size());
        // One save after sign-in moves the revision to 2.
        assertEquals("2", saved.revision);
    }

    @Test
    public void editSavesTheDialogsFields() throws Exception {
        signInWithTwoTasks();
        Screen.click(row("Buy milk"), "Edit");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The title field still holds "Buy milk", and its parent is the dialog's form.
        ViewGroup form = (ViewGroup) Screen.find(dialog.getWindow().getDecorView(), EditText.class, "Buy milk").getParent();
        ((EditText) form.getChildAt(0)).setText("Buy oat milk");
        ((EditText) form.getChildAt(1)).setText("Two litres");
        ((Spinner) form.getChildAt(2)).setSelection(1);
        ((Spinner) form.getChildAt(4)).setSelection(1);
        ((CheckBox) form.getChildAt(5)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("Buy oat milk - Doing (important)");
        assertTrue(Screen.text(screen).indexOf("Work") < Screen.text(screen).indexOf("Buy oat milk"));
        assertTrue(shows("Walk - To do"));
        assertEquals("Two litres", call(api::fetchPlanner).tasksForBucketAndArea("monday", "work").get(0).details);
    }

    @Test
    public void checkBoxTogglesDone() {
        signInWithTwoTasks();
        // Child 0 of a task row is its checkbox.
        row("Walk").getChildAt(0).performClick();
        await("Walk - Done");
        row("Walk").getChildAt(0).performClick();
        await("Walk - To do");
        assertTrue(shows("Buy milk - To do"));
    }

    @Test
    public void deleteRemovesOnlyThatTask() throws Exception {
        signInWithTwoTasks();
        Screen.click(row("Buy milk"), "Delete");
        // Waits with a lambda because this checks for text going away.
        Screen.await(() -> !shows("Buy milk"), screen);
        assertTrue(shows("Walk - To do"));
        assertEquals(1, call(api::fetchPlanner).tasks.size());
    }

    @Test
    public void saveOnAPlannerChangedElsewhereMakesTheChangeOnTheCurrentOne() throws Exception {
        signIn(APPROVED);
        // The activity's planner is now stale, so Add conflicts. The change is replayed on the
        // current planner: two tasks and two saves, giving revision 3.
        saveElsewhere(doc -> doc.newTask("Made elsewhere", "monday"));
        add("Made here");
        assertTrue(shows("Made elsewhere - To do"));
        PlannerDocument saved = call(api::fetchPlanner);
        assertEquals(2, saved.tasks.size());
        assertEquals("3", saved.revision);
    }

    @Test
    public void conflictThatNoLongerFitsShowsItsMessageAndKeepsTheCurrentPlanner() throws Exception {
        signIn(APPROVED);
        add("Walk");
        // The task is removed elsewhere, then toggled on the stale copy. The replay is refused,
        // the refusal message shows, and the current planner without the task is kept.
        saveElsewhere(doc -> doc.deleteTask(doc.tasks.get(0)));
        row("Walk").getChildAt(0).performClick();
        await("This task was removed somewhere else.");
        assertFalse(shows("Walk"));
    }

    @Test
    public void signOutEndsTheSessionAndAFailedOneKeepsIt() {
        signIn(APPROVED);
        // With the server down the logout fails without a 401, so the session stays.
        server.stop();
        Screen.click(screen, "Sign out");
        await("Could not reach api.lakeview.example");
        assertTrue(shows("Signed in as ada") && api.hasSessionCookie());
        // The restarted server does not know the old cookie, so Reload gets a 401 and fail clears
        // the session.
        server = startAgain();
        Screen.click(screen, "Reload");
        await("Your session has ended. Sign in again.");
        assertTrue(shows("Sign in with Google") && !api.hasSessionCookie());
        signIn(APPROVED);
        Screen.click(screen, "Sign out");
        await("Signed out.");
        assertTrue(shows("Sign in with Google") && !api.hasSessionCookie());
    }

    @Test
    public void savePlannerRefusesABadRevisionBeforeSending() throws Exception {
        signIn(APPROVED);
        PlannerDocument current = call(api::fetchPlanner);
        // Rebuilding from the JSON with an empty etag leaves the revision blank.
        PlannerDocument stripped = PlannerDocument.fromApi(current.toJson(), "");
        try {
            MainActivityTest.<PlannerDocument>call(callback -> api.savePlanner(stripped, stripped.revision, callback));
            fail("A blank revision was sent");
        } catch (ApiClient.ApiException exception) {
            // Status 0 means the client refused the save itself; the server's revision is checked
            // to be unchanged.
            assertEquals(0, exception.statusCode);
            assertEquals("The planner revision is missing or invalid. Reload first.", exception.getMessage());
        }
        assertEquals(current.revision, call(api::fetchPlanner).revision);
    }

    private MainActivity open() {
        // setup runs the activity through creation and resume, so onCreate's first render has
        // happened.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen = activity.getWindow().getDecorView();
        return activity;
    }

    private void addAccount(String email) {
        AccountManager.get(screen.getContext()).addAccountExplicitly(new Account(email, "com.google"), null, null);
    }

    private void signIn(String email) {
        open();
        addAccount(email);
        Screen.click(screen, "Sign in with Google");
        // The week label appears only once the planner has loaded, which ends the whole sign-in
        // chain.
        await("Week of ");
    }

    private void signInWithTwoTasks() {
        signIn(APPROVED);
        add("Buy milk");
        add("Walk");
    }

    private void add(String title) {
        // An empty prefix matches any EditText, so this takes the first one in the tree, which on
        // the main screen is the new-task field.
        Screen.find(screen, EditText.class, "").setText(title);
        Screen.click(screen, "Add");
        // Returns only after the save has been answered and the task rendered.
        await(title + " - To do");
    }

    private ViewGroup row(String title) {
        // A task's label begins with its title and " - ", so the prefix selects that label, and
        // its parent is the row.
        return (ViewGroup) Screen.find(screen, TextView.class, title + " - ").getParent();
    }

    private boolean shows(String text) {
        return Screen.text(screen).contains(text);
    }

    private void await(String text) {
        Screen.await(() -> shows(text), screen);
    }

    private LakeviewServer startAgain() {
        try {
            return LakeviewServer.start(APPROVED);
        } catch (Exception exception) {
            // Wrapped so startAgain can be used as an expression; start throws checked exceptions.
            throw new AssertionError(exception);
        }
    }

    /**
     * Changes the planner on the server as another device signed in as the same user would.
     */
    private void saveElsewhere(Change change) throws Exception {
        // Fetches the newest planner, applies the change and saves it at that planner's revision.
        // The activity's copy is left behind and stale.
        PlannerDocument current = call(api::fetchPlanner);
        PlannerDocument next = current.apply(change.on(current));
        MainActivityTest.<PlannerDocument>call(callback -> api.savePlanner(next, next.revision, callback));
    }

    private interface Change {
        PlannerDocument.Mutation on(PlannerDocument doc) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private static <T> T call(Consumer<ApiClient.Callback<T>> request) throws ApiClient.ApiException {
        // A one-slot array gives the callback a variable it can write to.
        Object[] outcome = new Object[1];
        request.accept(new ApiClient.Callback<T>() {
            @Override
            public void onSuccess(T result) {
                // A null result, as for Void, is stored as "" so that a non-null slot always marks
                // completion.
                outcome[0] = result == null ? "" : result;
            }

            @Override
            public void onError(ApiClient.ApiException exception) {
                outcome[0] = exception;
            }
        });
        // Spins the main looper, where the client's callbacks arrive, until one of the two
        // callbacks has run.
        Screen.await(() -> outcome[0] != null, null);
        if (outcome[0] instanceof ApiClient.ApiException) {
            // Rethrown so tests can catch the client's error as an exception.
            throw (ApiClient.ApiException) outcome[0];
        }
        return (T) outcome[0];
    }
}
