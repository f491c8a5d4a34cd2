/*
 * Uploads locally changed tracking data for downloaded publications to mobapi and applies the
 * server's reply to each local store. syncModule and syncAll return early unless an auth token is
 * stored; otherwise they read that token and start a task on BackgroundExecutor. syncAllAndWait
 * runs the all-publications task with a caller-given token and blocks for its result. Every path
 * ends in syncModuleData. It collects pending progress, self-evaluations, quiz scores, stored
 * texts and notes, serialises each list with a *ToJson helper and posts them with the
 * publication's sync numbers. It then passes both the sent lists and the server's arrays to each
 * store's merge or apply method.
 */
package uk.co.dalnotra.reader.mobapi;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.core.PublicationManifest;
import uk.co.dalnotra.reader.database.NoteStore;
import uk.co.dalnotra.reader.database.NoteSyncTransaction;
import uk.co.dalnotra.reader.database.PerformanceStore;
import uk.co.dalnotra.reader.database.ProgressStore;
import uk.co.dalnotra.reader.database.PublicationStore;
import uk.co.dalnotra.reader.database.SelfEvaluationDao;
import uk.co.dalnotra.reader.database.StoredTextDao;
import uk.co.dalnotra.reader.screen.BookStorage;
import uk.co.dalnotra.reader.screen.DeviceInfo;
import uk.co.dalnotra.reader.screen.ReaderPrefs;

/**
 * Gathers any locally modified tracking data for sync in all the different services (progress,
 * self-eval, quiz results, stored texts, notes)
 */
public final class TrackingSync {
    /**
     * ASync task for background syncing of a given module
     */
    private final static class SyncModuleTask extends AsyncTask<Object, Object, Boolean> {

        /**
         * The token is captured when the task is created, so the background run uses whatever
         * token was stored when the sync was scheduled.
         */
        private PublicationManifest module;
        private boolean force;
        private String token;

        private SyncModuleTask(PublicationManifest module, boolean force, String token) {
            this.module = module;
            this.force = force;
            this.token = token;
        }

        @Override
        protected final Boolean doInBackground(Object ... args) {
            return syncModuleData(module, force, token);
        }
    }

    /**
     * Async task that syncs everything
     */
    private final static class SyncAllTask extends AsyncTask<Object, Object, Boolean> {

        private boolean force;
        private String token;

        private SyncAllTask(boolean force, String token) {
            this.force = force;
            this.token = token;
        }

        @Override
        protected final Boolean doInBackground(Object ... args) {
            // The call comes before && so that every eligible publication is still synced after an
            // earlier failure; the task result is true only if all of them succeed.
            boolean result = true;
            Map<String, PublicationStore.Publication> publications = PublicationStore.getPublicationMap();
            BearApplication context = BearApplication.getInstance();
            for (PublicationStore.Publication publication: publications.values()) {
                if (publication.downloadStatus != 3 && publication.downloadStatus != 5) {
                    continue;
                }
                BookStorage bookStorage = new BookStorage(context, publication.code);
                PublicationManifest module = PublicationManifest.load(bookStorage);
                if (module.publicationCode.equals("error")) {
                    continue; // skip modules that failed to load
                }
                result = syncModuleData(module, force, token) && result;
            }
            return result;
        }
    }

    /**
     * Sync the tracking data for the given module.
     *
     * If force is true, sync even if we don't think we have anything new to upload
     */
    public static void syncModule(PublicationManifest module, boolean force) {
        if (module.publicationCode.equals("error")) {
            return; // skip modules that failed to load
        }
        BearApplication context = BearApplication.getInstance();
        if (!DeviceInfo.hasAuthToken(context)) {
            return; // only logged in users can sync
        }
        // executeOnExecutor runs the task on BackgroundExecutor's executor rather than AsyncTask's
        // default serial one.
        new SyncModuleTask(module, force, ReaderPrefs.getAuthToken(context)).executeOnExecutor(BackgroundExecutor.getExecutor());
    }

    /**
     * Sync data for all eligible publications.
     * If force is true, sync even if we don't think we have anything new to upload
     */
    public static void syncAll(boolean force) {
        BearApplication context = BearApplication.getInstance();
        if (!DeviceInfo.hasAuthToken(context)) {
            return; // only logged in users can sync
        }
        new SyncAllTask(force, ReaderPrefs.getAuthToken(context)).executeOnExecutor(BackgroundExecutor.getExecutor());
    }

    /**
     * Always forces a request and uses the given token without checking for a stored one. The
     * calling thread blocks in get() until every publication is processed; an interrupt or an
     * exception inside the task yields false.
     */
    public static boolean syncAllAndWait(String token) {
        boolean result = false;
        AsyncTask<Object, Object, Boolean> task = new SyncAllTask(true, token).executeOnExecutor(BackgroundExecutor.getExecutor());
        try {
            result = task.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            result = false;
        } catch (ExecutionException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Synchronously submit locally modified tracking data for a given module and apply the
     * server's response, with the possibility of forcing a request in the case where there
     * are no changes to submit.
     *
     * Returns true if the sync is successful
     */
    static boolean syncModuleData(PublicationManifest module, boolean force, String token) {
        // first get the publication record (or complain if we don't have one)
        PublicationStore.Publication pub = PublicationStore.getPublicationByCode(module.publicationCode);
        // A missing record counts as a failed sync, so SyncAllTask reports false overall.
        if (pub == null) {
            Log.d("TrackingSync", "Attempt to sync tracking data for module without publication record: " + module.publicationCode);
            return false;
        }

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("token", token));
        params.add(new Pair<>("publication_code", module.publicationCode));
        // The time is sent in whole seconds: 1700000000123 ms becomes "1700000000".
        params.add(new Pair<>("current_time", String.valueOf(System.currentTimeMillis() / 1000)));
        // These numbers come from the stored publication record and tell the server what this
        // device last received; the reply's new numbers are passed on to the matching store below.
        params.add(new Pair<>("progress_sync_num", String.valueOf(pub.progressSyncNum)));
        params.add(new Pair<>("performance_sync_num", String.valueOf(pub.performanceSyncNum)));
        params.add(new Pair<>("self_evaluation_sync_num", String.valueOf(pub.selfEvaluationSyncNum)));

        boolean hasNewData = false;
        List<ProgressStore.ProgressRecord> syncedProgress = null;
        List<SelfEvaluationDao.SelfEvaluation> syncedEvaluations = null;
        List<PerformanceStore.PerformanceRecord> syncedQuizScores = null;

        // The same hasConvertedStoredText flag gates sending text_sync_num, collecting stored
        // texts and applying the server's texts, so the three stay consistent.
        if (pub.hasConvertedStoredText) {
            params.add(new Pair<>("text_sync_num", String.valueOf(pub.textSyncNum)));
        }
        params.add(new Pair<>("note_sync_num", String.valueOf(pub.noteSyncNum)));

        // progress
        syncedProgress = ProgressStore.getPendingUploads(module);
        // Each category follows the same pattern. A non-empty list is encoded and marks
        // hasNewData. If encoding fails, the list is set to null, so that category adds nothing to
        // the request and its apply step later receives null instead of the records.
        if (syncedProgress.size() > 0) {
            try {
                params.add(new Pair<>("progress", progressToJson(syncedProgress)));
                hasNewData = true;
            } catch (JSONException e) {
                Log.d("TrackingSync", "Error JSON-encoding progress data: " + e.getMessage());
                syncedProgress = null;
            }
        }

        // self evaluation
        syncedEvaluations = SelfEvaluationDao.findPendingUpload(module);
        if (syncedEvaluations.size() > 0) {
            try {
                params.add(new Pair<>("self_evaluation", selfEvaluationsToJson(syncedEvaluations)));
                hasNewData = true;
            } catch (JSONException e) {
                Log.d("TrackingSync", "Error JSON-encoding self-evaluation data: " + e.getMessage());
                syncedEvaluations = null;
            }
        }

        // performance
        syncedQuizScores = PerformanceStore.getUnsynced(module);
        if (syncedQuizScores.size() > 0) {
            try {
                params.add(new Pair<>("performance", performanceToJson(syncedQuizScores)));
                hasNewData = true;
            } catch (JSONException e) {
                Log.d("TrackingSync", "Error JSON-encoding performance data: " + e.getMessage());
                syncedQuizScores = null;
            }
        }

        List<StoredTextDao.StoredText> syncedTexts = null;

        if (pub.hasConvertedStoredText) {
            // free text
            syncedTexts = StoredTextDao.findNeedingSync(module.publicationCode);
            if (syncedTexts.size() > 0) {
                try {
                    params.add(new Pair<>("synced_texts", storedTextsToJson(syncedTexts)));
                    hasNewData = true;
                } catch (JSONException e) {
                    Log.d("TrackingSync", "Error JSON-encoding stored text data: " + e.getMessage());
                    syncedTexts = null;
                }
            }
        }

        // notes
        List<NoteStore.Note> syncedNotes = NoteStore.getUnsyncedNotes(module);
        if (syncedNotes.size() > 0) {
            try {
                params.add(new Pair<>("notes", notesToJson(syncedNotes)));
                hasNewData = true;
            } catch (JSONException e) {
                Log.d("TrackingSync", "Error JSON-encoding notes: " + e.getMessage());
                syncedNotes = null;
            }
        }

        // Returns success without contacting the server. This also happens when pending records
        // existed but all of them failed to encode, because hasNewData then stays false.
        if (!hasNewData && !force) {
            return true; // nothing to do
        }

        MobApiClient.MobApiResponse response;
        try {
            // Only IOException is handled here; a failed request makes the whole sync false and
            // leaves every local record unchanged.
            response = MobApiClient.request("submit-tracking-data-2", params);
        } catch (IOException e) {
            Log.d("TrackingSync", "Error submitting tracking data: " + e.getMessage());
            return false;
        }

        boolean successful;
        // Success requires the content type to equal exactly "application/json"; every other reply
        // is a failure, and the ERROR branch differs only in not logging the body.
        if (!"application/json".equals(response.contentType)) {
            if (response.firstLine.startsWith("ERROR")) {
                successful = false;
            } else {
                Log.d("TrackingSync", "mobapi returned invalid response:\n" + response.body);
                successful = false;
            }
        } else {
            // successful starts true and flips on any JSONException in this block. Stores already
            // updated before the exception keep their changes.
            successful = true;
            try {
                JSONObject json = new JSONObject(response.body);

                // optInt yields -1 when the server omits a sync number, and optJSONArray yields
                // null for a missing array; both are passed on as is.
                ProgressStore.mergeServerProgress(
                        module,
                        syncedProgress,
                        json.optInt("progress_sync_num", -1),
                        json.optJSONArray("progress")
                );

                SelfEvaluationDao.applySync(
                        module,
                        syncedEvaluations,
                        json.optInt("self_evaluation_sync_num", -1),
                        json.optJSONArray("self_evaluation")
                );

                PerformanceStore.applySync(
                        module,
                        syncedQuizScores,
                        json.optInt("performance_sync_num", -1),
                        json.optJSONArray("performance")
                );

                if (pub.hasConvertedStoredText) {
                    StoredTextDao.applySync(
                            module.publicationCode,
                            syncedTexts,
                            json.optInt("text_sync_num", -1),
                            json.optJSONArray("synced_texts")
                    );
                }

                // Notes are applied by running a NoteSyncTransaction through the note database,
                // using the server's note_ids and notes arrays along with the notes that were
                // sent.
                NoteStore.database().runTransaction(new NoteSyncTransaction(
                        syncedNotes,
                        json.optJSONArray("note_ids"),
                        json.optJSONArray("notes"),
                        module,
                        json.optInt("note_sync_num", -1)
                ));
            } catch (JSONException e) {
                Log.d("TrackingSync", "mobapi returned invalid JSON:\n" + response.body);
                e.printStackTrace();
                successful = false;
            }
        }

        return successful;
    }

    /**
     * Each record becomes one object; for example, a completed record with task id 12 gives
     * {"task_id":12,"is_completed":true}, and the array is sent as a string parameter.
     */
    private static String progressToJson(List<ProgressStore.ProgressRecord> syncedProgress) throws JSONException {
        JSONArray result = new JSONArray();
        for(ProgressStore.ProgressRecord record: syncedProgress) {
            JSONObject obj = new JSONObject();
            obj.put("task_id", record.task.taskId);
            obj.put("is_completed", record.completed);
            result.put(obj);
        }
        return result.toString();
    }

    private static String selfEvaluationsToJson(List<SelfEvaluationDao.SelfEvaluation> syncedEvaluations) throws JSONException {
        JSONArray result = new JSONArray();
        for (SelfEvaluationDao.SelfEvaluation statement: syncedEvaluations) {
            JSONObject obj = new JSONObject();
            // The chapter_id key carries the chapter's title, not a separate id field.
            obj.put("chapter_id", statement.chapter.title);
            obj.put("statement_number", statement.statementNumber);
            obj.put("rating", statement.rating);
            obj.put("timestamp", statement.updated);
            result.put(obj);
        }
        return result.toString();
    }

    private static String performanceToJson(List<PerformanceStore.PerformanceRecord> syncedQuizScores) throws JSONException {
        JSONArray result = new JSONArray();
        for(PerformanceStore.PerformanceRecord record: syncedQuizScores) {
            JSONObject obj = new JSONObject();
            obj.put("quiz_id", record.quizId);
            obj.put("score", record.score);
            obj.put("max_score", record.maxScore);
            obj.put("timestamp", record.updated);
            // Sends the record's count of attempts not yet uploaded, alongside its current score
            // and max score.
            obj.put("attempts", record.unsyncedAttempts);
            result.put(obj);
        }
        return result.toString();
    }

    private static String storedTextsToJson(List<StoredTextDao.StoredText> syncedTexts) throws JSONException {
        JSONArray result = new JSONArray();
        for(StoredTextDao.StoredText record: syncedTexts) {
            JSONObject obj = new JSONObject();
            obj.put("key", record.key);
            // JSONObject.put with a null value removes the key, so JSONObject.NULL is used to keep
            // value and timestamp present as explicit JSON nulls.
            obj.put("value", record.value == null ? JSONObject.NULL : record.value);
            obj.put("timestamp", record.updated == null ? JSONObject.NULL : record.updated);
            result.put(obj);
        }
        return result.toString();
    }

    private static String notesToJson(List<NoteStore.Note> syncedNotes) throws JSONException {
        JSONArray result = new JSONArray();
        for (NoteStore.Note note: syncedNotes) {
            JSONObject obj = new JSONObject();
            obj.put("client_id", note.noteId);
            // As with stored texts, a null serverId or text is written as JSON null so the key is
            // still sent.
            obj.put("server_id", note.serverId == null ? JSONObject.NULL : note.serverId);
            obj.put("page_id", note.page.pageId);
            obj.put("content", note.text == null ? JSONObject.NULL : note.text);
            obj.put("timestamp", note.updated);
            result.put(obj);
        }
        return result.toString();
    }
}
