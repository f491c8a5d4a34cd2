/*
 * Writes made-up reader data for development: notes and pagemarks for the current publication,
 * plus a dialog that shows a font demo layout. Notes for two known publication codes are
 * hard-coded, and any other publication falls back to the note store's sample seeding. Pagemarks
 * get a random count per chapter, with random pages and mark types, inserted straight into the
 * pagemarks table. The developer menu also reads the activity and publication fields for its
 * toasts, dialogs and store calls.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.app.Dialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;

import uk.co.dalnotra.reader.R;

import java.util.Collections;
import java.util.Random;

import uk.co.dalnotra.reader.core.Chapter;
import uk.co.dalnotra.reader.core.PublicationManifest;
import uk.co.dalnotra.reader.database.NoteStore;
import uk.co.dalnotra.reader.database.NoteStore.NoteColumn;
import uk.co.dalnotra.reader.database.PagemarkStore;
import uk.co.dalnotra.reader.database.PagemarkStore.Mark;

final class FakeDataSeeder {
    ReaderActivity activity;
    PublicationManifest publication;

    FakeDataSeeder(ReaderActivity readerActivity, PublicationManifest publicationManifest){
        this.activity = readerActivity;
        this.publication = publicationManifest;
    }

    /**
     * Each branch returns after its inserts, so only one of the three seeding paths runs per call.
     */
    final void addFakeNotes() {
        PublicationManifest publicationManifest = this.publication;
        if ("sci_rg".equals(publicationManifest.publicationCode)) {
            // One ContentValues object is reused: the publication code stays, and each put on the
            // page or note key replaces the earlier value, so each insert call sees the latest
            // page and note at that moment.
            ContentValues vals = new ContentValues();
            vals.put(NoteColumn.PUBLICATION_CODE.toString(), publicationManifest.publicationCode);
            vals.put(NoteColumn.PAGE_ID.toString(), "sci_rg/humans_as_organisms/nervous_system.html");
            vals.put(NoteColumn.NOTE.toString(), "Synapses - a synapse carries CHEMICAL signals between neurones");
            NoteStore.insertNote(vals);
            vals.put(NoteColumn.NOTE.toString(), "Reflex action - signal bypasses the brain and goes via the spinal cord so it is faster. The signal THEN goes to the brain.");
            NoteStore.insertNote(vals);

            vals.put(NoteColumn.PAGE_ID.toString(), "sci_rg/humans_as_organisms/eye.html");
            vals.put(NoteColumn.NOTE.toString(), "REMEMBER rods and cones. Cones are colour. Rods are dim.");
            NoteStore.insertNote(vals);
            vals.put(NoteColumn.NOTE.toString(), "Close objects - lense is fat. Far objects - lense is thin.");
            NoteStore.insertNote(vals);
            vals.put(NoteColumn.NOTE.toString(), "Radials make the pupil larger. Circulars make it smaller.");
            NoteStore.insertNote(vals);

            vals.put(NoteColumn.PAGE_ID.toString(), "sci_rg/humans_as_organisms/hormones.html");
            vals.put(NoteColumn.NOTE.toString(), "Diabetes means not having enough insulin so blood sugar is too high");
            NoteStore.insertNote(vals);
            vals.put(NoteColumn.NOTE.toString(), "I need to practice labelling endocrine organs");
            NoteStore.insertNote(vals);

            vals.put(NoteColumn.PAGE_ID.toString(), "sci_rg/humans_as_organisms/menstrual_cycle.html");
            vals.put(NoteColumn.NOTE.toString(), "I don't understand what the corpus luteum is - ask teacher");
            NoteStore.insertNote(vals);
            vals.put(NoteColumn.NOTE.toString(), "Oestrogen thickens the lining - replaced by progesterone which maintains the lining ");
            NoteStore.insertNote(vals);
            return;
        }
        if ("mytext".equals(publicationManifest.publicationCode)) {
            ContentValues vals = new ContentValues();
            vals.put(NoteColumn.PUBLICATION_CODE.toString(), publicationManifest.publicationCode);
            vals.put(NoteColumn.PAGE_ID.toString(), "mytext/man_couldnt_lose/man_couldnt_lose.html");
            vals.put(NoteColumn.NOTE.toString(), "Ask teacher what 'eerie' means. Still don't understand.");
            NoteStore.insertNote(vals);
            return;
        }
        // Codes other than the two above use the note store's own sample notes for this
        // publication.
        NoteStore.seedSampleNotes(publicationManifest);
    }


    final void addFakePagemarks() {
        PublicationManifest publicationManifest = this.publication;
        Random rand = new Random();
        for (Chapter chap : Collections.unmodifiableList(publicationManifest.chapters)) {
            // The bound rand.nextInt(5) is drawn again on every check, so the loop ends at the
            // first draw not above i. That gives at most four rows per chapter (i = 0 to 3), and
            // none when the first draw is 0.
            for (int i = 0; i < rand.nextInt(5); i++) {
                ContentValues cv = new ContentValues();
                cv.put(PagemarkStore.PagemarkColumn.PUBLICATION_CODE.toString(), publicationManifest.publicationCode);
                cv.put(PagemarkStore.PagemarkColumn.PAGE_ID.toString(), chap.randomPageId());
                // The mark is stored as an ordinal from 0 to Mark.values().length - 1; with three
                // marks, that is 0, 1 or 2.
                cv.put(PagemarkStore.PagemarkColumn.MARK.toString(), Integer.valueOf(rand.nextInt(Mark.values().length)));
                PagemarkStore.database().insert("pagemarks", cv);
            }
        }
    }



    /**
     * Shows the font demo layout in a titled alert dialog; it is public static so the fragment
     * manager can recreate it.
     */
    public static final class FontDemoDialog extends DialogFragment {
        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity activity = getActivity();
            // Inflated with a null parent because the dialog supplies its own container for the
            // view.
            View view = getActivity().getLayoutInflater().inflate(R.layout.reader_devel_font_demo, null);
            return new AlertDialog.Builder(activity).setTitle("Fonts").setView(view).create();
        }
    }
}
