/*
 * Exposes native reader functions to JavaScript running in a WebView, for either one page or one
 * blob of a publication. Most annotated methods forward straight to the ReaderHost or its
 * RecordingController, while the rest read or write data themselves. Scoped key/value data lives
 * in one shared preferences file, with keys built by keyPrefix from the publication code and the
 * current chapter, chunk, page or blob. Asynchronous requests answer by building a window.polar
 * response script with the caller's callbackId and passing it to host.runScript, so the page
 * matches replies to requests by that id. Database-backed lookups run in AsyncTask background work
 * and deliver their script from onPostExecute.
 */
package uk.co.dalnotra.reader.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dalnotra.reader.audio.AudioPlayer.PlaybackStatusListener;
import uk.co.dalnotra.reader.audio.Dictionary.Definition;
import uk.co.dalnotra.reader.core.Chapter.Blob;
import uk.co.dalnotra.reader.core.Chapter.Page;
import uk.co.dalnotra.reader.database.PerformanceStore;
import uk.co.dalnotra.reader.database.PerformanceStore.PerformanceSummary;
import uk.co.dalnotra.reader.database.ProgressStore;
import uk.co.dalnotra.reader.database.ProgressStore.ProgressRecord;
import uk.co.dalnotra.reader.database.SelfEvaluationDao;
import uk.co.dalnotra.reader.database.SelfEvaluationDao.SelfEvaluation;
import uk.co.dalnotra.reader.database.StoredTextDao;
import uk.co.dalnotra.reader.database.StoredTextDao.StoredText;

public final class WebBridge {
    /**
     * Native side the bridge forwards to; calls made from annotated methods arrive on the thread
     * the WebView uses for JavaScript interface calls, not the main thread, unless the host
     * switches threads itself.
     */
    public interface ReaderHost {
        void cancelAudio2();

        void showCaption2(String caption);

        void hideButton2(String id);

        void setCurrentPosition2(int position);

        void playAudio2(String audioId);

        void prepareLongAudio(String audioId, PlaybackStatusListener listener);

        /**
         * Receives every asynchronous reply as a JavaScript snippet, called from the interface
         * thread, from onPostExecute on the main thread, or from whatever thread a playback
         * listener fires on.
         */
        void runScript(String script);

        String loadState2();

        void setPositionCount2(int count);

        void saveState2(String state);

        void recordAssessment2(int score, int maxScore);

        void recordSelfEvaluationResponse2(int statement, int rating);

        void markTaskAsDone2();

        void pauseLongAudio2(String audioId);

        void playLongAudioFrom(String audioId, double position);

        void showButton2(String id);

        void closeBlob2();

        void restartBlob2();

        void continueLongAudio(String audioId);

        Definition queryLongAudioState(String filename);

        void releaseLongAudio(String audioId);

        /**
         * May return null, and every recording method below checks for that and then does nothing.
         */
        RecordingController getRecorder();
    }
    public interface RecordingController {
        void startRecording2(String id);
        void cancelRecording2();
        void stopRecording2();
        boolean isRecordingAvailable(String id);
        void playRecording2(String callbackId);
    }

    ReaderHost host;
    /**
     * One preferences file shared by all publications; keyPrefix puts the publication code first
     * in every key so entries of different publications do not collide.
     */
    private SharedPreferences prefs;
    /**
     * Only one of page and blob is set, by the matching constructor, and chapter comes from
     * whichever was given; a null page or blob makes its scopes unavailable in keyPrefix.
     */
    private Page page;
    private Blob blob;
    private Chapter chapter;
    String publicationId;
    PublicationManifest publication;

    /**
     * Sets what both public constructors share; the scope object and chapter are filled in
     * afterwards by the calling constructor.
     */
    private WebBridge(ReaderHost reader, Context context, PublicationManifest publication) {
        this.prefs = context.getSharedPreferences("reader", Context.MODE_PRIVATE);
        this.host = reader;
        this.publicationId = publication.publicationCode;
        this.publication = publication;
    }

    /**
     * Bridge for a page: chapter, chunk, page and publication scopes work, while blob scope is
     * rejected because blob stays null.
     */
    public WebBridge(ReaderHost reader, Context context, PublicationManifest publication, Page page) {
        this(reader, context, publication);
        this.chapter = page.chapter;
        this.page = page;
    }

    /**
     * Bridge for a blob: chapter, blob and publication scopes work, while chunk and page scopes
     * are rejected because page stays null.
     */
    public WebBridge(ReaderHost reader, Context context, PublicationManifest publication, Blob blob) {
        this(reader, context, publication);
        this.chapter = blob.chapter;
        this.blob = blob;
    }

    /**
     * Collects every stored entry whose key starts with the scope prefix plus the given key and
     * returns a JSON object of names to values. Example: publication abc, page 7, key note matches
     * keys starting abc:pge:7:note, and abc:pge:7:note1 is returned under note1. An empty key
     * lists the whole scope, and an unavailable scope yields {}.
     */
    private String listData(String type, String key) {
        String data = "{}";
        try {
            JSONObject json = new JSONObject();
            String prefix = keyPrefix(type);
            key = prefix + key;
            int prefixLength = prefix.length();
            // getAll reads the whole file, so the cost grows with all stored data rather than with
            // this scope alone.
            for (String existingKey: prefs.getAll().keySet()) {
                if (existingKey.startsWith(key)) {
                    try {
                        // Only the scope prefix is stripped, so the requested key stays part of
                        // each returned name.
                        String name = existingKey.substring(prefixLength);
                        String value = prefs.getString(existingKey, null);
                        json.put(name, value);
                    } catch (JSONException e) {
                    }
                }
            }
            data = json.toString();
        } catch (InvalidKeyException e) {
        }
        return data;
    }

    /**
     * Builds the reply for nativePrepareLongAudio: just success when invalid, plus length and
     * token when valid; the literal default is returned only if building the object fails.
     */
    static String prepareResponseJson(boolean valid, double duration, String token) {
        String valueJson = "{success:false}";
        try {
            JSONObject value = new JSONObject();
            value.put("success", valid);
            if (valid) {
                value.put("length", duration);
                value.put("token", token);
            }
            valueJson = value.toString();
        } catch (JSONException e) {
        }
        return valueJson;
    }

    // Builds the preferences key prefix for the given data scope.
    private String keyPrefix(String type) throws InvalidKeyException {
        String prefix;
        if (type.equals("chapter")) {
            if (chapter == null) {
                throw new InvalidKeyException();
            }
            // Chapters are told apart by title here, so two chapters with the same title in one
            // publication share this scope's data.
            prefix = String.format("%s:chp:%s:", publicationId, chapter.title);
        } else if (type.equals("chunk")) {
            if (page == null) {
                throw new InvalidKeyException();
            }
            // Keyed by the chunk's publication-wide sort order, so pages of one chunk share these entries.
            prefix = String.format("%s:chn:%s:", publicationId, page.chunk.sortOrder);
        } else if (type.equals("page")) {
            if (page == null) {
                throw new InvalidKeyException();
            }
            prefix = String.format("%s:pge:%s:", publicationId, page.pageId);
        } else if (type.equals("blob")) {
            if (blob == null) {
                throw new InvalidKeyException();
            }
            prefix = String.format("%s:blb:%s:", publicationId, blob.blobName);
        } else if (type.equals("publication")) {
            // The empty segment between the colons keeps the publication scope in the same
            // four-part shape as the other scopes.
            prefix = String.format("%s:pub::", publicationId);
        } else {
            // Any other scope name, including a different letter case of a known one, is rejected.
            throw new InvalidKeyException();
        }
        return prefix;
    }

    @JavascriptInterface
    public final void cancelAudio() {
        host.cancelAudio2();
    }

    @JavascriptInterface
    public final void cancelRecording() {
        RecordingController recorder = host.getRecorder();
        if (recorder != null) {
            recorder.cancelRecording2();
        }
    }

    @JavascriptInterface
    public final void closeBlob() {
        host.closeBlob2();
    }

    /**
     * Removes one key in the scope, and commit writes synchronously before returning; an
     * unavailable scope is silently ignored.
     */
    @JavascriptInterface
    public final void delData(String type, String key) {
        try {
            key = keyPrefix(type).concat(key);
            prefs.edit().remove(key).commit();
        } catch (InvalidKeyException e) {
        }
    }

    /**
     * Returns null both when the key is missing and when the scope is unavailable, so callers such
     * as nativeGetData cannot tell the two apart.
     */
    public final String getData(String type, String key) {
        String result = null;
        try {
            key = keyPrefix(type).concat(key);
            result = prefs.getString(key, null);
        } catch (InvalidKeyException e) {
        }
        return result;
    }

    @JavascriptInterface
    public final String getPlatform() {
        return "android";
    }

    @JavascriptInterface
    public final void highlightButton(String elementId, boolean highlight) {
    }

    @JavascriptInterface
    public final String loadState() {
        return host.loadState2();
    }

    @JavascriptInterface
    public final void markTaskAsDone() {
        host.markTaskAsDone2();
    }

    @JavascriptInterface
    public final void nativeContinueLongAudio(String filename) {
        host.continueLongAudio(filename);
    }

    @JavascriptInterface
    public final void nativeGetData(String type, String name, String callbackId) {
        String value = getData(type, name);
        String code;
        // A missing value becomes JavaScript undefined; otherwise JSONObject.quote makes an
        // escaped, double-quoted string literal, so he said "hi" arrives as "he said \"hi\"".
        if (value == null) {
            code = "window.polar.getDataResponse('" + callbackId + "', " + "undefined)";
        } else {
            code = "window.polar.getDataResponse('" + callbackId + "', " + JSONObject.quote(value) + ")";
        }
        host.runScript(code);
    }

    @JavascriptInterface
    public final void nativeGetQuizScores(String idsJson, final String callbackId) {
        // Database work runs in doInBackground off the main thread, and onPostExecute then runs
        // the reply script on the main thread.
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... strings) {
                return quizScoresJson(strings);
            }

            private String quizScoresJson(String... idsJson) {
                JSONArray ids;
                try {
                    // The argument must be a JSON array text; anything that does not parse answers
                    // the callback with an empty object.
                    ids = new JSONArray(idsJson[0]);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "{}";
                }
                JSONObject scores = new JSONObject();
                for (int i = 0; i < ids.length(); ++i) {
                    try {
                        String id = ids.getString(i);
                        JSONObject data = new JSONObject();
                        PerformanceSummary performance = PerformanceStore.findLatest(publication, id);
                        if (performance != null) {
                            data.put("attempts", performance.count);
                            // Score is reported as a percentage of the maximum from the latest
                            // performance, so 3 out of 4 gives 75.0.
                            data.put("score", performance.score * 100f / performance.maxScore);
                        } else {
                            data.put("attempts", 0);
                        }
                        // Each id maps to its own object, and an id whose entry throws
                        // JSONException is left out of the reply instead of failing the whole
                        // request.
                        scores.put(id, data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return scores.toString();
            }

            @Override
            protected void onPostExecute(String json) {
                String script = "window.polar.getQuizScoresResponse('" + callbackId + "'," + json + ")";
                host.runScript(script);
            }
        }.execute(idsJson);
    }

    @JavascriptInterface
    public final void nativeGetTaskStatuses(String idsJson, final String callbackId) {
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... strings) {
                return taskStatusesJson(strings);
            }

            private String taskStatusesJson(String... idsJson) {
                JSONArray ids;
                try {
                    ids = new JSONArray(idsJson[0]);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "{}";
                }
                JSONObject scores = new JSONObject();
                for (int i = 0; i < ids.length(); ++i) {
                    try {
                        String id = ids.getString(i);
                        JSONObject status = new JSONObject();
                        ProgressRecord progress = ProgressStore.findByTask(publication, id);
                        // A task with no progress record counts as not completed, so every id that
                        // is read gets a boolean.
                        status.put("status", progress != null && progress.completed);
                        scores.put(id, status);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return scores.toString();
            }

            @Override
            protected void onPostExecute(String json) {
                String script = "window.polar.getTaskStatusesResponse('" + callbackId + "'," + json + ")";
                host.runScript(script);
            }
        }.execute(idsJson);
    }

    @JavascriptInterface
    public final void nativeListData(String type, String key, String callbackId) {
        // Runs synchronously on the calling thread, unlike the database-backed lookups, because it
        // reads only preferences.
        String script = "window.polar.listDataResponse('" + callbackId + "', " + listData(type, key) + ")";
        host.runScript(script);
    }

    @JavascriptInterface
    public final void nativeListTexts(final String prefix, final String callbackId) {
        new AsyncTask<Void, Integer, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return textsJson();
            }

            private String textsJson() {
                JSONObject texts = new JSONObject();
                // Entries with null or empty values are skipped, so an emptied text disappears
                // from the listing.
                for (StoredText entry: StoredTextDao.findByKeyPrefix(publicationId, prefix)) {
                    if (entry.value != null && !entry.value.isEmpty()) {
                        try {
                            texts.put(entry.key, entry.value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return texts.toString();
            }

            @Override
            protected void onPostExecute(String json) {
                String script = "window.polar.listTextsResponse('" + callbackId + "'," + json + ")";
                host.runScript(script);
            }
        }.execute();
    }

    @JavascriptInterface
    public final void nativeLoadTexts(final String keysJson, final String callbackId) {
        new AsyncTask<Void, Integer, String>() {
            @Override
            protected String doInBackground(Void... unused) {
                return loadedTextsJson();
            }

            private String loadedTextsJson() {
                ArrayList<String> keys;
                try {
                    JSONArray keysArray = new JSONArray(keysJson);
                    int count = keysArray.length();
                    keys = new ArrayList<>(count + 1);
                    for (int i = 0; i < count; ++i) {
                        keys.add(keysArray.getString(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "{}";
                }
                JSONObject texts = new JSONObject();
                for (String key: keys) {
                    try {
                        // Every requested key is first set to JSON null, so keys with no stored
                        // text, or only empty text, still appear in the reply.
                        texts.put(key, JSONObject.NULL);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Found non-empty values overwrite those nulls; keys [a,b] with only a stored as x
                // give {"a":"x","b":null}.
                for (StoredText entry: StoredTextDao.findByKeys(publicationId, keys)) {
                    if (entry.value != null && !entry.value.isEmpty()) {
                        try {
                            texts.put(entry.key, entry.value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return texts.toString();
            }

            @Override
            protected void onPostExecute(String json) {
                // Replies through the same listTextsResponse callback as nativeListTexts, so
                // JavaScript handles both results the same way.
                String script = "window.polar.listTextsResponse('" + callbackId + "'," + json + ")";
                host.runScript(script);
            }
        }.execute();
    }

    @JavascriptInterface
    public final void nativePlayLongAudioFrom(String filename, double offset) {
        host.playLongAudioFrom(filename, offset);
    }

    @JavascriptInterface
    public final void nativePrepareLongAudio(String filename, final String callbackId) {
        // The listener may fire after this method returns, and it turns the reported status into a
        // prepareLongAudioResponse call for this callbackId.
        PlaybackStatusListener listener = new PlaybackStatusListener() {
            @Override
            public void onStatus(boolean valid, double duration, String token) {
                String valueJson = prepareResponseJson(valid, duration, token);
                String code = "window.polar.prepareLongAudioResponse('" + callbackId + "', " + valueJson + ")";
                host.runScript(code);
            }
        };
        host.prepareLongAudio(filename, listener);
    }

    @JavascriptInterface
    public final String nativeQueryLongAudioState(String token) {
        Definition state = host.queryLongAudioState(token);
        String stateJson = "{state:\"invalid\"}";
        try {
            JSONObject result = new JSONObject();
            result.put("state", state.state);
            // Position is included only when the state is not invalid, and the literal default is
            // returned only if building the object fails.
            if (!state.state.equals("invalid")) {
                result.put("position", state.position);
            }
            stateJson = result.toString();
        } catch (JSONException e) {
        }
        return stateJson;
    }

    @JavascriptInterface
    public final void nativeRecordingIsAvailable(String audioRecordingFile, String callbackId) {
        // Without a recorder no response script is run, so the JavaScript callback for this id is
        // never invoked.
        RecordingController recorder = host.getRecorder();
        if (recorder != null) {
            boolean valid = recorder.isRecordingAvailable(audioRecordingFile);
            String code = "window.polar.recordingIsAvailableResponse('" + callbackId + "', " + (valid ? "true" : "false") + ")";
            host.runScript(code);
        }
    }

    @JavascriptInterface
    public final void nativeReleaseLongAudio(String filename) {
        host.releaseLongAudio(filename);
    }

    @JavascriptInterface
    public final void nativeRetrieveSelfEvaluationResponses(String callbackId) {
        // Read synchronously on the calling thread; statement numbers become keys and ratings
        // become string values, so statement 2 rated 4 gives {"2":"4"}.
        List<SelfEvaluation> evaluations = SelfEvaluationDao.findForChapter(publication, chapter);
        String evaluationJson = "{}";
        try {
            JSONObject result = new JSONObject();
            for (SelfEvaluation evaluation: evaluations) {
                result.put(String.valueOf(evaluation.statementNumber), String.valueOf(evaluation.rating));
            }
            evaluationJson = result.toString();
        } catch (JSONException e) {
        }
        // Unlike the other replies, this callback is named retrieveSelfEvaluationJS rather than
        // ending in Response.
        String code = "window.polar.retrieveSelfEvaluationJS('" + callbackId + "'," + evaluationJson + ")";
        host.runScript(code);
    }

    @JavascriptInterface
    public final void pauseLongAudio(String filename) {
        host.pauseLongAudio2(filename);
    }

    @JavascriptInterface
    public final void playAudio(String audioId) {
        host.playAudio2(audioId);
    }

    @JavascriptInterface
    public final void playRecording(String audioRecordingFile) {
        RecordingController recorder = host.getRecorder();
        if (recorder != null) {
            recorder.playRecording2(audioRecordingFile);
        }
    }

    @JavascriptInterface
    public final void recordAssessment(int score, int maxScore) {
        host.recordAssessment2(score, maxScore);
    }

    @JavascriptInterface
    public final void recordSelfEvaluationResponse(int statement, int rating) {
        host.recordSelfEvaluationResponse2(statement, rating);
    }

    @JavascriptInterface
    public final boolean recordingIsImplemented() {
        return true;
    }

    @JavascriptInterface
    public final void restartBlob() {
        host.restartBlob2();
    }

    /**
     * saveLocalText and saveSyncedText differ only in the final flag passed to saveText, and both
     * key the text by publication code and the given key.
     */
    @JavascriptInterface
    public final void saveLocalText(String key, String value) {
        StoredTextDao.saveText(publicationId, key, value, false);
    }

    @JavascriptInterface
    public final void saveState(String stateJSON) {
        host.saveState2(stateJSON);
    }

    @JavascriptInterface
    public final void saveSyncedText(String key, String value) {
        StoredTextDao.saveText(publicationId, key, value, true);
    }

    @JavascriptInterface
    public final void setCurrentPosition(int position) {
        host.setCurrentPosition2(position);
    }

    /**
     * Stores a string under the scoped key with a synchronous commit; an unavailable scope drops
     * the value silently.
     */
    @JavascriptInterface
    public final void setData(String type, String name, String value) {
        try {
            String key = keyPrefix(type).concat(name);
            prefs.edit().putString(key, value).commit();
        } catch (InvalidKeyException e) {
        }
    }

    @JavascriptInterface
    public final void setPositionCount(int numberOfPositions) {
        host.setPositionCount2(numberOfPositions);
    }

    @JavascriptInterface
    public final void showButton(String id) {
        host.showButton2(id);
    }

    @JavascriptInterface
    public final void showCaption(String text) {
        host.showCaption2(text);
    }

    @JavascriptInterface
    public final void startRecording(String audioRecordFile) {
        // Like the other recording calls, does nothing when the host has no recorder.
        RecordingController recorder = host.getRecorder();
        if (recorder != null) {
            recorder.startRecording2(audioRecordFile);
        }
    }

    @JavascriptInterface
    public final void stopRecording() {
        RecordingController recorder = host.getRecorder();
        if (recorder != null) {
            recorder.stopRecording2();
        }
    }

    /**
     * Fixed capability answer that, like getPlatform and recordingIsImplemented, depends on no
     * state of the bridge.
     */
    @JavascriptInterface
    public final boolean supportsCustomTabUrls() {
        return true;
    }

    @JavascriptInterface
    public final void hideButton(String id) {
        host.hideButton2(id);
    }

    // Thrown when a data scope is unknown or not available in the current context.
    private static final class InvalidKeyException extends Exception {
        /**
         * Private and without a message; every place here that catches it swallows it, so an
         * unusable scope never reaches JavaScript as an error.
         */
        private InvalidKeyException() {
        }

    }
}
