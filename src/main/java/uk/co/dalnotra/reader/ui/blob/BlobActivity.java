package uk.co.dalnotra.reader.ui.blob;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import uk.co.dalnotra.reader.R;

import java.util.ArrayList;
import java.util.List;

import uk.co.dalnotra.reader.core.BearPublicationActivity;
import uk.co.dalnotra.reader.core.Chapter;
import uk.co.dalnotra.reader.core.PublicationManifest;
import uk.co.dalnotra.reader.database.PerformanceStore;
import uk.co.dalnotra.reader.database.ProgressStore;
import uk.co.dalnotra.reader.database.SelfEvaluationDao;
import uk.co.dalnotra.reader.ui.BearWebView;

/**
 * Child activities will be created using the {@code startBlob} method
 */
public abstract class BlobActivity extends BearPublicationActivity implements View.OnClickListener,
                                                                             BearWebView.LinkFollowedListener {

    /**
     * Activity result with no action specified (probably just the user pressing back) Content-Type:
     * Void
     */
    public static final int RESULT_BACK = 1;
    /**
     * Activity result when user pressed "done" or close button Content-Type: Void
     */
    public static final int RESULT_DONE = 2;
    /**
     * Activity result when user cancelled the exercise (play again) Content-Type: Void
     */
    public static final int RESULT_PLAY_AGAIN = 3;
    /**
     * Activity result when user wants to skip the exercise (for example minigames) Content-Type:
     * Void
     */
    public static final int RESULT_SKIP = 4;
    /**
     * Activity result when user clicked a link. Uses the {@code "blob_page_link_id"} extra with a
     * String value
     */
    public static final int RESULT_LINK = 5;
    /**
     * Request code for every child blob started by startBlob; onActivityResult reacts only to this
     * code.
     */
    private static final int REQUEST_BLOB = 1;
    private static final String BUNDLE_TASK_DONE = "task_marked_as_done";
    private static final String EXTRA_BLOB_PAGE_LINK_ID = "blob_page_link_id";
    private static final String EXTRA_BLOB_ID = "blob_id";
    protected Chapter.Blob blob;
    private boolean linkHandled = false;
    private boolean taskDone = false;
    private List<View> positionViews;
    private int currentPosition = -1;
    @SuppressWarnings("deprecation")
    private ColorDrawable defaultDrawable = null;
    @SuppressWarnings("deprecation")
    private ColorDrawable currentDrawable = null;

    /**
     * Creates and starts a new activity for the specified blob
     *
     * @param parent The parent activity
     * @param blob   The blob we'd like to show
     */
    public static void startBlob(Activity parent, Chapter.Blob blob) {
        // Bundle and start new blob activity as determined by the blob's content
        Bundle extras = new Bundle();
        extras.putString(EXTRA_BLOB_ID, blob.blobName);

        // Order matters. The first non-null field picks the activity, so a blob with both entry
        // and tag opens the karaoke activity. A blob with none of these fields falls back to HTML.
        Class<?> baseActivity;
        if (null != blob.entry) {
            baseActivity = BlobKaraokeActivity.class;
        } else if (null != blob.tag) {
            baseActivity = BlobVideoActivity.class;
        } else if (null != blob.reference) {
            baseActivity = BlobImageActivity.class;
        } else if (null != blob.section) {
            baseActivity = BlobAnswerImageActivity.class;
        } else if (null != blob.range) {
            baseActivity = BlobAnimationActivity.class;
        } else {
            baseActivity = BlobHtmlActivity.class;
        }

        Intent intent = new Intent(parent, baseActivity);
        intent.putExtras(extras);
        // Started for result so this activity can close itself when the child finishes or follows
        // a link.
        parent.startActivityForResult(intent, REQUEST_BLOB);
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void setViewBackground(View view, Drawable drawable) {
        // setBackground exists only from Jelly Bean on; older versions need the deprecated
        // setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Records the score of a tracked test/assessment quiz blob and reloads the performance data
     *
     * @param correct Number of correct answers
     * @param total   Total score (total number of answers)
     */
    protected final void recordScore(int correct, int total) {
        // Only blobs whose toggles mark them as assessment or test are scored. Any other blob, or
        // one with null toggles, returns without saving.
        if (blob.toggles == null || !(blob.toggles.isAssessment || blob.toggles.isTracked)) {
            // The blob is not a tracked test/assessment quiz
            return;
        }

        // register assessment result
        PerformanceStore.saveScore(this, blob.toggles.quizId, correct, total);
        // Runs after saveScore so the reload can include the new score.
        PerformanceStore.reloadFromServer(navigator);
    }

    @Override
    public final void onLinkFollowed(String linkId) {
        // linkHandled blocks a second child blob from being started by further link events. It is
        // cleared again in onActivityResult when the child returns.
        if (!linkHandled) {
            // Check if the link points to blob. If not, close activity so other target can load
            try {
                // Blob ids are tried first. The id is looked up as a content chunk only when no
                // blob matches.
                startBlob(this, navigator.getBlobById(linkId));
                linkHandled = true;
            } catch (PublicationManifest.NotFoundException e) {
                // Check if the link points to content... If so, close, return link
                try {
                    // Called only to check that the chunk exists; the result is unused. If this
                    // lookup also fails, the link is ignored and the activity stays open.
                    navigator.getChunkById(linkId);
                    Intent data = new Intent();
                    data.putExtra(EXTRA_BLOB_PAGE_LINK_ID, linkId);
                    setResult(RESULT_LINK, data);
                    finish();
                } catch (PublicationManifest.NotFoundException ignored) {
                    // didn't match anything, do nothing
                }
            }
        }
    }

    /**
     * Overriding this and returning true will leave the screen orientation unlocked
     *
     * @return Whether the screen orientation should be left unlocked
     */
    public boolean isOrientationLocked() {
        // Returning false makes onCreate lock the screen to the orientation it has at creation.
        return false;
    }

    public void resetLinkHandled() {
        linkHandled = false;
    }

    /**
     * Returns the color resource to use as position marker, default is {@code R.color
     * .blob_position}.
     */
    public int getPositionColor() {
        return R.color.blob_position;
    }

    /**
     * Sets up the position indicator views in the {@code blob_position_row} view group. The group's
     * tag may hold the resource name of the layout to use for the indicator views.
     *
     * @param num The number of indicator views to set up
     */
    public final void updatePositionMarkers(int num) {
        int markerLayout = R.layout.blob_chrome_position_marker_view_horizontal;

        if (null == currentDrawable) {
            currentDrawable = new ColorDrawable(getResources().getColor(R.color.blob_position_current));
        }

        if (null == defaultDrawable) {
            defaultDrawable = new ColorDrawable(getResources().getColor(getPositionColor()));
        }

        // Markers are rebuilt only when the count changes; the same count keeps the existing
        // views.
        if (positionViews == null || num != positionViews.size()) {
            ViewGroup row = (ViewGroup) findViewById(R.id.blob_position_row);
            if (row != null) {
                // The tag identifies the layout to inflate
                Object tag = row.getTag();
                // The tag must be a String naming a layout resource. An unknown name yields 0, and
                // the horizontal default layout is kept.
                if (tag != null && tag instanceof String) {
                    String tagString = (String) tag;
                    int id = getResources().getIdentifier(tagString, "layout", getPackageName());
                    if (id != 0) {
                        markerLayout = id;
                    }
                }

                if (positionViews != null) {
                    for (View view : positionViews) {
                        // Only the marker views are removed; other children of the row stay.
                        row.removeView(view);
                    }
                    positionViews.clear();
                } else {
                    positionViews = new ArrayList<>();
                }

                LayoutInflater inflater = getLayoutInflater();
                for (int i = 0; i < num; ++i) {
                    // Inflated with attachToRoot false so the returned view is the marker itself,
                    // which is then added and tracked.
                    View child = inflater.inflate(markerLayout, row, false);
                    row.addView(child);
                    positionViews.add(child);
                }

                // Reapplies the highlight to the new views; -1 means no position has been set yet.
                if (currentPosition != -1) {
                    setCurrentPosition(currentPosition);
                }
            }
        }
    }

    /**
     * Saves the current blob's self-evaluation result
     */
    public final void recordSelfEvaluation(int statementNumber, int rating) {
        SelfEvaluationDao.saveRating(this, blob.chapter, statementNumber, rating);
        SelfEvaluationDao.refreshPublication(navigator);
    }

    /**
     * Sets the index of the currently visible page in the pager.
     */
    public final void setCurrentPosition(int position) {
        // The old marker goes back to the default colour first. Indexes outside the marker list
        // are ignored rather than thrown.
        if (positionViews != null && currentPosition != -1) {
            try {
                setViewBackground(positionViews.get(currentPosition), defaultDrawable);
            } catch (IndexOutOfBoundsException ignored) {}
        }

        // Stored even when no markers exist, so updatePositionMarkers can apply it later.
        currentPosition = position;

        if (positionViews != null) {
            try {
                setViewBackground(positionViews.get(currentPosition), currentDrawable);
            } catch (IndexOutOfBoundsException ignored) {}
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_BLOB) {
            // Links can start a child blob again once the previous child has returned.
            resetLinkHandled();
            // Close this blob activity if the previous blob was finished
            switch (resultCode) {
                case RESULT_BACK: // basic back button, nothing
                    break;
                case RESULT_PLAY_AGAIN:
                case RESULT_DONE:
                case RESULT_SKIP:
                    // Done, play again and skip from a child all close this activity with
                    // RESULT_SKIP, so a chain of blob activities closes one after another.
                    setResult(RESULT_SKIP);
                    finish();
                    break;
                case RESULT_LINK:
                    // The link id extra is passed up unchanged through each blob activity.
                    setResult(RESULT_LINK, data);
                    finish();
                    break;
            }
        }
    }

    /**
     * When pressing the back button in the blob, we want to set the result, so we can differentiate
     * between just the user quitting the minigame and him completing it.<br> Existing minigames
     * may override this if they need to...
     */
    @Override
    public void onBackPressed() {
        // The result is set before super, which finishes the activity.
        setResult(RESULT_BACK);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.blob_btn_close) {
            setResult(RESULT_DONE);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // If I'm created, there must have been an id...
        Bundle extras = this.getIntent().getExtras();
        // A missing id, or one unknown to navigator, aborts creation. startBlob always supplies
        // this extra.
        String id = extras.getString(EXTRA_BLOB_ID);
        if (id == null) {
            throw new IllegalStateException("BlobActivity created with no blob id");
        }

        // and to begin with, it must be valid
        try {
            blob = navigator.getBlobById(id);
        } catch (PublicationManifest.NotFoundException e) {
            throw new IllegalStateException("BlobActivity created with unknown blob id " + id, e);
        }

        // Locks to the current orientation, including the reversed variants, so the blob does not
        // rotate while open. Rotation is measured from the device's natural orientation.
        if (!isOrientationLocked()) {
            switch (getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    switch (getWindowManager().getDefaultDisplay().getRotation()) {
                        case Surface.ROTATION_90:
                        case Surface.ROTATION_180:
                            setRequestedOrientation(
                                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                            break;
                        default:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            break;
                    }
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    switch (getWindowManager().getDefaultDisplay().getRotation()) {
                        case Surface.ROTATION_0:
                        case Surface.ROTATION_90:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            break;
                        default:
                            setRequestedOrientation(
                                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            break;
                    }
                    break;
            }
        }

        // taskDone is restored so markTaskDone does not record completion again after recreation.
        if (state != null) {
            taskDone = state.getBoolean(BUNDLE_TASK_DONE);
        }

        // The layout comes from the blob, so it can only be set once the blob is resolved.
        setContentView(blob.layoutResId);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean(BUNDLE_TASK_DONE, taskDone);
    }

    /**
     * Marks the task as done once and records its completion
     */
    protected final void markTaskDone() {
        if (!taskDone) {
            taskDone = true;
            // Completion is stored only at progressGranularity 2 and only for blobs with a task.
            // taskDone is set in every case, so later calls never record.
            if (navigator.progressGranularity == 2 && null != blob.task) {
                ProgressStore.recordCompletion(this, blob.chapter, blob.task);
                ProgressStore.syncPublication(navigator);
            }
        }
    }
}
