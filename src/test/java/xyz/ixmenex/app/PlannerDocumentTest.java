/*
 * Checks PlannerDocument's rules on small documents written as lenient JSON literals: what fromApi
 * accepts and skips, how apply refuses changes that no longer fit while leaving the original
 * untouched, how editTask reorders and stamps completion, and when containsMutation finds a
 * change.
 */
package xyz.ixmenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The planner rules that the jobs rest on.
 */
public class PlannerDocumentTest {
    /**
     * JSONObject accepts unquoted keys and single quotes here. The body's revision is empty, so
     * the quoted etag argument is used and its quotes are dropped, giving r9.
     */
    private static PlannerDocument planner(String tasks) throws JSONException {
        return PlannerDocument.fromApi(new JSONObject("{planner: {activeWeek: {id: 'w1'}, areas: ["
            + "{id: 'home', name: 'Home'}, {id: 'work', name: 'Work'}], tasks: [" + tasks + "]}, revision: ''}"), "\"r9\"");
    }

    /**
     * Every task is in area home and week w1, and order is written as a number so the reorder
     * rules can be checked.
     */
    private static String task(String id, String bucket, double order, String updatedAt) {
        return "{id: '" + id + "', title: 'Task " + id + "', bucket: '" + bucket + "', areaId: 'home', weekId: 'w1',"
            + " order: " + order + ", updatedAt: '" + updatedAt + "'}";
    }

    @Test
    public void fromApiNeedsAWeekAndTasksAndFallsBackToTheEtag() throws JSONException {
        // A blank week id and a missing task list are both rejected. A revision in the body wins
        // over the etag.
        assertThrows(JSONException.class, () -> PlannerDocument.fromApi(new JSONObject("{activeWeek: {id: ' '}, tasks: []}"), ""));
        assertThrows(JSONException.class, () -> PlannerDocument.fromApi(new JSONObject("{activeWeek: {id: 'w1'}}"), ""));
        assertEquals("r9", planner("").revision);
        assertEquals("r2", PlannerDocument.fromApi(new JSONObject("{activeWeek: {id: 'w1'}, tasks: [], revision: 'r2'}"), "r9").revision);
    }

    @Test
    public void parseSkipsUnusableTasksAndRefusesARepeatedId() throws JSONException {
        // A bare number, a blank title and a missing id are each skipped, leaving only b. A
        // repeated id throws instead.
        PlannerDocument doc = planner("7, {id: 'a', title: '  '}, {title: 'No id'}, " + task("b", "monday", 1, "t"));
        assertEquals(1, doc.tasks.size());
        assertThrows(JSONException.class, () -> planner(task("b", "monday", 1, "t") + "," + task("b", "friday", 2, "t")));
    }

    @Test
    public void applyRefusesChangesThatNoLongerFitAndLeavesTheSnapshot() throws Exception {
        PlannerDocument doc = planner(task("a", "monday", 1, "t1"));
        PlannerDocument.Task stored = doc.taskById("a");
        // apply returns a new document, so doc still holds the old title afterwards.
        PlannerDocument edited = doc.apply(doc.editTask(stored, new PlannerDocument.Draft("New", "", "todo", "monday", "home", false)));
        assertEquals("Task a", doc.taskById("a").title);
        assertEquals("New", edited.taskById("a").title);
        // Three refusals: deleting a task that was edited since the mutation was built, toggling a
        // task already deleted, and adding the same new task twice.
        assertThrows(PlannerDocument.MergeConflictException.class, () -> edited.apply(doc.deleteTask(stored)));
        PlannerDocument deleted = doc.apply(doc.deleteTask(stored));
        assertThrows(PlannerDocument.MergeConflictException.class, () -> deleted.apply(doc.toggleDone(stored)));
        PlannerDocument.Mutation added = doc.newTask("Added", "monday");
        assertThrows(PlannerDocument.MergeConflictException.class, () -> doc.apply(added).apply(added));
    }

    @Test
    public void editTaskMovesToTheEndOfANewListAndStampsCompletedAtOnDone() throws Exception {
        PlannerDocument doc = planner(task("a", "monday", 1, "t") + "," + task("b", "friday", 4, "t"));
        PlannerDocument.Task a = doc.taskById("a");
        PlannerDocument moved = doc.apply(doc.editTask(a, new PlannerDocument.Draft("A", "", "done", "friday", "home", true)));
        // Moving to friday puts the task after the last one there: 4 + 1 = 5.
        assertEquals(5, moved.taskById("a").order, 0);
        JSONObject done = moved.toJson().getJSONArray("tasks").getJSONObject(0);
        assertNotEquals(JSONObject.NULL, done.get("completedAt"));
        PlannerDocument undone = moved.apply(moved.toggleDone(moved.taskById("a")));
        assertEquals(JSONObject.NULL, undone.toJson().getJSONArray("tasks").getJSONObject(0).get("completedAt"));
        // An unknown area is ignored, so the task keeps home, and with the same bucket it keeps
        // order 1.
        PlannerDocument renamed = doc.apply(doc.editTask(a, new PlannerDocument.Draft("A", "", "todo", "monday", "gone", false)));
        assertEquals(1, renamed.taskById("a").order, 0);
        assertEquals("home", renamed.taskById("a").areaId);
    }

    @Test
    public void containsMutationTellsWhetherTheChangeIsAlreadyThere() throws Exception {
        PlannerDocument doc = planner(task("a", "monday", 1, "t"));
        PlannerDocument.Mutation toggle = doc.toggleDone(doc.taskById("a"));
        PlannerDocument.Mutation delete = doc.deleteTask(doc.taskById("a"));
        // Neither change is found before applying; both are found after. For a delete, that means
        // the task is gone.
        assertFalse(doc.containsMutation(toggle) || doc.containsMutation(delete));
        assertTrue(doc.apply(toggle).containsMutation(toggle));
        assertTrue(doc.apply(delete).containsMutation(delete));
    }
}
