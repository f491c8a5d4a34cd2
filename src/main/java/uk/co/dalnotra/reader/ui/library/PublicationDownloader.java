/*
 * Turns a finished system download into an installed publication. queueExtraction starts one
 * ExtractTask per download id; the task finds the matching Publication record, asks
 * DownloadManager for that download's state and, on success, unzips the archive into the
 * publication's storage folder. Each failure either resets the record through resumeDownload or
 * sets its downloadStatus directly, then reports through showError on the UI thread. A completed
 * download moves status 1 to 2 or 6 to 7, and a finished install ends at 3 or 5 depending on
 * whether the unpacked version reaches the server version. The fragment keeps a list of started
 * tasks and cancels all of them in onPause.
 */
package uk.co.dalnotra.reader.ui.library;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import uk.co.dalnotra.reader.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.core.GradeOffset;
import uk.co.dalnotra.reader.core.PublicationManifest;
import uk.co.dalnotra.reader.core.PublicationPrefs;
import uk.co.dalnotra.reader.database.PublicationStore;
import uk.co.dalnotra.reader.database.PublicationStore.Publication;
import uk.co.dalnotra.reader.mobapi.TrackingSync;
import uk.co.dalnotra.reader.screen.BookStorage;
import uk.co.dalnotra.reader.screen.ReaderUtils;
import uk.co.dalnotra.reader.ui.MessageDialogFragment;

public final class PublicationDownloader extends Fragment {

  /**
   * Set in onCreate from BearApplication.getInstance(); the background task uses it for strings
   * and storage, so it stays usable when no activity is attached.
   */
  private Context context = null;

  /**
   * The three IOException subclasses let ExtractTask choose a recovery for each outcome:
   * UnzipException means extraction itself failed and carries the cause, UnpackException means a
   * delete or rename failed with the live folder still in place, and RollbackException means the
   * old folder could not be restored.
   */
  private final class RollbackException extends IOException {
    private RollbackException(String msg) { super(msg); }
  }

  private final class UnpackException extends IOException {
    private UnpackException(String msg) { super(msg); }
  }

  private final class UnzipException extends IOException {
    private UnzipException(String msg, IOException cause) { super(msg, cause); }
  }

  // Extracts into a ".new" folder, then swaps it in place of the existing folder,
  // which is kept as ".old" until the swap has succeeded.
  private void unpackPublication(File zipFile, File pubDocFolderFile)
      throws UnzipException, RollbackException, UnpackException {
    try {
      String pubDocFolder = pubDocFolderFile.getPath();
      // For a folder "/x/AB" the work folder is "/x/AB.new" and the backup "/x/AB.old".
      String extractPath = pubDocFolder + ".new";
      String priorPath = pubDocFolder + ".old";

      File priorDirectory = new File(priorPath);
      // Leftovers from an earlier interrupted run are cleared first so the renames below have free
      // targets; a failed delete aborts before the live folder is touched.
      if (priorDirectory.exists() && !ReaderUtils.deleteRecursively(priorDirectory)) {
        throw new UnpackException("removing existing .old failed");
      }

      File extractDir = new File(extractPath);
      if (extractDir.exists() && !ReaderUtils.deleteRecursively(extractDir)) {
        throw new UnpackException("removing existing .new failed");
      }

      try {
        ReaderUtils.unzip(zipFile, extractDir);
      } catch (IOException ex) {
        // At this point the live folder has not moved, so the caller can treat this as a plain
        // retryable failure.
        throw new UnzipException("extracting zip file failed", ex);
      }

      boolean haveOld = false;
      if (pubDocFolderFile.exists()) {
        haveOld = true;
        // If this rename fails nothing has moved yet, and the half-built .new folder is cleared at
        // the start of the next attempt.
        if (!pubDocFolderFile.renameTo(priorDirectory)) {
          throw new UnpackException("rename to .old failed");
        }
      }
      if (!extractDir.renameTo(new File(pubDocFolder))) {
        // The backup is renamed back to the live name; only if that also fails does the caller get
        // RollbackException, in which case the live folder may be missing.
        if (haveOld && !priorDirectory.renameTo(pubDocFolderFile)) {
          throw new RollbackException("rename of .new failed; rename back of .old failed");
        }
        throw new UnpackException("rename of .new failed");
      }
      // Deleting the backup is best effort: its result is ignored, and a leftover is cleared at
      // the start of the next unpack.
      ReaderUtils.deleteRecursively(priorDirectory);
    }
    catch (IOException ex) {
      throw ex;
    }
  }

  /**
   * Builds and shows the dialog on the UI thread and skips it if no activity is attached, checked
   * both when posting and when running. A null code or a version of -1 omits that line; message
   * "failed", code "AB", version 3 gives "failed\npublication code: AB\nversion: 3".
   */
  private void showError(final String title, final String message, final String code, final int version) {
    Activity ui = getActivity();
    if (ui != null) {
      ui.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          FragmentActivity active = getActivity();
          if (active != null) {
            StringBuilder builder = new StringBuilder(message);
            if (code != null) {
              builder.append("\npublication code: ").append(code);
            }
            if (version != -1) {
              builder.append("\nversion: ").append(version);
            }
            MessageDialogFragment.showFromActivity(active, title, builder.toString());
          }
        }
      });
    }
  }

  /**
   * Runs in the background for the single download id passed to execute, and returns no result and
   * publishes no progress.
   */
  final class ExtractTask extends AsyncTask<Long, Integer, Void> {
    @Override
    protected Void doInBackground(Long... params) {
      // Cancellation is checked only here, before any work starts.
      if (!isCancelled()) {
        DownloadManager downloadMgr = (DownloadManager)BearApplication.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);

        final long downloadId = params[0];
        final Publication publication = PublicationStore.getPublicationByDownloadId(downloadId);
        // The id is checked again on the returned record; a null result or a mismatch ends the
        // task without any change.
        if (publication != null && publication.downloadId == downloadId) {
          // Only statuses 1, 2, 6 and 7 are handled; any other status leaves the record alone.
          switch (publication.downloadStatus) {
            case 1:
            case 2:
            case 6:
            case 7: {
              DownloadManager.Query query = new DownloadManager.Query();
              query.setFilterById(downloadId);
              Cursor cursor = downloadMgr.query(query);
              // The finally block closes the cursor on every path, including the early returns
              // after unpack errors.
              try {
                // A missing or empty cursor, or a state other than failed or successful, such as
                // running or paused, changes nothing.
                if (cursor != null && cursor.moveToFirst()) {
                  int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                  if (status == DownloadManager.STATUS_FAILED) {
                    // The record is reset before the message is built, so the store reflects the
                    // failure even when no activity is attached to show it.
                    resumeDownload(publication);

                    int errorCodeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                    String errorMessage = context.getString(R.string.error_downloading);
                    int errorCode = cursor.getInt(errorCodeIndex);
                    StringBuilder errorDescription = new StringBuilder();

                    // The reason column holds either a DownloadManager ERROR_* constant or an HTTP
                    // status. Listed HTTP codes get a generic line and anything else is reported
                    // as unrecognised; for example, reason 404 gives "Server reported HTTP status
                    // code 404".
                    switch (errorCode) {

                      // Specific error codes
                      case DownloadManager.ERROR_UNKNOWN:
                        errorDescription.append("ERROR_UNKNOWN (1000) : " +
                            "an unhandled exception occurred.");
                        break;
                      case DownloadManager.ERROR_FILE_ERROR:
                        errorDescription.append("ERROR_FILE_ERROR (1001) : " +
                            "an unknown file handling error occurred.");
                        break;
                      case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                        errorDescription.append("ERROR_UNHANDLED_HTTP_CODE (1002) : " +
                            "an out-of-range HTTP code was received.");
                        break;
                      case DownloadManager.ERROR_HTTP_DATA_ERROR:
                        errorDescription.append("ERROR_HTTP_DATA_ERROR (1004) : " +
                            "an error occurred receiving or processing data occurred " +
                            "at the HTTP level.");
                        break;
                      case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                        errorDescription.append("ERROR_TOO_MANY_REDIRECTS (1005) : " +
                            "an error occurred due to too many redirects.");
                        break;
                      case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                        errorDescription.append("ERROR_INSUFFICIENT_SPACE (1006) : " +
                            "an error occurred due to insufficient device space.");
                        break;
                      case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                        errorDescription.append("ERROR_DEVICE_NOT_FOUND (1007) : " +
                            "an error occurred because the device was not found.");
                        break;
                      case DownloadManager.ERROR_CANNOT_RESUME:
                        errorDescription.append("ERROR_CANNOT_RESUME (1008) : " +
                            "a transient error occurred prevent resumption of the download.");
                        break;
                      case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                        errorDescription.append("ERROR_FILE_ALREADY_EXISTS (1009) : " +
                            "the target file already exists.");
                        break;

                      // HTTP status codes
                      case 100:
                      case 101:
                      case 200:
                      case 201:
                      case 202:
                      case 203:
                      case 204:
                      case 205:
                      case 206:
                      case 300:
                      case 301:
                      case 302:
                      case 303:
                      case 304:
                      case 305:
                      case 307:
                      case 400:
                      case 401:
                      case 402:
                      case 403:
                      case 404:
                      case 405:
                      case 406:
                      case 407:
                      case 408:
                      case 409:
                      case 410:
                      case 411:
                      case 412:
                      case 413:
                      case 414:
                      case 415:
                      case 416:
                      case 417:
                      case 500:
                      case 501:
                      case 502:
                      case 503:
                      case 504:
                      case 505:
                        errorDescription.append("Server reported HTTP status code " + errorCode);
                        break;

                      default: // Unknown error code
                        errorDescription.append("Unrecognised error code " + errorCode);
                        break;
                    }

                    showError(errorMessage, errorDescription.toString(), publication.code, publication.serverVersion);
                  }
                  else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    boolean newPublication = true;
                    // Status 1 becomes 2 and 6 becomes 7, saved at once. A record already at 2 or
                    // 7 sets newPublication to false, which later suppresses the unpack error
                    // dialogs.
                    switch (publication.downloadStatus) {
                      case 1:
                        publication.downloadStatus = 2;
                        PublicationStore.updatePublication(publication);
                        break;
                      case 6:
                        publication.downloadStatus = 7;
                        PublicationStore.updatePublication(publication);
                        break;
                      default:
                        newPublication = false;
                        break;
                    }

                    String dataUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    String zipFileUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    String zipFileDesc = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                    String publicationCode;
                    int ver;
                    {
                      // description has the form "<code>_<version>"
                      int sep = zipFileDesc.lastIndexOf("_");
                      // Splitting on the last underscore lets the code contain underscores:
                      // "ab_cd_12" gives code "ab_cd" and version 12. A description without an
                      // underscore, or with a non-numeric version, throws here, and nothing in
                      // this method catches it.
                      publicationCode = zipFileDesc.substring(0, sep);
                      ver = Integer.parseInt(zipFileDesc.substring(sep + 1, zipFileDesc.length()));
                    }
                    File zipFile = new File(zipFileUri);
                    // When the archive file is gone, the record is reset through resumeDownload
                    // and the expected path is reported.
                    if (!zipFile.exists()) {
                      resumeDownload(publication);
                      showError(context.getString(R.string.error_zip_file_missing),
                          zipFile.toString(), publicationCode, ver);
                    }
                    else {
                      // The target folder is derived from the code parsed out of the description,
                      // not from the record's code.
                      File pubDocFolder = new BookStorage(context, publicationCode).getFolder();

                      try {
                        unpackPublication(zipFile, pubDocFolder);
                      } catch (UnzipException ex) {
                        zipFile.delete();
                        resumeDownload(publication);
                        showError(context.getString(R.string.error_unzipping),
                            ex.getMessage(), publicationCode, ver);
                        return null;
                      } catch (UnpackException ex) {
                        if (publication.downloadStatus == 7) {
                          zipFile.delete();
                          if (publication.version < publication.serverVersion) {
                            publication.downloadStatus = 5;
                          } else {
                            publication.downloadStatus = 3;
                          }
                          PublicationStore.updatePublication(publication);
                        }
                        if (newPublication) {
                          showError(context.getString(R.string.error_unpacking),
                              ex.getMessage(), publicationCode, ver);
                        }
                        return null;
                      } catch (RollbackException ex) {
                        // The live folder may be missing, so a record at status 7 is set to 2 with
                        // version 0; the archive is not deleted on this path.
                        if (publication.downloadStatus == 7) {
                          publication.downloadStatus = 2;
                          publication.version = 0;
                          PublicationStore.updatePublication(publication);
                        }
                        if (newPublication) {
                          showError(context.getString(R.string.error_unpacking),
                              ex.getMessage(), publicationCode, ver);
                        }
                        return null;
                      }

                      zipFile.delete();
                      // The manifest is evicted for this code before being loaded again from the
                      // swapped-in folder.
                      PublicationManifest.evict(publication.code);
                      GradeOffset.markChanged();
                      PublicationManifest manifest = PublicationManifest.load(new BookStorage(context, publication.code));
                      // The record is read again instead of reusing publication, then marked 3 if
                      // the unpacked version reaches the server version, else 5; for example, ver
                      // 4 with serverVersion 5 gives 5.
                      Publication updated = PublicationStore.getPublicationByCode(publication.code);
                      if (updated != null) {
                        if (ver >= updated.serverVersion) {
                          updated.downloadStatus = 3;
                        } else {
                          updated.downloadStatus = 5;
                        }
                        updated.version = ver;
                        // A manifest whose publicationCode is "error" skips the position reset and
                        // the tracking sync but still saves the new status and version.
                        if (!"error".equals(manifest.publicationCode)) {
                          // new content: the saved reading position no longer applies
                          new PublicationPrefs(context, updated.code).prefs.edit().remove("current_page").apply();
                          PublicationStore.updatePublication(updated);
                          TrackingSync.syncModule(manifest, true);
                        } else {
                          PublicationStore.updatePublication(updated);
                        }
                      }
                    }
                  }
                }
              } finally {
                if (cursor != null) {
                  cursor.close();
                }
              }
              break;
            }
            default:
              break;
          }
        }
      }
      return null;
    }

    /**
     * Puts a record back after a failed step. Status 1 or 2 returns to 0, or the record is removed
     * from the store when purchaseStatus is 17. Status 6 or 7 returns to 3 or 5 by version
     * comparison, so version 2 against serverVersion 3 gives 5. Other statuses are neither changed
     * nor saved.
     */
    private void resumeDownload(Publication credential) {
      switch (credential.downloadStatus) {
        case 1:
        case 2:
          if (credential.purchaseStatus == 17) {
            PublicationStore.removePublication(credential.code);
            // Returning here skips the update below for a record that has just been removed.
            return;
          }
          else {
            credential.downloadStatus = 0;
          }
          break;
        case 6:
        case 7:
          if (credential.version < credential.serverVersion) {
            credential.downloadStatus = 5;
          } else {
            credential.downloadStatus = 3;
          }
          break;
        default:
          return;
      }
      PublicationStore.updatePublication(credential);
    }
  }

  /**
   * Holds every task started through queueExtraction so onPause can cancel them; it is
   * synchronized because tasks are added and iterated from lifecycle and caller code.
   */
  private List<ExtractTask> pendingTasks =
      Collections.synchronizedList(new ArrayList<ExtractTask>());

  /**
   * execute must be called on the main thread, and with the default executor queued tasks run one
   * after another.
   */
  public void queueExtraction(long downloadId) {
    ExtractTask task = new ExtractTask();
    pendingTasks.add(task);
    task.execute(downloadId);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = BearApplication.getInstance();

    // Retaining the instance keeps pendingTasks and context across configuration changes instead
    // of recreating the fragment.
    setRetainInstance(true);
  }

  @Override
  public void onPause() {
    super.onPause();
    for (ExtractTask task : pendingTasks) {
      // cancel(true) may interrupt the thread, but doInBackground checks isCancelled only at its
      // start, so an unpack already under way carries on.
      task.cancel(true);
    }
  }

}
