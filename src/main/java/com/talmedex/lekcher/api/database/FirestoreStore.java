/*
 * Persists a live quiz session to Cloud Firestore and reads it back for reports and history.
 * saveSession creates the session document under presenter_sessions and stores its generated id in
 * the Session. saveAttendee and saveGrades then write beneath that id and into the flat
 * attendee_sessions, attendee_grade_reports and attendee_grade_summary collections. Both skip a
 * session whose database id is null, and within this class only saveSession assigns one. The
 * loaders query the same collections and hand whole lists to callbacks when the task completes,
 * while the grade report chains two queries, attendees and then grade summaries, into one table.
 */
package com.talmedex.lekcher.api.database;

import android.graphics.Color;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talmedex.lekcher.api.nearby.Attendee;
import com.talmedex.lekcher.api.nearby.AttendeeAnswer;
import com.talmedex.lekcher.api.nearby.Presentation;
import com.talmedex.lekcher.api.nearby.Question;
import com.talmedex.lekcher.api.nearby.Session;
import com.talmedex.lekcher.api.nearby.Slide;
import com.talmedex.lekcher.app.preferences.AppPreferences;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes Firestore collections for sessions, attendees and grades. Each public method
 * first checks isEnabled, which follows the drawer's backup switch. When it returns false, loaders
 * report empty results at once and savers do nothing.
 */
public class FirestoreStore {

    /**
     * The shared default Firestore instance, configured in the constructor and used by every query
     * and write in this class.
     */
    private FirebaseFirestore database;

    /**
     * Receives the task's exception when a query fails. Callers may pass null, and then a failed
     * load produces no callback at all.
     */
    public interface FailureListener {
        void onFailure(Exception e);
    }

    /**
     * Gets the whole list at once. With backup off it gets Collections.emptyList, which is
     * immutable, so receivers cannot add to that list.
     */
    public interface ResultCallback<T> {
        void onResult(List<T> results);
    }

    /**
     * categories holds the row texts per attendee, data holds the "report" array of cells, and
     * size is the column count. With backup off, size is 0 and both other arguments are empty.
     */
    public interface ReportCallback {
        void onReport(String[] categories, JsonObject data, int size);
    }

    /**
     * A SessionSummary read from an attendee_sessions row, which adds who attended and which
     * presenter ran the session.
     */
    public static class AttendeeSessionData extends SessionSummary {

        String attendeeId;
        String email;
        String name;
        String presentationTitle;
        public String presenterId;

        /**
         * populate runs first and needs the summary fields that writeAttendeeSession stores.
         * documentId then comes from the session_id field rather than this row's own Firestore id,
         * so it names the presenter's session document.
         */
        static AttendeeSessionData fromAttendeeDocument(DocumentSnapshot doc) {
            AttendeeSessionData ret = new AttendeeSessionData();
            ret.populate(doc);
            ret.attendeeId = doc.getString("attendee_id");
            ret.email = doc.getString("email");
            ret.name = doc.getString("name");
            ret.presentationTitle = doc.getString("pres_title");
            ret.presenterId = doc.getString("presenter_id");
            ret.documentId = doc.getString("session_id");
            ret.timestamp = doc.getLong("timestamp");
            return ret;
        }

        @NonNull
        @Override
        public String toString() {
            return "AttendeeSessionData{" +
                    "attendeeId='" + attendeeId + '\'' +
                    ", email='" + email + '\'' +
                    ", name='" + name + '\'' +
                    ", presentationTitle='" + presentationTitle + '\'' +
                    ", presenterId='" + presenterId + '\'' +
                    ", sessionId='" + documentId + '\'' +
                    ", title='" + title + '\'' +
                    ", presentationId=" + presentationId +
                    ", badge=" + badge +
                    ", color=" + color +
                    ", timestamp=" + timestamp +
                    ", databaseId='" + databaseId + '\'' +
                    '}';
        }
    }

    /**
     * Pairs one stored answer with the quiz slide and question it belongs to, plus that slide's
     * verdict from matchAnswer.
     */
    public static class QuestionMatch {
        public Slide quiz;
        public Question question;
        public Slide.AnswerMatch match;
    }

    /**
     * Ordered by timestamp, oldest first, through compareTo.
     */
    public static class SessionSummary implements Serializable, Comparable<SessionSummary> {

        public String databaseId;
        /**
         * populate does not set this. loadPresentations fills it with the presentations document
         * id, and AttendeeSessionData fills it from the session_id field.
         */
        public String documentId;
        public String title;
        public long presentationId;
        public int badge;
        /**
         * ARGB int parsed from the stored hex string.
         */
        public int color;
        public long timestamp;

        /**
         * Leaves documentId null; loadPresentations sets it afterward.
         */
        static SessionSummary fromDocument(DocumentSnapshot doc) {
            SessionSummary ret = new SessionSummary();
            ret.populate(doc);
            return ret;
        }

        /**
         * Narrows a stored long to int and rejects values that don't fit. For example, 2147483648
         * casts to -2147483648, which differs from the input, so it throws.
         */
        private static int toInt(long value) {
            int ret = (int) value;
            if (ret != value) {
                throw new ArithmeticException("integer overflow");
            }
            return ret;
        }

        /**
         * pres_id is stored as a number, as in the other collections. database_id holds the
         * session's Firestore id from getTitle.
         */
        static Map<String,Object> toMap(Session session) {
            Presentation presentation = session.getPresentation();
            Map<String,Object> ret = new HashMap<>();
            ret.put("title", presentation.getName());
            ret.put("pres_id", presentation.getPresentationId());
            ret.put("badge", presentation.getBadge());
            // Stored as the hex string that populate later turns back into an int with
            // Color.parseColor.
            ret.put("color", presentation.getColorHex());
            ret.put("timestamp", session.now());
            ret.put("database_id", session.getDatabaseId());
            // datetime is readable text only; populate reads timestamp and never this field.
            ret.put("datetime", new Date(session.now()).toString());
            return ret;
        }

        @Override
        public int compareTo(@NonNull SessionSummary o) {
            // Ascending by timestamp. loadPresentations sorts with this and then reverses the list
            // to get newest first.
            return Long.compare(timestamp, o.timestamp);
        }

        public String getFormattedDate() {
            // Formats in the device's default locale, with short date and time style.
            return DateFormat.getInstance().format(new Date(timestamp));
        }

        /**
         * Throws if pres_id, badge, color or timestamp is missing, and Color.parseColor rejects a
         * malformed color.
         */
        void populate(DocumentSnapshot doc) {
            // title and database_id may come back null without error; only the fields named above
            // throw.
            this.title = doc.getString("title");
            this.presentationId = doc.getLong("pres_id");
            this.badge = toInt(doc.getLong("badge"));
            this.color = Color.parseColor(doc.getString("color"));
            this.timestamp = doc.getLong("timestamp");
            this.databaseId = doc.getString("database_id");
        }
    }

    /**
     * The settings are applied to the process-wide default instance, so they affect every user of
     * that instance.
     */
    public FirestoreStore() {
        this.database = FirebaseFirestore.getInstance();
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .f(true)
                .build();
        database.setFirestoreSettings(settings);
    }

    /**
     * Keys the presenter's document by the session's presenter uid. The loaders build the same key
     * from the id they are given.
     */
    private String getPresenterKey(Session pres) {
        return presenterKey(pres.getPresenterUid());
    }

    private String presenterKey(String sessionName) {
        // A uid of abc gives presenter-user-id:abc.
        return "presenter-user-id:" + sessionName;
    }

    /**
     * For writing, this creates a new document id and stores it in the session as its database id, so it
     * must run before any read. A read before that point throws.
     */
    private DocumentReference sessionDocument(Session pres, boolean forWriting) {
        if (!forWriting && pres.getDatabaseId() == null) {
            throw new RuntimeException("Cannot get a session reference in a session " +
                    "not backed by the database (sessionDatabaseId == null)");
        }
        // Session documents live at presenter_sessions/<presenter key>/presentations/<database
        // id>. loadQuizMatches and loadSessionAttendees rebuild this path from a presenter id and
        // a session id.
        CollectionReference baseCollection = database.collection("presenter_sessions")
                .document(getPresenterKey(pres))
                .collection("presentations");
        if (forWriting) {
            // A new document gets a generated id, which becomes the session's database id
            DocumentReference sessionDoc = baseCollection.document();
            pres.setDatabaseId(sessionDoc.getId());
            return sessionDoc;
        } else {
            return  baseCollection.document(pres.getDatabaseId());
        }
    }

    private boolean isEnabled() {
        return AppPreferences.isBackupEnabled();
    }

    /**
     * Second stage of loadGradeReport. task holds the session's attendee_sessions rows, and this
     * method queries attendee_grade_summary for the same presenter and session, then joins the two
     * in memory by attendee id and quiz id. The callback runs only when both queries succeed;
     * otherwise failureListener gets the exception, or nothing happens if it is null.
     */
    private void buildReport(
            ReportCallback callback,
            @Nullable FailureListener failureListener,
            String sessionName, /* Presenter ID */
            String sessionId, /* Session ID */
            Task<QuerySnapshot> task
    ) {
        // The report holds a header cell per column, then for each attendee
        // an attendee cell followed by one stat cell per quiz.

        if (!task.isSuccessful()) {
            if (failureListener != null) {
                failureListener.onFailure(task.getException());
            }
            return;
        }
        QuerySnapshot res = task.getResult();
        // A null result ends with an empty report of size 0, and the summary query never runs.
        if (res == null) {
            callback.onReport(new String[]{}, new JsonObject(), 0);
            return;
        }
        List<DocumentSnapshot> attendees = res.getDocuments();
        // Ordering by quiz_id numbers the columns Quiz 1, Quiz 2 and so on in ascending quiz id,
        // no matter when each quiz was answered.
        database.collection("attendee_grade_summary")
                .whereEqualTo("presenter_id", sessionName)
                .whereEqualTo("session_id", sessionId)
                .orderBy("quiz_id")
                .get()
                .addOnCompleteListener(summaryTask -> {
                    if (!summaryTask.isSuccessful()) {
                        if (failureListener != null) {
                            failureListener.onFailure(summaryTask.getException());
                        }
                        return;
                    }
                    QuerySnapshot result = summaryTask.getResult();
                    List<DocumentSnapshot> presentations = result.getDocuments();
                    ArrayList<String> categories = new ArrayList<>();
                    JsonObject dataSet = new JsonObject();
                    JsonArray report = new JsonArray();
                    // Keyed attendee_id + "-" + quiz_id, for example "id1-7", to {questions,
                    // corrects}. A later summary row for the same pair overwrites an earlier one.
                    HashMap<String, long[]> grades = new HashMap<>();
                    ArrayList<Long> header = new ArrayList<>();
                    JsonObject attcell = new JsonObject();
                    int header_count = 0;
                    attcell.addProperty("category", "header");
                    attcell.addProperty("value", "Attendee");
                    attcell.addProperty("type", "string");
                    report.add(attcell);

                    for (DocumentSnapshot doc : presentations) {
                        Log.d("DB (CloudStore)", doc.toString());
                        grades.put(doc.getString("attendee_id") + "-" + doc.getLong("quiz_id"),
                                new long[] { doc.getLong("num_of_questions"), doc.getLong("num_of_corrects") });
                        // header keeps distinct quiz ids in first-seen order, which is ascending
                        // because of orderBy.
                        if (!header.contains(doc.getLong("quiz_id"))) {
                            header.add(doc.getLong("quiz_id"));
                            JsonObject hdrcell = new JsonObject();
                            hdrcell.addProperty("category", "header");
                            header_count += 1;
                            hdrcell.addProperty("value", "Quiz " + header_count);
                            hdrcell.addProperty("type", "number");
                            report.add(hdrcell);
                        }
                    }
                    Log.d("DB (CloudStore)", "-----------------------------");
                    for (DocumentSnapshot attendee : attendees) {
                        Log.d("DB (CloudStore)", attendee.toString());
                        // categories gets the attendee's name and then one text per quiz, so its
                        // length is attendees × (quizzes + 1).
                        categories.add(attendee.getString("name"));
                        {

                            JsonObject attendeecell = new JsonObject();
                            attendeecell.addProperty("category", "attendee");
                            attendeecell.addProperty("value", attendee.getString("name"));
                            attendeecell.addProperty("type", "string");
                            report.add(attendeecell);
                        }
                        for (Long hdr: header) {
                            // attendee_sessions stores the email as attendee_id, so a grade is
                            // found only if saveGrades received the same value as its attendeeId.
                            long[] grade = grades.get(attendee.getString("attendee_id") + "-" + hdr);
                            // With 4 questions and 3 correct, integer math gives 3*100/4 = 75, so
                            // the text is "75%" and the stat cell is "75". A quiz with no summary
                            // for this attendee gives "None" and "-1".
                            String statdata = (grade == null ? "None"
                                    : String.valueOf((grade[1] * 100) / (grade[0])) + "%");
                            categories.add(statdata);
                            JsonObject statcell = new JsonObject();
                            statcell.addProperty("category", "stat");
                            statcell.addProperty("value", grade == null ? "-1"
                                    : String.valueOf((grade[1] * 100) / (grade[0])));
                            statcell.addProperty("type", "number");
                            report.add(statcell);
                        }
                    }
                    dataSet.add("report", report);
                    // One attendee column plus one per quiz. With no summaries, this is 1.
                    callback.onReport(
                            categories.toArray(new String[0]),
                            dataSet,
                            header.size() + 1
                    );
                });
    }

    /**
     * Adds one attendee_sessions row unless the lookup failed or already found a row, so a repeat
     * save after the first row exists adds nothing. The row repeats the summary fields that
     * populate and fromAttendeeDocument read back.
     */
    private void writeAttendeeSession(
            Session pres,
            Attendee attendee,
            Task<QuerySnapshot> task
    ) {
        if (!task.isSuccessful() || !task.getResult().isEmpty()) {
            return;
        }

        Map<String, Object> session = new HashMap<>();
        session.put("database_id", pres.getDatabaseId());
        session.put("session_id", pres.getDatabaseId());
        session.put("timestamp", pres.now());
        session.put("datetime", new Date(pres.now()).toString());
        session.put("name", attendee.name);
        // attendee_id holds the email, the same value writeSessionAttendance queries on.
        session.put("attendee_id", attendee.email);
        session.put("email", attendee.email);
        session.put("presenter_id", pres.getPresenterUid());
        session.put("pres_title", pres.getPresentation().getName());
        session.put("title", pres.getPresentation().getName());
        session.put("badge", pres.getPresentation().getBadge());
        session.put("color", pres.getPresentation().getColorHex());
        // writeSessionAttendance queries pres_id with the same type.
        session.put("pres_id", pres.getPresentation().getPresentationId());
        database.collection("attendee_sessions").add(session);
    }

    private void writeSessionAttendance(
            Session pres,
            Attendee attendee,
            Void aVoid
    ) {
        // Runs after the attendee document is written. It looks for an existing row with this
        // session id, attendee email and presentation id before writeAttendeeSession decides
        // whether to add one.
        database.collection("attendee_sessions")
                .whereEqualTo("session_id", pres.getDatabaseId())
                .whereEqualTo("attendee_id", attendee.email)
                .whereEqualTo("pres_id", pres.getPresentation().getPresentationId())
                .get()
                .addOnCompleteListener(task -> writeAttendeeSession(pres, attendee, task));
    }

    public void loadGradeReport(
            String sessionName,
            String sessionId,
            @NonNull ReportCallback callback,
            @Nullable FailureListener failureListener
    ) {
        if (!isEnabled()) {
            callback.onReport(new String[0], new JsonObject(), 0);
            return;
        }
        // sessionName is matched against presenter_id, and sessionId against session_id, in both
        // this query and the summary query in buildReport.
        database.collection("attendee_sessions")
                .whereEqualTo("presenter_id", sessionName)
                .whereEqualTo("session_id", sessionId)
                .get()
                .addOnCompleteListener(task -> {
                    buildReport(callback, failureListener, sessionName, sessionId, task);
                });
    }

    public void loadQuizMatches(
            String sessionName,
            String sessionId,
            String attendeeId,
            List<Slide> quizzes,
            @NonNull ResultCallback<QuestionMatch> callback,
            @Nullable FailureListener failureListener
    ) {
        if (!isEnabled()) {
            callback.onResult(Collections.emptyList());
            return;
        }
        // presenterKey(sessionName) and sessionId must match the presenter uid and database id
        // that saveSession used, or the query finds no answers.
        database.collection("presenter_sessions")
                .document(presenterKey(sessionName))
                .collection("presentations")
                .document(sessionId)
                .collection("quizzes")
                .whereEqualTo("attendee_id", attendeeId)
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        List<QuestionMatch> rets = new ArrayList<>();
                        QuerySnapshot result = task.getResult();
                        if (result == null) {
                            callback.onResult(rets);
                            return;
                        }
                        // Each stored answer is compared with every question of every given slide.
                        // An answer whose question id appears on two slides gives two matches, and
                        // one whose question is in none gives no match.
                        for (DocumentSnapshot document : result.getDocuments()) {
                            AttendeeAnswer aa = AttendeeAnswer.fromSnapshot(document);
                            for (Slide qs : quizzes) {
                                for (Question q : qs.getQuestions()) {
                                    if (q.getId() == aa.questionId) {
                                        Slide.AnswerMatch m = qs.matchAnswer(aa.questionId, aa.answerId);
                                        QuestionMatch match = new QuestionMatch();
                                        match.quiz = qs;
                                        match.question = q;
                                        match.match = m;
                                        rets.add(match);
                                    }
                                }
                            }

                        }
                        callback.onResult(rets);
                    } else {
                        Log.d("DB (CloudStore)", "get failed with ", task.getException());
                        if (failureListener != null) {
                            failureListener.onFailure(task.getException());
                        }
                    }
                });
    }

    public void loadPresentations(
            String sessionName,
            long presId,
            @NonNull ResultCallback<SessionSummary> callback,
            @Nullable FailureListener failureListener
    ) {
        if (!isEnabled()) {
            callback.onResult(Collections.emptyList());
            return;
        }
        database.collection("presenter_sessions")
                .document(presenterKey(sessionName))
                .collection("presentations")
                .whereEqualTo("pres_id", presId)
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        QuerySnapshot result = task.getResult();
                        List<DocumentSnapshot> sessions = result.getDocuments();
                        List<SessionSummary> rets = new ArrayList<>();
                        for (DocumentSnapshot doc : sessions) {
                            SessionSummary s = SessionSummary.fromDocument(doc);
                            // The presentations document id equals the session's database id,
                            // because sessionDocument assigned it from this document.
                            s.documentId = doc.getId();
                            rets.add(s);
                        }
                        // Sorting ascending by timestamp and then reversing gives newest first.
                        Collections.sort(rets);
                        Collections.reverse(rets);
                        callback.onResult(rets);
                    } else {
                        Log.d("DB (CloudStore)", "get failed with ", task.getException());
                        if (failureListener != null) {
                            failureListener.onFailure(task.getException());
                        }
                    }
                });
    }

    /**
     * The attendees registered in a session, as saveAttendee stored them.
     */
    public void loadSessionAttendees(
            String sessionName,
            String sessionId,
            @NonNull ResultCallback<Attendee> callback,
            @Nullable FailureListener failureListener
    ) {
        if (!isEnabled()) {
            callback.onResult(Collections.emptyList());
            return;
        }
        database.collection("presenter_sessions")
                .document(presenterKey(sessionName))
                .collection("presentations")
                .document(sessionId)
                .collection("attendees")
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        List<Attendee> ret = new ArrayList<>();
                        // uid_type is stored as text and must parse as a byte, -128 to 127.
                        // Anything else, null included, throws inside this listener, and then no
                        // callback runs.
                        for (DocumentSnapshot doc : task.getResult().getDocuments()) {
                            ret.add(new Attendee(doc.getString("name"), doc.getString("email"),
                                    Byte.parseByte(doc.getString("uid_type"))));
                        }
                        callback.onResult(ret);
                    } else if (failureListener != null) {
                        failureListener.onFailure(task.getException());
                    }
                });
    }

    public void loadAttendeeSessions(
            String email,
            ResultCallback<SessionSummary> callback,
            @Nullable FailureListener failureListener
    ) {
        if (!isEnabled()) {
            callback.onResult(Collections.emptyList());
            return;
        }
        // Finds every session this email attended, across all presenters, in query order and
        // unsorted.
        database.collection("attendee_sessions")
                .whereEqualTo("email", email)
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        QuerySnapshot result = task.getResult();
                        List<SessionSummary> ret = new ArrayList<>();
                        if (result == null) {
                            callback.onResult(ret);
                            return;
                        }
                        for (DocumentSnapshot doc : result.getDocuments()) {
                            Log.d("DB (CloudStore)", doc.toString());
                            ret.add(AttendeeSessionData.fromAttendeeDocument(doc));
                        }
                        callback.onResult(ret);
                    } else {
                        if (failureListener != null) {
                            failureListener.onFailure(task.getException());
                        }
                    }
                });
    }

    /**
     * Each answer is written twice: under the session's quizzes collection and to
     * attendee_grade_reports. One summary row then holds the counts. quizId comes from the last
     * answer iterated, so every answer in the set is expected to share a quiz. An empty set, or a
     * session that was started with backup off and so has no document, writes nothing.
     */
    public void saveGrades(
            String attendeeId,
            Session pres,
            HashSet<AttendeeAnswer> ans,
            int numOfQuestions,
            int numOfCorrects
    ) {
        if (!isEnabled() || pres.getDatabaseId() == null) return;
        if (ans.isEmpty()) return;
        long quizId = 0;
        Presentation pd = pres.getPresentation();
        for (AttendeeAnswer aa: ans) {
            quizId = aa.quizId;
            // Uses the session's stored database id.
            sessionDocument(pres, false).collection("quizzes").add(aa.toMap());
            // The report row is the answer's fields plus the session, presentation and presenter
            // ids, so it can be queried without the session path.
            Map<String, Object> data = new HashMap<>(aa.toMap());
            data.put("session_id", pres.getDatabaseId());
            data.put("pres_id", pd.getPresentationId());
            data.put("presenter_id", pres.getPresenterUid());
            database.collection("attendee_grade_reports").add(data);
        }
        // buildReport reads this summary row: its attendee_id, quiz_id and the two counts make one
        // cell of the grade table.
        Map<String, Object> map = new HashMap<String, Object>();

        map.put("num_of_corrects", numOfCorrects);
        map.put("num_of_questions", numOfQuestions);
        map.put("session_id", pres.getDatabaseId());
        map.put("pres_id", pd.getPresentationId());
        map.put("attendee_id", attendeeId);
        map.put("quiz_id", quizId);
        map.put("presenter_id", pres.getPresenterUid());
        database.collection("attendee_grade_summary").add(map);
    }

    public void saveAttendee(final Session pres, final Attendee attendee) {
        // A session started with backup off has no document to save the attendee under.
        if (!isEnabled() || pres.getDatabaseId() == null) {
            return;
        }
        Log.e("DB (CloudStore)", "Saving attendee " + attendee.toString());
        // The attendee document id is the email, so saving the same attendee again overwrites it.
        // Attendance is written only after this set succeeds.
        sessionDocument(pres, false)
                .collection("attendees")
                .document(attendee.email)
                .set(attendee.toMap())
                .addOnSuccessListener(
                        aVoid -> writeSessionAttendance(pres, attendee, aVoid)
                );
    }

    public void saveSession(Session pres, @Nullable OnCompleteListener<Void> listener) {
        // With backup off, the listener still fires, with a null task, and no database id is
        // assigned, so later saveAttendee and saveGrades calls skip this session.
        if (!isEnabled()) {
            if (listener != null) {
                listener.onComplete(null);
            }
            return;
        }
        // sessionDocument runs before toMap is evaluated, so the map's database_id is the id just
        // generated. The session already holds that id before the write completes.
        sessionDocument(pres, true)
            .set(SessionSummary.toMap(pres))
            .addOnCompleteListener(task -> {
                Log.d("DB (CloudStore)", "On complete saving session object");
                if (listener != null) {
                    listener.onComplete(task);
                }
            })
            .addOnSuccessListener(aVoid -> {
                Log.d("DB (CloudStore)", "Success saving session object");
            })
            .addOnFailureListener(e -> {
                e.printStackTrace();
                Log.e("DB (CloudStore)", "Error saving session object: " + e.getMessage());

            });
    }

    public void saveUser(UserData user) {
        if (!isEnabled()) return;
        // Stored under users/<uid> with set, which replaces any earlier document for that uid.
        database.collection("users")
                .document(user.uid)
                .set(user.toMap());
    }

}
