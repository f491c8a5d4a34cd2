/*
 * Sets up the reader's menu host and a hidden developer menu. The constructor uses the app bar
 * toolbar when one is given; otherwise it uses the sidebar toolbar with its own menu. Either way,
 * a long press on that view opens a PIN dialog. A correct PIN clears devMenuHidden, refreshes the
 * options menu and opens a popup of developer actions that seed fake data, clear data, show
 * diagnostics or request a tracking sync. Normal menu clicks on the sidebar go through
 * handleMenuItem to a ReaderMenuListener, and PinDialog reaches this object through
 * ReaderActivity's menuController field.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import uk.co.dalnotra.reader.R;

import java.io.PrintWriter;

import uk.co.dalnotra.reader.core.BearPublicationAppCompatActivity;
import uk.co.dalnotra.reader.core.Chapter;
import uk.co.dalnotra.reader.database.DatabaseProvider;
import uk.co.dalnotra.reader.database.PerformanceStore;
import uk.co.dalnotra.reader.database.ProgressStore;
import uk.co.dalnotra.reader.database.PublicationStore;
import uk.co.dalnotra.reader.mobapi.TrackingSync;
import uk.co.dalnotra.reader.ui.MessageDialogFragment;
import uk.co.dalnotra.reader.screen.DeviceInfo;
import uk.co.dalnotra.reader.screen.ReaderPrefs;

final class ReaderDevMenu
{
    /**
     * Starts true, so the developer item is removed from menus until the PIN is entered.
     */
    boolean devMenuHidden = true;
    BearPublicationAppCompatActivity reader;
    /**
     * Also supplies the activity and publication that the developer actions work on.
     */
    FakeDataSeeder devTools;
    /**
     * The view the long press is set on and that the developer popup is anchored to.
     */
    View menuView;
    private ReaderMenuListener listener;

    /**
     * sidebarToolbar is dereferenced in both branches, so it must not be null even when
     * appBarToolbar is given.
     */
    ReaderDevMenu(BearPublicationAppCompatActivity reader, Toolbar appBarToolbar, Toolbar sidebarToolbar, FakeDataSeeder fakeDataSeeder, ReaderMenuListener readerMenuListener)
    {
        this.reader = reader;
        this.devTools = fakeDataSeeder;
        this.listener = readerMenuListener;
        // With an app bar toolbar, the sidebar toolbar is hidden and no menu or click listener is
        // set up here.
        if (appBarToolbar != null) {
            sidebarToolbar.setVisibility(View.GONE);
            this.menuView = appBarToolbar;
        } else {
            sidebarToolbar.inflateMenu(R.menu.reader_menu);
            // Runs after inflating so the newly added developer item is removed while the menu is
            // hidden.
            hideDevMenuItem(sidebarToolbar.getMenu());
            sidebarToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public final boolean onMenuItemClick(MenuItem menuItem) {
                    return ReaderDevMenu.this.handleMenuItem(menuItem);
                }
            });
            this.menuView = sidebarToolbar;
        }
        // A long press asks for the PIN that unlocks the developer menu
        this.menuView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View view) {
                new PinDialog().show(ReaderDevMenu.this.reader.getSupportFragmentManager(), "pindialog");
                // Returning true consumes the long press, so no other long-click handling follows.
                return true;
            }
        });
    }

    /**
     * Every click in the popup returns true, even for ids that no case matches.
     */
    final void showDevMenu() {
        PopupMenu actionPopupMenu = new PopupMenu(this.reader, this.menuView);
        actionPopupMenu.inflate(R.menu.reader_devel_menu);
        actionPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                String sizeInfo;
                FakeDataSeeder fakeDataSeeder = ReaderDevMenu.this.devTools;
                int i = item.getItemId();
                ReaderDevMenu devMenu = ReaderDevMenu.this;
                switch (i) {
                    case R.id.reader_devel_menu_add_fake_notes:
                        fakeDataSeeder.addFakeNotes();
                        break;
                    case R.id.reader_devel_menu_add_fake_pagemarks:
                        fakeDataSeeder.addFakePagemarks();
                        break;
                    case R.id.reader_devel_menu_add_fake_performance:
                        PerformanceStore.seedRandomScores(fakeDataSeeder.publication);
                        break;
                    case R.id.reader_devel_menu_add_fake_progress:
                        ProgressStore.seedRandomProgress(fakeDataSeeder.publication);
                        break;
                    case R.id.reader_devel_menu_clean_publication_data:
                        // Clears the publication's stored data; the toast names the publication
                        // code that was cleared.
                        DatabaseProvider.cleanPublicationData(fakeDataSeeder.publication);
                        Toast.makeText(fakeDataSeeder.activity, "Cleaned publication data for " + fakeDataSeeder.publication.publicationCode, Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.reader_devel_menu_debug_add_all_fake_data:
                        // Seeds in a fixed order: notes, pagemarks, progress, then scores.
                        fakeDataSeeder.addFakeNotes();
                        fakeDataSeeder.addFakePagemarks();
                        ProgressStore.seedRandomProgress(fakeDataSeeder.publication);
                        PerformanceStore.seedRandomScores(fakeDataSeeder.publication);
                        break;
                    case R.id.reader_devel_menu_dump_fragment_manager:
                        // Dumps with an empty prefix to standard output, which Android routes to
                        // logcat.
                        fakeDataSeeder.activity.getSupportFragmentManager().dump("", null, new PrintWriter(System.out, true), null);
                        Toast.makeText(fakeDataSeeder.activity, "See logcat for fragment-manager debug info", Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.reader_devel_menu_enable_webview_inspector:
                        // setWebContentsDebuggingEnabled exists from API 19 (KitKat), so older
                        // devices get a message instead; sizeInfo is reused here to hold the toast
                        // text.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            WebView.setWebContentsDebuggingEnabled(true);
                            sizeInfo = "WebView inspector enabled";
                        } else {
                            sizeInfo = "WebView inspector requires Android 4.4 or above";
                        }
                        Toast.makeText(fakeDataSeeder.activity, sizeInfo, Toast.LENGTH_LONG).show();
                        break;
                    case R.id.reader_devel_menu_font_demo:
                        new FakeDataSeeder.FontDemoDialog().show(fakeDataSeeder.activity.getSupportFragmentManager(), "fontdemo");
                        break;
                    case R.id.reader_devel_menu_hide_self:
                        devMenu.devMenuHidden = true;
                        // Removes the item from the toolbar's menu directly; any other kind of
                        // view relies on the options menu being rebuilt.
                        if (devMenu.menuView instanceof Toolbar) {
                            devMenu.hideDevMenuItem(((Toolbar) devMenu.menuView).getMenu());
                        } else {
                            devMenu.reader.invalidateOptionsMenu();
                        }
                        break;
                    case R.id.reader_devel_menu_show_buildinfo:
                        MessageDialogFragment.showFromActivity(fakeDataSeeder.activity, "Build info", DeviceInfo.getBuildInfo(fakeDataSeeder.activity) + "Publication code: " + fakeDataSeeder.publication.publicationCode + "\nModule version: " + PublicationStore.getPublicationByCode(fakeDataSeeder.publication.publicationCode).version + "\n\nModule revision info: \n" + fakeDataSeeder.publication.revisionInfo);
                        break;
                    case R.id.reader_devel_menu_show_current_page:
                        // currentPage is dereferenced for its chapter, chunk and file name.
                        Chapter.Page currentPage = fakeDataSeeder.activity.currentPage;
                        MessageDialogFragment.showFromActivity(fakeDataSeeder.activity, "Current page", "chapter: " + currentPage.chapter.title + "\nchunk: " + currentPage.chunk.title + "\npage: " + currentPage.fileName);
                        break;
                    case R.id.reader_devel_menu_show_display_stats:
                        Resources resources = fakeDataSeeder.activity.getResources();
                        int widthPixels = resources.getDisplayMetrics().widthPixels;
                        int heightPixels = resources.getDisplayMetrics().heightPixels;
                        int screenHeightDp = resources.getConfiguration().screenHeightDp;
                        int screenWidthDp = resources.getConfiguration().screenWidthDp;
                        float fontScale = resources.getConfiguration().fontScale;
                        int densityDpi = resources.getDisplayMetrics().densityDpi;
                        String densityName = "(unknown)";
                        // Only the six listed densities get a name; any other value, such as 420
                        // dpi, stays "(unknown)".
                        switch (densityDpi) {
                            case DisplayMetrics.DENSITY_LOW:
                                densityName = "(low)";
                                break;
                            case DisplayMetrics.DENSITY_MEDIUM:
                                densityName = "(medium)";
                                break;
                            case DisplayMetrics.DENSITY_TV:
                                densityName = "(tv)";
                                break;
                            case DisplayMetrics.DENSITY_HIGH:
                                densityName = "(high)";
                                break;
                            case DisplayMetrics.DENSITY_XHIGH:
                                densityName = "(xhigh)";
                                break;
                            case DisplayMetrics.DENSITY_XXHIGH:
                                densityName = "(xxhigh)";
                                break;
                        }
                        int screenLayout = resources.getConfiguration().screenLayout;
                        String longness;
                        // screenLayout packs several fields into one int; the mask keeps only the
                        // long bits, and an unexpected value is shown as its masked number.
                        switch (screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) {
                            case Configuration.SCREENLAYOUT_LONG_NO:
                                longness = "notlong";
                                break;
                            case Configuration.SCREENLAYOUT_LONG_YES:
                                longness = "long";
                                break;
                            default:
                                longness = "longness unknown (" + (screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) + ")";
                                break;
                        }
                        // The same masking is done for the size bits, with the number shown when
                        // it matches no known size.
                        switch (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
                            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                                sizeInfo = "small";
                                break;
                            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                                sizeInfo = "normal";
                                break;
                            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                                sizeInfo = "large";
                                break;
                            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                                sizeInfo = "xlarge";
                                break;
                            default:
                                sizeInfo = "size unknown(" + (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) + ")";
                                break;
                        }
                        int gradeOffset = ReaderPrefs.getGradeOffset(fakeDataSeeder.activity);
                        MessageDialogFragment.showFromActivity(fakeDataSeeder.activity, "Display stats", "Screen width: " + widthPixels + "\nScreen Height: " + heightPixels + "\nWidth (dp): " + screenWidthDp + "\nHeight (dp): " + screenHeightDp + "\nLayout: " + sizeInfo + " " + longness + "\nFont scale: " + fontScale + "\nDensity DPI: " + densityDpi + " " + densityName + "\nGrade offset: " + gradeOffset);
                        break;
                    case R.id.reader_devel_menu_sync_tracking_data:
                        TrackingSync.syncModule(fakeDataSeeder.publication, true);
                        Toast.makeText(fakeDataSeeder.activity, "Requested tracking-data sync for " + fakeDataSeeder.publication.publicationCode, Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.reader_devel_menu_copy_db:
                        DeviceInfo.exportDatabase(fakeDataSeeder.activity);
                        Toast.makeText(fakeDataSeeder.activity, "Exported database for debugging", Toast.LENGTH_SHORT).show();
                        break;
                }
                return true;
            }
        });
        actionPopupMenu.show();
    }

    /**
     * Does nothing once the developer menu is unlocked, or when the menu has no developer item; it
     * only ever removes the item.
     */
    final void hideDevMenuItem(Menu menu)
    {
        if (this.devMenuHidden) {
            menu.removeItem(R.id.reader_menu_devel);
        }
    }

    /**
     * Dispatches the sidebar toolbar's clicks and returns false for every item, which becomes that
     * click listener's result.
     */
    final boolean handleMenuItem(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.reader_menu_add_note:
                this.listener.onAddNote();
                break;
            case R.id.reader_menu_add_pagemark:
                this.listener.onAddPagemark();
                break;
            case R.id.reader_menu_devel:
                this.showDevMenu();
                break;
        }
        return false;
    }

    /**
     * Asks for a numeric PIN; it is public static so the fragment manager can recreate it.
     */
    public static final class PinDialog extends DialogFragment {
        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity activity = getActivity();
            final EditText editText = new EditText(activity);
            // The number class makes the keyboard offer digits, and the transformation masks them.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("PIN").setView(editText).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    // The activity is read at click time and can be null once the fragment is
                    // detached; the cast expects a ReaderActivity host.
                    ReaderActivity readerActivity = (ReaderActivity) PinDialog.this.getActivity();
                    // Any other entry, including an empty one, just closes the dialog.
                    if (readerActivity != null && editText.getText().toString().equals("6830")) {
                        readerActivity.menuController.devMenuHidden = false;
                        // Rebuilding the options menu lets the now-unhidden developer item appear,
                        // and the popup then opens at once.
                        readerActivity.invalidateOptionsMenu();
                        readerActivity.menuController.showDevMenu();
                    }
                }
            });
            // Cancel button that only dismisses the dialog
            builder.setNegativeButton(R.string.dialog_cancel, null);
            return builder.create();
        }
    }

    /**
     * Receives the add-note and add-pagemark actions from handleMenuItem.
     */
    interface ReaderMenuListener {
        void onAddNote();

        void onAddPagemark();
    }
}
