/*
 * Holds an immutable snapshot of a weekly planner received from an API, exposes its parsed areas
 * and tasks, and builds change requests against it. fromApi validates the response and picks a
 * revision, and the constructor copies the JSON and parses areas and tasks. newTask, editTask,
 * toggleDone and deleteTask only produce Mutation values and leave the document untouched. apply
 * replays a Mutation on a fresh copy and returns a new document, throwing MergeConflictException
 * when the task's updatedAt no longer matches the mutation's base. containsMutation checks whether
 * another snapshot already reflects a mutation.
 */
package xyz.ixmenex.app;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PlannerDocument {
    /**
     * Accepted bucket names; normalizeBucket maps anything else, including an empty value, to
     * monday.
     */
    static final String[] BUCKETS = {
        "monday", "tuesday", "wednesday", "thursday", "friday", "backlog"
    };
    static final String[] STATUSES = {"todo", "doing", "blocked", "done", "didnt_do"};

    /**
     * Taken from the response's revision field or the unquoted ETag header; apply passes it
     * unchanged to the document it returns.
     */
    final String revision;
    final String activeWeekId;
    final String startsOn;
    final String endsOn;
    final String weekLabel;
    final List<Area> areas;
    final List<Task> tasks;

    /**
     * Private copy of the planner JSON; toJson and apply hand out further copies, so edits to
     * returned objects never reach this instance.
     */
    private final JSONObject raw;

    /**
     * A missing activeWeek leaves id and dates empty and the label as "This week"; a duplicate
     * task id makes parseTasks throw, so construction fails.
     */
    private PlannerDocument(JSONObject plannerJson, String revision) throws JSONException {
        this.raw = copy(plannerJson);
        this.revision = clean(revision);
        JSONObject week = raw.optJSONObject("activeWeek");
        activeWeekId = week == null ? "" : clean(week.optString("id"));
        startsOn = week == null ? "" : clean(week.optString("startsOn"));
        endsOn = week == null ? "" : clean(week.optString("endsOn"));
        String label = week == null ? "" : clean(week.optString("label"));
        weekLabel = label.isEmpty() ? "This week" : label;
        areas = Collections.unmodifiableList(parseAreas(raw.optJSONArray("areas")));
        tasks = Collections.unmodifiableList(parseTasks(raw.optJSONArray("tasks")));
    }

    /**
     * Accepts either a wrapper with a planner object or the planner itself, and requires
     * activeWeek with a non-empty id plus a tasks array. The revision comes from the top-level
     * revision field, falling back to the header ETag with its quotes stripped, so "\"abc\""
     * becomes abc.
     */
    static PlannerDocument fromApi(JSONObject response, String headerEtag) throws JSONException {
        JSONObject planner = response.optJSONObject("planner");
        if (planner == null) {
            planner = response;
        }
        JSONObject week = planner.optJSONObject("activeWeek");
        JSONArray tasks = planner.optJSONArray("tasks");
        if (week == null || clean(week.optString("id")).isEmpty() || tasks == null) {
            throw new JSONException("Planner response is missing activeWeek or tasks");
        }
        String revision = clean(response.optString("revision"));
        if (revision.isEmpty()) {
            revision = cleanEtag(headerEtag);
        }
        return new PlannerDocument(planner, revision);
    }

    JSONObject toJson() throws JSONException {
        return copy(raw);
    }

    /**
     * Only tasks of the active week are returned, sorted by order ascending; Collections.sort is
     * stable, so tasks with equal order keep their document order.
     */
    List<Task> tasksForBucket(String bucket) {
        String normalizedBucket = normalizeBucket(bucket);
        ArrayList<Task> result = new ArrayList<>();
        for (Task task : tasks) {
            if (normalizedBucket.equals(task.bucket) && activeWeekId.equals(task.weekId)) {
                result.add(task);
            }
        }
        Collections.sort(result, new Comparator<Task>() {
            public int compare(Task left, Task right) {
                return Double.compare(left.order, right.order);
            }
        });
        return result;
    }

    /**
     * Filters the already sorted bucket list, so the result keeps the order sort.
     */
    List<Task> tasksForBucketAndArea(String bucket, String areaId) {
        String normalizedArea = clean(areaId);
        ArrayList<Task> result = new ArrayList<>();
        for (Task task : tasksForBucket(bucket)) {
            if (normalizedArea.equals(task.areaId)) {
                result.add(task);
            }
        }
        return result;
    }

    /**
     * Linear scan that returns null when no task matches; ids are unique because parseTasks
     * rejects duplicates.
     */
    Task taskById(String taskId) {
        String id = clean(taskId);
        for (Task task : tasks) {
            if (task.id.equals(id)) {
                return task;
            }
        }
        return null;
    }

    /**
     * The first area after sorting by order, archived or not, or "personal" when no area was
     * parsed.
     */
    String defaultAreaId() {
        return areas.isEmpty() ? "personal" : areas.get(0).id;
    }

    /**
     * Builds a complete task JSON with empty collections; the id joins the current millis and the
     * first 8 hex digits of a random UUID. The task goes into the default area and gets the next
     * order in that bucket and area, and it only enters the planner once the returned Mutation is
     * applied.
     */
    Mutation newTask(String title, String bucket) throws JSONException {
        String timestamp = nowIso();
        String normalizedBucket = normalizeBucket(bucket);
        JSONObject task = new JSONObject();
        task.put("id", "planner-task-" + System.currentTimeMillis() + "-"
            + UUID.randomUUID().toString().replace("-", "").substring(0, 8));
        task.put("title", normalizeTitle(title));
        task.put("details", "");
        task.put("status", "todo");
        task.put("important", false);
        task.put("color", "");
        String areaId = defaultAreaId();
        task.put("areaId", areaId);
        task.put("weekId", activeWeekId);
        task.put("bucket", normalizedBucket);
        task.put("order", nextOrder(normalizedBucket, areaId));
        task.put("importanceOrder", nextImportanceOrder(normalizedBucket));
        task.put("workSessions", new JSONArray());
        task.put("rolledOverFrom", new JSONArray());
        task.put("attachments", new JSONArray());
        task.put("notes", new JSONArray());
        task.put("updates", new JSONArray());
        task.put("history", new JSONArray());
        task.put("createdAt", timestamp);
        task.put("updatedAt", timestamp);
        task.put("completedAt", JSONObject.NULL);
        return Mutation.add(task);
    }

    /**
     * Starts from a copy of the existing raw JSON, so fields the Draft does not cover, such as
     * notes and work sessions, are kept. An unknown area falls back to defaultAreaId. The existing
     * updatedAt becomes the mutation's base for the conflict check in apply.
     */
    Mutation editTask(Task existing, Draft draft) throws JSONException {
        JSONObject updated = copy(existing.raw);
        String timestamp = nowIso();
        String oldStatus = normalizeStatus(updated.optString("status"));
        String newStatus = normalizeStatus(draft.status);
        String newBucket = normalizeBucket(draft.bucket);
        String newArea = validAreaId(draft.areaId);
        updated.put("title", normalizeTitle(draft.title));
        updated.put("details", normalizeDetails(draft.details));
        updated.put("status", newStatus);
        updated.put("bucket", newBucket);
        updated.put("areaId", newArea);
        updated.put("important", draft.important);
        updated.put("weekId", activeWeekId);
        updated.put("updatedAt", timestamp);
        // Changing bucket or area moves the task to the end of its new list; an unchanged place
        // keeps its position.
        if (!existing.bucket.equals(newBucket) || !existing.areaId.equals(newArea)) {
            updated.put("order", nextOrder(newBucket, newArea));
        }
        if (!existing.bucket.equals(newBucket)) {
            updated.put("importanceOrder", nextImportanceOrder(newBucket));
        }
        // completedAt is stamped only on entering done, kept while the task stays done and cleared
        // for any other status.
        if ("done".equals(newStatus) && !"done".equals(oldStatus)) {
            updated.put("completedAt", timestamp);
        } else if (!"done".equals(newStatus)) {
            updated.put("completedAt", JSONObject.NULL);
        }
        return Mutation.update(existing.id, existing.updatedAt, updated);
    }

    Mutation toggleDone(Task task) throws JSONException {
        return editTask(task, new Draft(
            task.title,
            task.details,
            "done".equals(task.status) ? "todo" : "done",
            task.bucket,
            task.areaId,
            task.important
        ));
    }

    /**
     * Carries no JSON; the task's updatedAt is kept so apply can detect a concurrent change.
     */
    Mutation deleteTask(Task task) {
        return Mutation.delete(task.id, task.updatedAt, task.title);
    }

    /**
     * Works on a copy. ADD fails if the id already exists, while UPDATE and DELETE fail if the
     * task is gone or its updatedAt differs from the mutation's base. The top-level updatedAt is
     * restamped and the revision is carried over.
     */
    PlannerDocument apply(Mutation mutation) throws JSONException, MergeConflictException {
        JSONObject next = toJson();
        JSONArray nextTasks = next.optJSONArray("tasks");
        if (nextTasks == null) {
            nextTasks = new JSONArray();
            next.put("tasks", nextTasks);
        }
        int index = findTask(nextTasks, mutation.taskId);
        if (mutation.kind == Mutation.Kind.ADD) {
            if (index >= 0) {
                throw new MergeConflictException("The new task ID already exists.");
            }
            nextTasks.put(copy(mutation.task));
        } else {
            if (index < 0) {
                throw new MergeConflictException("This task was removed somewhere else.");
            }
            JSONObject server = nextTasks.optJSONObject(index);
            // A non-object entry reads as an empty updatedAt, which matches only an empty base.
            String serverUpdated = server == null ? "" : clean(server.optString("updatedAt"));
            if (!mutation.baseUpdatedAt.equals(serverUpdated)) {
                throw new MergeConflictException("This task changed somewhere else.");
            }
            if (mutation.kind == Mutation.Kind.DELETE) {
                // Removing shifts later entries down; index is not used again afterwards.
                nextTasks.remove(index);
            } else {
                nextTasks.put(index, copy(mutation.task));
            }
        }
        next.put("updatedAt", nowIso());
        return new PlannerDocument(next, revision);
    }

    /**
     * A DELETE counts as present when the id is absent. ADD and UPDATE count as present when the
     * task exists with the updatedAt stamped into the mutation's payload by newTask or editTask.
     */
    boolean containsMutation(Mutation mutation) {
        Task server = taskById(mutation.taskId);
        if (mutation.kind == Mutation.Kind.DELETE) {
            return server == null;
        }
        if (server == null || mutation.task == null) {
            return false;
        }
        String intendedUpdatedAt = clean(mutation.task.optString("updatedAt"));
        return intendedUpdatedAt.equals(server.updatedAt);
    }

    /**
     * Starts at 1, so an empty bucket and area yields 1; with orders 1 and 2.5 in that bucket and
     * area the result is 3.5. Only active-week tasks are considered.
     */
    private double nextOrder(String bucket, String areaId) {
        double maxOrder = 1;
        for (Task task : tasksForBucket(bucket)) {
            if (task.areaId.equals(areaId)) {
                maxOrder = Math.max(maxOrder, task.order + 1);
            }
        }
        return maxOrder;
    }

    /**
     * Like nextOrder but spans every area in the bucket; importance orders 1 and 4 give 5.
     */
    private double nextImportanceOrder(String bucket) {
        double maxOrder = 1;
        for (Task task : tasksForBucket(bucket)) {
            maxOrder = Math.max(maxOrder, task.importanceOrder + 1);
        }
        return maxOrder;
    }

    /**
     * Keeps the candidate only if it names a parsed area; otherwise returns defaultAreaId.
     */
    private String validAreaId(String candidate) {
        String id = clean(candidate);
        for (Area area : areas) {
            if (area.id.equals(id)) {
                return id;
            }
        }
        return defaultAreaId();
    }

    /**
     * Skips non-object entries and those missing an id or name; a missing order defaults to the
     * entry's array index before sorting ascending.
     */
    private static List<Area> parseAreas(JSONArray source) {
        ArrayList<Area> result = new ArrayList<>();
        if (source == null) {
            return result;
        }
        for (int index = 0; index < source.length(); index++) {
            JSONObject raw = source.optJSONObject(index);
            if (raw == null) {
                continue;
            }
            String id = clean(raw.optString("id"));
            String name = clean(raw.optString("name"));
            if (!id.isEmpty() && !name.isEmpty()) {
                result.add(new Area(
                    id,
                    name,
                    clean(raw.optString("color")),
                    raw.optBoolean("archived"),
                    raw.optDouble("order", index)
                ));
            }
        }
        Collections.sort(result, new Comparator<Area>() {
            public int compare(Area left, Area right) {
                return Double.compare(left.order, right.order);
            }
        });
        return result;
    }

    /**
     * Skips non-objects and entries whose id or normalized title is empty, while a duplicate id
     * aborts the whole parse. order defaults to the array index and importanceOrder to order, and
     * the raw copy lets editTask keep fields the Task does not model.
     */
    private static List<Task> parseTasks(JSONArray source) throws JSONException {
        ArrayList<Task> result = new ArrayList<>();
        if (source == null) {
            return result;
        }
        HashSet<String> ids = new HashSet<>();
        for (int index = 0; index < source.length(); index++) {
            JSONObject raw = source.optJSONObject(index);
            if (raw == null) {
                continue;
            }
            String id = clean(raw.optString("id"));
            String title = normalizeTitle(raw.optString("title"));
            if (id.isEmpty() || title.isEmpty()) {
                continue;
            }
            if (!ids.add(id)) {
                throw new JSONException("Planner contains duplicate task ID: " + id);
            }
            result.add(new Task(
                id,
                title,
                normalizeDetails(raw.optString("details")),
                normalizeStatus(raw.optString("status")),
                normalizeBucket(raw.optString("bucket")),
                clean(raw.optString("areaId")),
                clean(raw.optString("weekId")),
                raw.optBoolean("important"),
                raw.optDouble("order", index),
                raw.optDouble("importanceOrder", raw.optDouble("order", index)),
                arrayLength(raw, "notes"),
                arrayLength(raw, "attachments"),
                arrayLength(raw, "workSessions"),
                arrayLength(raw, "history"),
                clean(raw.optString("updatedAt")),
                copy(raw)
            ));
        }
        return result;
    }

    /**
     * Compares trimmed ids against taskId, which Mutation has already cleaned; returns -1 when
     * absent.
     */
    private static int findTask(JSONArray tasks, String taskId) {
        for (int index = 0; index < tasks.length(); index++) {
            JSONObject task = tasks.optJSONObject(index);
            if (task != null && clean(task.optString("id")).equals(taskId)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Matching ignores case and surrounding spaces, so " Friday " becomes friday.
     */
    static String normalizeBucket(String value) {
        String candidate = clean(value).toLowerCase(Locale.ROOT);
        for (String bucket : BUCKETS) {
            if (bucket.equals(candidate)) {
                return bucket;
            }
        }
        return "monday";
    }

    static String normalizeStatus(String value) {
        String candidate = clean(value).toLowerCase(Locale.ROOT);
        for (String status : STATUSES) {
            if (status.equals(candidate)) {
                return status;
            }
        }
        return "todo";
    }

    /**
     * Capitalizes the first letter, so wednesday becomes Wednesday.
     */
    static String bucketLabel(String value) {
        String bucket = normalizeBucket(value);
        if (bucket.equals("backlog")) {
            return "Backlog";
        }
        return bucket.substring(0, 1).toUpperCase(Locale.ROOT) + bucket.substring(1);
    }

    static String statusLabel(String value) {
        String status = normalizeStatus(value);
        if ("doing".equals(status)) {
            return "Doing";
        }
        if ("blocked".equals(status)) {
            return "Blocked";
        }
        if ("done".equals(status)) {
            return "Done";
        }
        if ("didnt_do".equals(status)) {
            return "Didn't do";
        }
        return "To do";
    }

    /**
     * Deep copy made by serializing to text and parsing it back.
     */
    private static JSONObject copy(JSONObject source) throws JSONException {
        return new JSONObject(source.toString());
    }

    /**
     * The literal text null reads as empty, so a JSON null, which optString renders as that text,
     * counts as a missing value.
     */
    private static String clean(String value) {
        if (value == null || "null".equals(value)) {
            return "";
        }
        return value.trim();
    }

    /**
     * Turns CRLF into LF; a lone CR stays as it is.
     */
    private static String cleanMultiline(String value) {
        return clean(value).replace("\r\n", "\n");
    }

    /**
     * Collapses every run of whitespace, line breaks included, into one space, then cuts the title
     * to 180 characters.
     */
    private static String normalizeTitle(String value) {
        String title = clean(value).replaceAll("\\s+", " ");
        return title.length() <= 180 ? title : title.substring(0, 180);
    }

    /**
     * Keeps line breaks, unlike titles, and caps details at 2000 characters.
     */
    private static String normalizeDetails(String value) {
        String details = cleanMultiline(value);
        return details.length() <= 2000 ? details : details.substring(0, 2000);
    }

    private static int arrayLength(JSONObject source, String name) {
        JSONArray array = source.optJSONArray(name);
        return array == null ? 0 : array.length();
    }

    /**
     * Strips one pair of surrounding quotes; a weak tag such as W/"x" does not start with a quote
     * and is returned unchanged.
     */
    private static String cleanEtag(String value) {
        String etag = clean(value);
        if (etag.startsWith("\"") && etag.endsWith("\"") && etag.length() >= 2) {
            return etag.substring(1, etag.length() - 1);
        }
        return etag;
    }

    /**
     * UTC timestamp with milliseconds and a literal Z; a new formatter is made per call because
     * SimpleDateFormat is not thread-safe.
     */
    private static String nowIso() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date());
    }

    /**
     * Area parsed from the planner; order is the sort key that decides defaultAreaId.
     */
    static final class Area {
        final String id;
        final String name;
        final String color;
        final boolean archived;
        final double order;

        Area(String id, String name, String color, boolean archived, double order) {
            this.id = id;
            this.name = name;
            this.color = color;
            this.archived = archived;
            this.order = order;
        }
    }

    /**
     * Read-only view of one task; the counts are the lengths of the matching JSON arrays, and 0
     * when an array is missing.
     */
    static final class Task {
        final String id;
        final String title;
        final String details;
        final String status;
        final String bucket;
        final String areaId;
        final String weekId;
        final boolean important;
        final double order;
        final double importanceOrder;
        final int noteCount;
        final int attachmentCount;
        final int workSessionCount;
        final int historyCount;
        final String updatedAt;
        /**
         * Copy of the task's JSON, used by editTask as the base for an update.
         */
        private final JSONObject raw;

        Task(String id, String title, String details, String status, String bucket, String areaId,
             String weekId, boolean important, double order, double importanceOrder, int noteCount,
             int attachmentCount, int workSessionCount, int historyCount, String updatedAt, JSONObject raw) {
            this.id = id;
            this.title = title;
            this.details = details;
            this.status = status;
            this.bucket = bucket;
            this.areaId = areaId;
            this.weekId = weekId;
            this.important = important;
            this.order = order;
            this.importanceOrder = importanceOrder;
            this.noteCount = noteCount;
            this.attachmentCount = attachmentCount;
            this.workSessionCount = workSessionCount;
            this.historyCount = historyCount;
            this.updatedAt = updatedAt;
            this.raw = raw;
        }
    }

    /**
     * Values are normalized on construction; areaId is only trimmed here and is checked against
     * the parsed areas in editTask.
     */
    static final class Draft {
        final String title;
        final String details;
        final String status;
        final String bucket;
        final String areaId;
        final boolean important;

        Draft(String title, String details, String status, String bucket, String areaId, boolean important) {
            this.title = normalizeTitle(title);
            this.details = normalizeDetails(details);
            this.status = normalizeStatus(status);
            this.bucket = normalizeBucket(bucket);
            this.areaId = clean(areaId);
            this.important = important;
        }
    }

    /**
     * A pending change. baseUpdatedAt is the updatedAt the change was based on, empty for ADD, and
     * task holds a JSON copy that is null for DELETE.
     */
    static final class Mutation {
        enum Kind { ADD, UPDATE, DELETE }

        final Kind kind;
        final String taskId;
        final String baseUpdatedAt;
        final String title;
        final JSONObject task;

        private Mutation(Kind kind, String taskId, String baseUpdatedAt, String title, JSONObject task) {
            this.kind = kind;
            this.taskId = taskId;
            this.baseUpdatedAt = baseUpdatedAt;
            this.title = title;
            this.task = task;
        }

        static Mutation add(JSONObject task) throws JSONException {
            JSONObject copy = copy(task);
            return new Mutation(Kind.ADD, clean(copy.optString("id")), "",
                clean(copy.optString("title")), copy);
        }

        static Mutation update(String taskId, String baseUpdatedAt, JSONObject task)
            throws JSONException {
            JSONObject copy = copy(task);
            return new Mutation(Kind.UPDATE, clean(taskId), clean(baseUpdatedAt),
                clean(copy.optString("title")), copy);
        }

        static Mutation delete(String taskId, String baseUpdatedAt, String title) {
            return new Mutation(Kind.DELETE, clean(taskId), clean(baseUpdatedAt), clean(title), null);
        }
    }

    /**
     * Thrown by apply when the planner no longer matches the state a mutation was based on.
     */
    static final class MergeConflictException extends Exception {
        MergeConflictException(String message) {
            super(message);
        }
    }
}
