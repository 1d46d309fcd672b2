/*
 * Runs the app's single screen, built from views in code. It switches between a sign-in button and
 * a signed-in planner view depending on whether ApiClient holds a session cookie. Every reply,
 * bucket choice or status message ends in render, which rebuilds the body from the fields user,
 * time, planner and bucket. Planner edits go through change: a Mutation is built from the current
 * planner and applied to give a new document, which savePlanner sends. On a conflict the server's
 * planner is swapped in and the mutation is either accepted as already present or replayed. Every
 * ApiClient callback extends Step, whose default error path goes to fail.
 */
package xyz.ixmenex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import org.json.JSONException;

/**
 * The app's only screen, built in code: signed out it offers Google sign-in; signed in it shows the
 * user, the server's time and the weekly planner, and saves every change to the planner.
 */
public final class MainActivity extends Activity {
    /**
     * The client comes from getInstance rather than being created here, and the session cookie it
     * holds is what render uses to choose between the two screens.
     */
    private final ApiClient api = ApiClient.getInstance();
    private TextView status;
    private LinearLayout body;
    /**
     * These three stay null until their fetches answer. render skips each missing piece, and
     * forget sets all three back to null.
     */
    private ApiClient.User user;
    private ApiClient.TimeResult time;
    private PlannerDocument planner;
    /**
     * The bucket whose tasks are listed. It starts at the first entry of BUCKETS and is kept
     * across renders.
     */
    private String bucket = PlannerDocument.BUCKETS[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = vertical();
        // Converts 16 dp to pixels, so a density of 2.0 gives 32 pixels of padding.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        status = new TextView(this);
        body = vertical();
        root.addView(status);
        root.addView(body);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        // A cookie left from an earlier session starts both fetches now. The render below shows
        // the signed-in buttons at once, and each reply renders again as it arrives.
        if (api.hasSessionCookie()) {
            loadSession();
        }
        render();
    }

    private void render() {
        // The body is rebuilt from scratch each time, so no view keeps state between renders. Text
        // typed into the new-task field is lost on any render.
        body.removeAllViews();
        if (!api.hasSessionCookie()) {
            body.addView(button("Sign in with Google", view -> signIn()));
            return;
        }
        LinearLayout actions = row();
        actions.addView(button("Reload", view -> loadSession()));
        actions.addView(button("Sign out", view -> signOut()));
        body.addView(actions);
        if (user != null) {
            // An empty display name falls back to the email.
            body.addView(text("Signed in as " + (user.displayName.isEmpty() ? user.email : user.displayName)));
        }
        if (time != null) {
            body.addView(text("Server time: " + time.time + " (" + time.timezone + ")"));
        }
        // Until fetchPlanner answers, only the buttons, the account and the time are shown.
        if (planner == null) {
            return;
        }
        body.addView(text(planner.weekLabel + " (" + planner.startsOn + " to " + planner.endsOn + ")"));
        LinearLayout buckets = row();
        for (String each : PlannerDocument.BUCKETS) {
            // Each lambda captures its own bucket. Clicking stores that bucket and re-renders, and
            // the button for the current bucket is disabled so it reads as the selected one.
            Button control = button(PlannerDocument.bucketLabel(each), view -> {
                bucket = each;
                render();
            });
            control.setEnabled(!each.equals(bucket));
            buckets.addView(control);
        }
        HorizontalScrollView strip = new HorizontalScrollView(this);
        strip.addView(buckets);
        body.addView(strip);

        LinearLayout add = row();
        EditText title = new EditText(this);
        title.setHint("New task title");
        // A width of 0 with weight 1 makes the field take whatever width the Add button leaves.
        title.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        add.addView(title);
        add.addView(button("Add", view -> {
            String text = title.getText().toString();
            if (!blank(text)) {
                // The mutation is built from planner at click time, in the bucket then shown, so
                // the new task lands in the visible list.
                change(() -> planner.newTask(text, bucket));
            }
        }));
        body.addView(add);

        // Areas are walked in the planner's order. A heading is added only when its area has tasks
        // in this bucket, so empty areas leave no heading.
        for (PlannerDocument.Area area : planner.areas) {
            List<PlannerDocument.Task> tasks = planner.tasksForBucketAndArea(bucket, area.id);
            if (!tasks.isEmpty()) {
                body.addView(text(area.name));
            }
            for (PlannerDocument.Task task : tasks) {
                body.addView(taskRow(task));
            }
        }
    }

    private View taskRow(PlannerDocument.Task task) {
        LinearLayout row = row();
        CheckBox done = new CheckBox(this);
        done.setChecked("done".equals(task.status));
        // The toggle goes through change like every other edit, so it takes the same save and
        // conflict path. The box's checked look is replaced on the next render by what the planner
        // holds.
        done.setOnClickListener(view -> change(() -> planner.toggleDone(task)));
        row.addView(done);
        TextView label = text(task.title + " - " + PlannerDocument.statusLabel(task.status)
            + (task.important ? " (important)" : ""));
        label.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(label);
        row.addView(button("Edit", view -> edit(task)));
        row.addView(button("Delete", view -> change(() -> planner.deleteTask(task))));
        return row;
    }

    private void edit(PlannerDocument.Task task) {
        LinearLayout form = vertical();
        EditText title = new EditText(this);
        title.setText(task.title);
        EditText details = new EditText(this);
        details.setHint("Details");
        details.setText(task.details);
        // Each spinner preselects the task's current value. A value missing from the array gives
        // index -1, which spinner clamps to the first entry.
        Spinner statusChoice = spinner(PlannerDocument.STATUSES, PlannerDocument::statusLabel, task.status);
        Spinner bucketChoice = spinner(PlannerDocument.BUCKETS, PlannerDocument::bucketLabel, task.bucket);
        List<PlannerDocument.Area> areas = planner.areas;
        List<String> areaNames = new ArrayList<>();
        // Stays 0 when no area id matches, so such a task opens showing the first area, and Save
        // then moves it there.
        int areaIndex = 0;
        for (PlannerDocument.Area area : areas) {
            if (area.id.equals(task.areaId)) {
                // The size before the add is this area's position: for the third area it is 2.
                areaIndex = areaNames.size();
            }
            areaNames.add(area.name);
        }
        Spinner areaChoice = spinner(areaNames, areaIndex);
        CheckBox important = new CheckBox(this);
        important.setText("Important");
        important.setChecked(task.important);
        // The add order fixes child positions 0 to 5 (title, details, status, bucket, area,
        // important), and MainActivityTest reads the form's fields by those indexes.
        for (View view : new View[] {title, details, statusChoice, bucketChoice, areaChoice, important}) {
            form.addView(view);
        }
        new AlertDialog.Builder(this)
            .setTitle("Edit task")
            .setView(form)
            .setPositiveButton("Save", (dialog, which) -> {
                // Fields are read when Save is clicked, not when the dialog is built.
                String text = title.getText().toString();
                int area = areaChoice.getSelectedItemPosition();
                // A blank title leaves the task unchanged and shows the message, while the dialog
                // still closes as a positive button does.
                if (!blank(text)) {
                    change(() -> planner.editTask(task, new PlannerDocument.Draft(
                        text,
                        details.getText().toString(),
                        PlannerDocument.STATUSES[statusChoice.getSelectedItemPosition()],
                        PlannerDocument.BUCKETS[bucketChoice.getSelectedItemPosition()],
                        area < 0 ? "" : areas.get(area).id,
                        important.isChecked()
                    )));
                }
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * A task with a blank title would vanish on the next parse, so it is refused here.
     */
    private boolean blank(String title) {
        // Trimming first makes a title of only spaces count as blank.
        if (title.trim().isEmpty()) {
            show("Enter a title for the task.");
            return true;
        }
        return false;
    }

    /**
     * Builds a mutation, applies it locally and saves the result. The same mutation object is kept
     * so resolve can replay it.
     */
    private void change(MutationSource source) {
        try {
            // The mutation is built against whatever planner holds now, and building it may throw
            // JSONException.
            PlannerDocument.Mutation mutation = source.get();
            // apply returns a new document and leaves planner as it was. The screen keeps the old
            // planner until onSuccess stores the server's copy.
            save(planner.apply(mutation), mutation);
        } catch (JSONException | PlannerDocument.MergeConflictException exception) {
            // A failure in building or applying only shows its message; nothing is sent.
            show(exception.getMessage());
        }
    }

    private void save(PlannerDocument next, PlannerDocument.Mutation mutation) {
        // The revision of the new document goes with the save. MainActivityTest shows that a blank
        // revision is refused with status code 0 before any request is made.
        api.savePlanner(next, next.revision, new Step<PlannerDocument>() {
            @Override
            public void onSuccess(PlannerDocument saved) {
                // The document the server returns replaces planner, not next, so the revision kept
                // is the one the server issued. show("") clears the status and renders.
                planner = saved;
                show("");
            }

            @Override
            public void onError(ApiClient.ApiException exception) {
                // Only planner conflicts are handled here. Every other error takes Step's path
                // through fail.
                if (exception instanceof ApiClient.PlannerConflictException) {
                    resolve((ApiClient.PlannerConflictException) exception, mutation);
                } else {
                    super.onError(exception);
                }
            }
        });
    }

    /**
     * The planner changed elsewhere: the change is made again on the current planner, unless that
     * already holds it or it no longer fits.
     */
    private void resolve(ApiClient.PlannerConflictException conflict, PlannerDocument.Mutation mutation) {
        // A conflict without the server's planner cannot be merged, so both fetches are run again
        // instead.
        PlannerDocument current = conflict.current;
        if (current == null) {
            show(conflict.getMessage());
            loadSession();
            return;
        }
        planner = current;
        // If the current planner already holds this change, replaying it would apply it twice.
        // Otherwise change applies it to current and saves again; that save can conflict again and
        // return here, or be refused with a MergeConflictException message.
        if (current.containsMutation(mutation)) {
            show("");
        } else {
            // The source just returns the kept mutation; change applies it to planner, which is
            // now current.
            change(() -> mutation);
        }
    }

    /**
     * Runs three steps in order: fetch a challenge, get a Google ID token for it through
     * Credential Manager, and exchange the token with the server before loading the session.
     */
    private void signIn() {
        show("Signing in...");
        api.createChallenge(new Step<ApiClient.Challenge>() {
            @Override
            public void onSuccess(ApiClient.Challenge challenge) {
                // The server's nonce is put into the token request. Turning the
                // authorized-accounts filter off lists every Google account on the device, not
                // only ones used with this app before.
                GetGoogleIdOption option = new GetGoogleIdOption.Builder()
                    .setServerClientId(challenge.serverClientId)
                    .setNonce(challenge.nonce)
                    .setFilterByAuthorizedAccounts(false)
                    .build();
                GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(option)
                    .build();
                // runOnUiThread serves as the executor, so the result callback runs on the main
                // thread, where views may be changed.
                CredentialManager.create(MainActivity.this).getCredentialAsync(
                    MainActivity.this,
                    request,
                    new CancellationSignal(),
                    MainActivity.this::runOnUiThread,
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse response) {
                            // createFrom reads the Google ID token credential out of the
                            // response's data bundle.
                            String idToken = GoogleIdTokenCredential
                                .createFrom(response.getCredential().getData())
                                .getIdToken();
                            api.exchangeGoogleToken(challenge.challengeId, idToken, new Step<ApiClient.AuthResult>() {
                                @Override
                                public void onSuccess(ApiClient.AuthResult result) {
                                    // A refused exchange shows the server's message and stays
                                    // signed out.
                                    if (result.approved) {
                                        // user is set from the reply, so the name can appear
                                        // before fetchTime answers.
                                        user = result.user;
                                        show("");
                                        loadSession();
                                    } else {
                                        show(result.message);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(GetCredentialException exception) {
                            show(exception.getMessage());
                        }
                    }
                );
            }
        });
    }

    private void loadSession() {
        // Both requests run independently, and each renders on its own reply, in whichever order
        // they arrive. fetchTime also refreshes user.
        api.fetchTime(new Step<ApiClient.TimeResult>() {
            @Override
            public void onSuccess(ApiClient.TimeResult result) {
                time = result;
                user = result.user;
                render();
            }
        });
        api.fetchPlanner(new Step<PlannerDocument>() {
            @Override
            public void onSuccess(PlannerDocument result) {
                planner = result;
                render();
            }
        });
    }

    private void signOut() {
        api.logout(new Step<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Fields are cleared only after the server accepts the logout. A failed logout
                // goes through fail and keeps everything on screen.
                forget();
                show("Signed out.");
            }
        });
    }

    /**
     * bucket is left as it is, so the same bucket shows after the next sign-in.
     */
    private void forget() {
        user = null;
        time = null;
        planner = null;
    }

    /**
     * Every failed call shows its message. A 401 means the session is gone, so it is cleared and
     * the signed-out screen comes back.
     */
    private void fail(ApiClient.ApiException exception) {
        // A 401 clears the local session, so the render inside show draws the sign-in screen.
        if (exception.statusCode == 401) {
            api.clearLocalSession();
            forget();
        }
        show(exception.getMessage());
    }

    private void show(String message) {
        // Every status change also re-renders, which is how callbacks that call show refresh the
        // screen.
        status.setText(message);
        render();
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    private TextView text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        return view;
    }

    private Button button(String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        return button;
    }

    private Spinner spinner(String[] values, UnaryOperator<String> label, String selected) {
        List<String> labels = new ArrayList<>();
        for (String value : values) {
            labels.add(label.apply(value));
        }
        // indexOf returns -1 for a selected value not in the array, and the overload below clamps
        // it.
        return spinner(labels, Arrays.asList(values).indexOf(selected));
    }

    private Spinner spinner(List<String> labels, int selected) {
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        // Clamps -1 to 0, so the first item is chosen when nothing matched.
        spinner.setSelection(Math.max(0, selected));
        return spinner;
    }

    /**
     * Needed because Supplier cannot throw the checked JSONException that building a mutation may
     * raise.
     */
    private interface MutationSource {
        PlannerDocument.Mutation get() throws JSONException;
    }

    /**
     * Not static, so it can call the activity's fail. Subclasses usually override only onSuccess;
     * save overrides onError to catch conflicts first.
     */
    private abstract class Step<T> implements ApiClient.Callback<T> {
        @Override
        public void onError(ApiClient.ApiException exception) {
            fail(exception);
        }
    }
}
