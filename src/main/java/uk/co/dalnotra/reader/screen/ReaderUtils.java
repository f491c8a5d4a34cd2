/*
 * Static helpers for contexts, streams, files and build details. unwrapContext walks
 * ContextWrapper chains to find a host interface. unzip extracts an archive while keeping every
 * entry inside the target directory. The delete helpers recurse depth-first, so directories are
 * emptied before removal. Version details come from the package manager through the application
 * instance.
 */
package uk.co.dalnotra.reader.screen;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.TypedValue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import uk.co.dalnotra.reader.core.BearApplication;

public final class ReaderUtils {

    /**
     * Resolves the theme's actionBarSize attribute to its dimension resource and converts that to
     * pixels.
     */
    public static int getActionBarHeight(final Context ctx) {
        final TypedValue tv = new TypedValue();
        ctx.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        return ctx.getResources().getDimensionPixelSize(tv.resourceId);
    }

    /**
     * Tries the context itself, then each base context in turn, and returns the first one that is
     * a targetCls instance; it throws once it reaches a non-wrapper context without a match.
     */
    public static <T> T unwrapContext(Context context, Class<T> targetCls) {
        while (true) {
            try {
                return targetCls.cast(context);
            } catch (ClassCastException e) {
            }
            if (context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            } else {
                throw new RuntimeException("unwrapContext called without a suitable context: " +
                        "(context was " + context + " )");
            }
        }
    }

    /**
     * readLine drops line terminators, so lines are joined with no separator: input lines a and b
     * return ab.
     */
    public static String readStream(InputStream stream) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
        String line = null;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * Throws ZipException for an entry that resolves outside targetdir or for an archive with no
     * entries; files written before such a failure stay on disk.
     */
    public static void unzip(File zipname, File targetdir) throws IOException {
        final int BUFFER_SIZE = 4096;

        FileInputStream fis = null;
        ZipInputStream zis = null;
        ZipEntry ze = null;
        try {
            boolean is_zip_empty = true;
            fis = new FileInputStream(zipname);
            zis = new ZipInputStream(new BufferedInputStream(fis));
            final String rootPath = targetdir.getCanonicalPath();
            while ((ze = zis.getNextEntry()) != null) {
                is_zip_empty = false;
                String filename = ze.getName();
                File target = new File(targetdir, filename);
                // reject entries that would land outside targetdir
                final String targetPath = target.getCanonicalPath();
                // Example with rootPath /data/x: ../y resolves to /data/y and is rejected. An
                // entry resolving to /data/xy is rejected too, because the separator must follow
                // the root.
                if (!targetPath.equals(rootPath) && !targetPath.startsWith(rootPath + File.separator)) {
                    throw new ZipException("zip entry outside target directory: " + filename);
                }
                if (ze.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // create intermediate directories - sometimes zip don't add them
                if (!target.getParentFile().exists()) {
                    target.getParentFile().mkdirs();
                }

                // Each file entry is read from zis until -1, which marks the end of the current
                // entry, not the end of the archive.
                byte[] data = new byte[BUFFER_SIZE];
                FileOutputStream fos = new FileOutputStream(target);
                BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER_SIZE);
                try {
                    int count;
                    while ((count = zis.read(data, 0, BUFFER_SIZE)) != -1) {
                        dest.write(data, 0, count);
                    }
                    dest.flush();
                } finally {
                    dest.close();
                }
            }

            if (is_zip_empty) {
                throw new ZipException("zip file has no members (probably means ill-formed)");
            }
        } finally {
            if (zis != null) {
                zis.close();
            }
            if (fis != null) {
                fis.close();
            }
        }
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Depth-first: stops at the first child that cannot be deleted and returns false without
     * deleting dir; a plain file is deleted directly.
     */
    public static boolean deleteRecursively(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteRecursively(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }

        return dir.delete();
    }

    public static String getDeviceInfo() {
        return "android: " + Build.VERSION.RELEASE + "; "
                + "model: " + Build.MODEL + "; "
                + "brand: " + Build.BRAND + "; "
                + "product: " + Build.PRODUCT + "; "
                + "cpu_abi: " + Build.CPU_ABI;
    }

    /**
     * Unlike deleteRecursively, this empties dir but keeps it; subdirectories are cleared before
     * their own delete, and the first failure returns false.
     */
    public static boolean clearDirectory(File dir) {
        for (String child : dir.list()) {
            File f = new File(dir, child);
            if (f.isDirectory()) if (! clearDirectory(f)) return false;
            if (!f.delete()) return false;
        }
        return true;
    }

    /**
     * Returns two newline-terminated lines, which getBuildInfo appends as they are, or an empty
     * string when the package is not found.
     */
    public static String getAppVersionInfo() {
        Context ctx = BearApplication.getInstance();
        try {
            PackageInfo pi = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            return "versionName: " + pi.versionName + "\n" +
                    "versionCode: " + pi.versionCode + "\n";
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "";
    }
}
