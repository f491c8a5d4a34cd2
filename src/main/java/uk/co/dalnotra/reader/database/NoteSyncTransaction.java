package uk.co.dalnotra.reader.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.SparseArray;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dalnotra.reader.core.Chapter;
import uk.co.dalnotra.reader.core.PublicationManifest;
import uk.co.dalnotra.reader.database.NoteStore.NoteColumn;
import uk.co.dalnotra.reader.database.PublicationStore.PublicationColumn;

/**
 * Returning false reports failure, and Database.runTransaction then skips the change notification.
 */
public final class NoteSyncTransaction implements DatabaseProvider.DatabaseTransaction {

    final int noteSyncNum;

    final JSONArray newNotes;

    final PublicationManifest publication;

    final List notes;
    final JSONArray serverIdMappings;

    public NoteSyncTransaction(List notes, JSONArray serverIdMappings, JSONArray newNotes, PublicationManifest pub, int noteSyncNum) {
        this.notes = notes;
        this.serverIdMappings = serverIdMappings;
        this.newNotes = newNotes;
        this.publication = pub;
        this.noteSyncNum = noteSyncNum;
    }

    @Override
    public final boolean execute(SQLiteDatabase database) {
        boolean success = true;

        // If any of the notes fail to convert, the transaction fails
        String updateWhere = String.format("%s = ?", NoteColumn.ID.toString());
        // Keyed by local note id, holding only the notes uploaded in this sync.
        SparseArray<Boolean> unsyncedSet = new SparseArray<Boolean>();

        // Mark all uploaded notes as synced (synced == 0)
        if (this.notes != null) {
            NoteStore.Note unsyncedNote;
            for (Object obj: this.notes) {
                unsyncedNote = (NoteStore.Note) obj;
                String[] updateArgs = new String[] {String.valueOf(unsyncedNote.noteId)};
                ContentValues values = new ContentValues();
                values.put(NoteColumn.NEEDS_SYNC.toString(), 0);
                // Every uploaded note is marked synced before any server mappings are applied.
                database.update("notes", values, updateWhere, updateArgs);
                unsyncedSet.append(unsyncedNote.noteId, true);
            }
        }

        // Store any server changes locally
        try {
            if (this.serverIdMappings != null) {
                for (int i = 0; i < this.serverIdMappings.length(); i++) {
                    JSONObject remapping = this.serverIdMappings.getJSONObject(i);
                    int clientId = remapping.getInt("client_id");
                    int serverId = remapping.getInt("server_id");

                    // Only notes uploaded in this sync get their server ID stored
                    if (unsyncedSet.get(clientId) != null) {
                        String[] updateArgs = new String[] {String.valueOf(clientId)};
                        ContentValues values = new ContentValues();
                        values.put(NoteColumn.SERVER_ID.toString(), serverId);
                        database.update("notes", values, updateWhere, updateArgs);
                    }
                }
            }

            // Insert/replace notes pushed from the server
            String conflictWhere = String.format("%s = ? AND %s = ? AND %s = 0",
                NoteColumn.PUBLICATION_CODE.toString(), NoteColumn.SERVER_ID.toString(),
                NoteColumn.NEEDS_SYNC.toString());
            JSONObject note;
            boolean insertFailed = false;
            if (this.newNotes != null) {
                for (int i = 0; i < this.newNotes.length(); i++) {
                    note = this.newNotes.getJSONObject(i);

                    // Attempt insertion first
                    ContentValues cv = new ContentValues();
                    cv.put(NoteColumn.PUBLICATION_CODE.toString(), this.publication.publicationCode);
                    cv.put(NoteColumn.SERVER_ID.toString(), note.getString("server_id"));
                    if (note.isNull("content")) {
                        cv.putNull(NoteColumn.NOTE.toString());
                    } else {
                        cv.put(NoteColumn.NOTE.toString(), note.getString("content"));
                    }

                    // Set updated date to null
                    cv.putNull(NoteColumn.UPDATED.toString());
                    cv.put(NoteColumn.NEEDS_SYNC.toString(), 0);

                    // Resolve the page to something guaranteed to exist in this publication,
                    // where the end result of this function is an equivalent/approximate page ID
                    // that we can store locally
                    final Chapter.Page page = NoteStore.resolvePage(this.publication, note.getString("page_id"));
                    cv.put(NoteColumn.PAGE_ID.toString(), page.pageId);

                    // Only attempt insertion
                    long id = database.insertWithOnConflict("notes", null,
                        cv, SQLiteDatabase.CONFLICT_IGNORE);
                    // With CONFLICT_IGNORE, a constraint conflict gives -1 instead of throwing,
                    // and the same values are then tried as an update.
                    if (id == -1) {
                        // Insertion failed, so instead of replacing any unsynced data we preemptively
                        // prevent overwrites by running the following update only if there are no
                        // unsynced notes corresponding to this server ID.
                        String[] args = new String[]{
                            this.publication.publicationCode, String.valueOf(note.getInt("server_id"))};
                        int rowsAffected = database.update("notes", cv, conflictWhere, args);
                        // If no synced row matched, this note was not stored. The loop still
                        // carries on with the remaining notes.
                        if (rowsAffected == 0) {
                            // Update didn't touch any rows so assume it failed
                            insertFailed = true;
                        }
                    }
                }
            }
            // If the update/insert failed we don't update the aggregate sync number, since it
            // means not all notes were touched
            if (!insertFailed && this.noteSyncNum != -1) {
                String query = String.format("UPDATE %s SET %s = ? WHERE %s = ?",
                    "publications", PublicationColumn.NOTE_SYNC_NUM.toString(),
                    PublicationColumn.CODE.toString());
                SQLiteStatement stmt =
                    database.compileStatement(query);
                stmt.bindLong(1, this.noteSyncNum);
                stmt.bindString(2, this.publication.publicationCode);
                stmt.execute();
                stmt.close();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Updates already issued in this run are not undone here; the false result is all that
            // is reported.
            success = false;
        }

        return success;
    }
}
