/*
 * Builds a settings dialog whose seek bar picks a grade offset centred on zero, starting from the
 * value stored in ReaderPrefs and saving the choice through GradeOffset when OK is pressed. The
 * gradeOffset field is shared: the seek bar listener updates it and the OK handler saves it.
 */
package uk.co.dalnotra.reader.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.SeekBar;

import uk.co.dalnotra.reader.R;

import uk.co.dalnotra.reader.core.GradeOffset;
import uk.co.dalnotra.reader.screen.ReaderPrefs;

public final class GradeSettingsDialogFragment extends DialogFragment {

    /**
     * Holds an offset from -semiRange to +semiRange, and is changed only by user drags after its
     * initial load.
     */
    int gradeOffset;
    
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final int semiRange = getResources().getInteger(R.integer.pager_grade_semi_range);
        View view = getActivity().getLayoutInflater().inflate(R.layout.app_settings_dialog, null);
        SeekBar gradeChooser = (SeekBar) view.findViewById(R.id.grade_chooser_bar);
        // the bar covers offsets from -semiRange to +semiRange
        gradeChooser.setMax(semiRange*2);
        gradeChooser.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress is shifted to an offset, e.g. with semiRange 3 the bar runs 0..6,
                    // so progress 0 gives -3, 3 gives 0 and 6 gives +3.
                    gradeOffset = (progress - semiRange);
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
            
        });
        gradeOffset = ReaderPrefs.getGradeOffset(getActivity());
        // The listener is already attached, but this call is not from the user, so gradeOffset
        // keeps the stored value instead of being recomputed.
        gradeChooser.setProgress(gradeOffset + semiRange);
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setMessage(R.string.settings).setView(view).setPositiveButton(R.string.dialog_ok, 
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Only the OK button saves, so dismissing the dialog leaves the stored offset
                    // unchanged.
                    GradeOffset.saveGradeOffset(getActivity(), gradeOffset);
                }
        });
        return b.create();
    }
    
    
}
