/*
 * Static helpers for Android activities and views: they lock and unlock screen orientation, format
 * times and sizes, copy files, measure and estimate storage, inspect networks, compare strings and
 * floats, open store and help links, and run the runtime-permission flow. Most methods read only
 * their arguments and platform services. The exceptions are logMemory, which keeps the previous
 * memory snapshot in public static fields and reports the change since the last call, and
 * getBackgroundImage, which caches decoded bitmaps in an array the caller owns and passes back on
 * each call. Orientation work is paired: lockRotation pins the current orientation and
 * unlockRotation releases it. checkAndroidPermissions drives a caller-supplied PermissionsChecker,
 * which supplies the permissions, rationale text and request code and receives the granted
 * callback.
 */
package com.telvorio.api.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telvorio.api.R;
import com.telvorio.api.fragments.PermissionReasoningFragment;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Interview;
import com.telvorio.api.model.Question;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class whose members are static except the inner CancelActivityListener; the deprecation
 * warning is suppressed because several methods fall back to older Display, StatFs and View calls
 * on early API levels.
 */
@SuppressWarnings("deprecation")
public class Utils {

    /**
     * Default tolerance for the two-argument equals(float, float).
     */
    private static final float EPSILON = 0.0000001f;

    /**
     * Sentinel duration meaning no time limit; the formatTime and formatTimeWithUnits overloads
     * that take a resId compare against the same Integer.MAX_VALUE and print that string resource
     * instead of a time.
     */
    public static final int UNLIMITED_TIME = Integer.MAX_VALUE;

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Returns false on any thread other than the main one, including threads that have no Looper,
     * because myLooper() is then null.
     */
    public static boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * The flag stays on the window until something clears it; this class has no matching method
     * that clears it.
     */
    public static void keepScreenOn(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Locks the specified activity to its current orientation
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static int lockRotation(Activity activity) {
        // Set on every branch below, then possibly swapped for the listed models, then applied and
        // returned.
        int newOrientation;
        Display display = activity.getWindowManager().getDefaultDisplay();

        // The rotation is measured from the device's natural orientation, so the same value means
        // portrait on one device and landscape on another; the width-to-height comparison below
        // tells the two apart.
        int rotation = display.getRotation();
        Point size = new Point();
        // getSize exists from API 13; older versions read width and height through the deprecated
        // getters.
        if (Build.VERSION.SDK_INT >= 13) {
            display.getSize(size);
        }
        else {
            size.set(display.getWidth(), display.getHeight());
        }
        // At 0 or 180 degrees the screen keeps its natural shape, so a wide screen means a device
        // that is naturally landscape. Example: a phone at ROTATION_180 with size 1080x1920 gets
        // REVERSE_PORTRAIT.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            if (size.x > size.y) { // tablet
                if (rotation == Surface.ROTATION_0) {
                    newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                else {
                    newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
            }
            else { // phone
                if (rotation == Surface.ROTATION_0) {
                    newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                else {
                    newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
            }
        }
        else {
            // At 90 or 270 degrees the shape is flipped from natural. A naturally portrait device
            // turned to ROTATION_90 shows a wide screen and gets LANDSCAPE, while a naturally
            // landscape device at ROTATION_90 shows a tall screen and gets REVERSE_PORTRAIT.
            if (size.x > size.y) {
                if (rotation == Surface.ROTATION_90) {
                    newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                else {
                    newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
            }
            else {
                if (rotation == Surface.ROTATION_90) {
                    newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
                else {
                    newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
            }
        }

        // Swap the landscape orientations on these Kindle Fire models
        if (Build.MODEL.equals("KFTT") || Build.MODEL.equals("KFJWA")
                || Build.MODEL.equals("KFJWI") || Build.MODEL.equals("KFSOWI")
                || Build.MODEL.equals("KFAPWI") ||Build.MODEL.equals("KFAPWA")
                || Build.MODEL.equals("KFTHWI") || Build.MODEL.equals("KFTHWA")
                || Build.MODEL.equals("KFSAWI") || Build.MODEL.equals("KFSAWA")){

            // Only the two landscape values are exchanged; portrait results pass through
            // unchanged.
            if (newOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
            else if (newOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE){
                newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }

        activity.setRequestedOrientation(newOrientation);

        // Returns the orientation that was requested, so a caller can keep it; unlockRotation
        // undoes the lock.
        return newOrientation;
    }

    /**
     * Unlocks the specified activity from its current orientation
     */
    public static void unlockRotation(Activity activity) {
        // UNSPECIFIED lets the system choose orientation again, which releases a lock set by
        // lockRotation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Vibrates for 30 milliseconds; the platform requires the VIBRATE permission for this call,
     * and a missing service is only logged.
     */
    public static void vibrate(Context context) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            v.vibrate(30);
        }
        else if (Log.isE) {
            Log.e(TAG, "Could not get vibrator");
        }
    }

    /**
     * True only when an active network exists and reports connected; no active network gives
     * false.
     */
    public static boolean hasNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Puts the progress bar on a software layer; setLayerType exists only from API 11, so on older
     * versions nothing happens.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void disableHardwareAcceleration(ProgressBar progress) {
        if (Build.VERSION.SDK_INT > 10) {
            progress.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Uses binary units and picks the largest unit that is at least 1. Example: 1,572,864 bytes
     * gives kb 1536 and mb 1.5, so "1.5 MB"; 2048 gives "2 KB"; 500 gives "500 Bytes".
     */
    public static String formatBytes(long bytes) {
        double kb = bytes / 1024d;
        double mb = kb / 1024d;

        if (mb >= 1) {
            // Megabytes are rounded to one decimal place by scaling by 10, rounding, and dividing
            // back: 1.46 becomes 14.6, then 15, then "1.5 MB".
            return (Math.round(mb * 10d) / 10d) + " MB";
        }
        else if (kb >= 1) {
            return Math.round(kb) + " KB";
        }
        else {
            return bytes + " Bytes";
        }
    }

    /**
     * Builds text such as "2 minutes 5 seconds" from the unit strings in resources, using the
     * singular resource when the count is exactly 1. Zero or negative input gives an empty string.
     */
    public static String formatTimeWithUnits(Context c, int totalSeconds) {
        // Both parts are clamped at zero, so negative input such as -65 (quotient -1, remainder
        // -5) becomes 0 minutes and 0 seconds.
        int minutes = Math.max(0, totalSeconds / 60);
        int seconds = Math.max(0, totalSeconds % 60);

        StringBuilder builder = new StringBuilder();

        if (minutes > 0) {
            builder.append(String.valueOf(minutes));
            if (minutes == 1) {
                builder.append(' ');
                builder.append(c.getString(R.string.minute));
            }
            if (minutes > 1) {
                builder.append(' ');
                builder.append(c.getString(R.string.minutes));
            }

            // The separating space is added only when a seconds part follows, so 120 gives "2
            // minutes" with no trailing space.
            if (seconds > 0) {
                builder.append(' ');
            }
        }

        if (seconds > 0) {
            builder.append(String.valueOf(seconds));
            if (seconds == 1) {
                builder.append(' ');
                builder.append(c.getString(R.string.second));
            }
            if (seconds > 1) {
                builder.append(' ');
                builder.append(c.getString(R.string.seconds));
            }
        }

        return builder.toString();
    }

    /**
     * Produces m:ss, with minutes zero-padded to two digits when padMinute is set. Example: 65
     * gives "1:05", or "01:05" with padding; 600 gives "10:00" either way; minutes are never
     * truncated, so 6000 gives "100:00".
     */
    public static String formatTime(int totalSeconds, boolean padMinute) {
        int minutes = Math.max(0, totalSeconds / 60);
        int seconds = Math.max(0, totalSeconds % 60);

        StringBuilder builder = new StringBuilder();

        // Padding adds a single '0' and only below ten minutes, so it never widens minutes past
        // their own digits.
        if (padMinute && minutes < 10) {
            builder.append('0');
        }

        builder.append(String.valueOf(minutes));
        builder.append(':');

        if (seconds < 10) {
            builder.append('0');
        }

        builder.append(String.valueOf(seconds));

        return builder.toString();
    }

    /**
     * Integer.MAX_VALUE (UNLIMITED_TIME) prints the given string resource; any other value goes to
     * the unpadded m:ss form.
     */
    public static String formatTime(Context c, int totalSeconds, int resId) {
        return (totalSeconds == Integer.MAX_VALUE) ? c.getString(resId) : formatTime(totalSeconds, false);
    }

    /**
     * Same as the three-argument overload, but the unlimited text can be uppercased with the
     * default locale.
     */
    public static String formatTime(Context c, int totalSeconds, int resId, boolean capitalizeUnlimited) {
        if (totalSeconds == Integer.MAX_VALUE) {
            String temp = c.getString(resId);
            if (capitalizeUnlimited) {
                temp = temp.toUpperCase();
            }
            return temp;
        }
        return formatTime(totalSeconds, false);
    }

    /**
     * Unit-word variant: the unlimited sentinel prints the resource string, and other values
     * become text such as "1 minute 30 seconds".
     */
    public static String formatTimeWithUnits(Context c, int totalSeconds, int resId) {
        return (totalSeconds == Integer.MAX_VALUE) ? c.getString(resId) : formatTimeWithUnits(c, totalSeconds);
    }

    /**
     * Copy the infile to the outfile with the streams.
     */
    public static void copyFile(File source, File destination) {
        // Declared outside the try so the finally block can close whichever stream was opened,
        // even when the second open fails.
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(destination);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop; FileOutputStream truncates
            // any existing destination first, so the result is an exact copy.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            // Closing here flushes on the normal path; the finally block closes again, which these
            // file streams ignore once already closed.
            in.close();
            out.close();
        }
        catch (FileNotFoundException ex) {
            // Failures are only logged and never rethrown, so a caller cannot tell from this
            // method whether the copy succeeded.
            if (Log.isE) {
                Log.e(TAG, "Error copying file: " + ex.getMessage());
            }
        }
        catch (IOException e) {
            if (Log.isE) {
                Log.e(TAG, "Error copying file: " + e.getMessage());
            }
        }
        finally {
            // Each stream is closed in its own try so a failure closing the input still lets the
            // output be closed.
            try {
                if (in != null) {
                    in.close();
                }
            }
            catch (IOException e) {
                // ignore
            }
            try {
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Parses a string to get the color. First it tries to parse as a number, and then it parses as a
     * string.
     *
     * @param color The string to parse
     * @return The color value
     * @throws IllegalArgumentException if the color is null
     */
    public static int parseColor(String color) throws IllegalArgumentException {
        int colorValue;

        if (color == null) {
            throw new IllegalArgumentException("Cannot parse null");
        }

        // A plain integer such as "-65536" is taken as a packed ARGB value; anything else, such as
        // "#FF0000" or a named color, goes to Color.parseColor, which throws
        // IllegalArgumentException if it cannot read the text.
        try {
            colorValue = Integer.parseInt(color);
        }
        catch (NumberFormatException e) {
            colorValue = Color.parseColor(color);
        }

        return colorValue;
    }

    /**
     * Works the same as 'String.format' except that it takes resource Ids instead of raw values
     */
    public static String format(String pattern, Context context, int... resourceId) {
        // Each resource id is resolved to its string in order, so the first id fills the first %s
        // in the pattern and so on.
        Object[] args = new Object[resourceId.length];

        for (int i = 0; i < resourceId.length; i++) {
            String value = context.getResources().getString(resourceId[i]);
            args[i] = value;
        }

        return String.format(pattern, args);
    }

    /**
     * Returns a string surrounded by bold html tags
     */
    public static String bold(String text) {
        return "<b>" + text + "</b>";
    }

    /**
     * Finds the first ancestor path of @dir that exists to try and compute space available.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getBytesAvailable(File dir) {
        // Climbs to the nearest existing ancestor, because StatFs needs a real path. Example: a
        // missing /sdcard/app/cache is measured through /sdcard/app, or /sdcard if that is also
        // missing.
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        // No existing ancestor, or a null argument, reports 0 bytes available.
        if (dir == null) {
            return 0;
        }

        long bytesAvailable;
        StatFs stat = new StatFs(dir.getPath());
        // From API 18 the long getters are used; below that both int values are widened before
        // multiplying so the product cannot overflow an int.
        if (Build.VERSION.SDK_INT >= 18) {
            bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        }
        else {
            bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        }
        return bytesAvailable;
    }

    /**
     * Callback type that receives a size in bytes.
     */
    public interface OnSizeCalculated {
        void onSizeCalculated(long sizeInBytes);
    }

    /**
     * Free space on the primary external storage directory, measured through getBytesAvailable and
     * its ancestor fallback.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getBytesAvailableOnSdCard() {
        File sdcard = Environment.getExternalStorageDirectory();
        return getBytesAvailable(sdcard);
    }

    /**
     * Free space on the partition that holds the platform data directory.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getBytesAvailableOnInternalStorage() {
        return getBytesAvailable(Environment.getDataDirectory());
    }

    /**
     * Sums regular-file lengths under a path breadth-first with a queue instead of recursion, so
     * deep trees do not grow the call stack. A plain file returns its own length; a missing path
     * returns 0.
     */
    public static long getSizeOfFile(File fileToGetSize) {
        long size = 0;
        Queue<File> filesToCheck = new LinkedList<File>();
        filesToCheck.add(fileToGetSize);
        while (filesToCheck.size() > 0) {
            File fileToCheck = filesToCheck.poll();
            if (fileToCheck.isFile()) {
                size += fileToCheck.length();
            }
            else {
                // listFiles returns null for non-directories and unreadable directories, so those
                // add nothing.
                File[] children = fileToCheck.listFiles();
                if (children != null) {
                    filesToCheck.addAll(Arrays.asList(children));
                }
            }
        }

        return size;
    }

    /**
     * Returns the total capacity of the file system that holds the path (block count times block
     * size), not its free space; older APIs widen both ints before multiplying.
     */
    public static long getMaxPossibleSizeOfFile(File file) {
        StatFs statFs = new StatFs(file.getAbsolutePath());
        long value;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            value = statFs.getBlockCountLong() * statFs.getBlockSizeLong();
        }
        else {
            value = (long)statFs.getBlockCount() * (long)statFs.getBlockSize();
        }

        return value;
    }

    /**
     * Uses whole binary units truncated by integer division and shows the largest nonzero one.
     * Example: 1,572,864 bytes gives kb 1536, mb 1, gb 0, so "1 MB"; anything under 1024 bytes
     * gives "0 KB".
     */
    public static String prettyFileSize(long size) {
        long one_kb = 1024;
        long kb = size / one_kb;

        long mb = kb / 1024;
        long gb = mb / 1024;

        if (gb > 0) {
            return gb + " GB";
        }
        else if (mb > 0) {
            return mb + " MB";
        }
        return kb + " KB";
    }

    /**
     * Enlarges the number by 1.5 times and makes it bold, leaving the unit word plain.
     */
    public static Spannable prettyFileSizeVariableSizes(long size) {
        String prettyFileSize = Utils.prettyFileSize(size);
        int firstSpace = prettyFileSize.indexOf(' ');
        SpannableString spannable = new SpannableString(prettyFileSize);
        // prettyFileSize always puts a space between number and unit, so firstSpace marks the end
        // of the number. Example: "12 MB" gets both spans over characters 0 to 2.
        spannable.setSpan(new RelativeSizeSpan(1.5f), 0, firstSpace, 0);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, firstSpace, 0);
        return spannable;
    }

    /**
     * Last snapshot taken by logMemory, used as the baseline for the next call's differences; all
     * three start at 0, so the first call reports differences equal to the absolute values.
     */
    public static long totalMemory = 0;
    public static long freeMemory = 0;
    public static long nativeMemory = 0;

    /**
     * Reads the Java heap total and free sizes and the allocated native heap, works out the change
     * from the stored snapshot, stores the new values, then logs each figure with its change when
     * info logging is on.
     */
    public static void logMemory(String description) {
        long dtotal = Runtime.getRuntime().totalMemory();
        long dfree = Runtime.getRuntime().freeMemory();
        long dnative = Debug.getNativeHeapAllocatedSize();
        // Differences are taken before the fields are overwritten on the next lines, which
        // reverses nothing.
        long dttotal = dtotal - totalMemory;
        long dtfree = dfree - freeMemory;
        long dtnative = dnative - nativeMemory;
        totalMemory = dtotal;
        freeMemory = dfree;
        nativeMemory = dnative;
        if (Log.isI) {
            Log.i(TAG, "---------------------------- " + description);
        }
        if (Log.isI) {
            Log.i(TAG, "-- Memory Usage (" + description + ") --  Total  : " + mb(dtotal) + "  Dt: " + mb(dttotal));
        }
        if (Log.isI) {
            Log.i(TAG, "-- Memory Usage (" + description + ") --  Free   : " + mb(dfree) + "  Dt: " + mb(dtfree));
        }
        if (Log.isI) {
            Log.i(TAG, "-- Memory Usage (" + description + ") --  Used   : " + mb(dtotal - dfree) + "  Dt: " + mb(dttotal - dtfree));
        }
        if (Log.isI) {
            Log.i(TAG, "-- Memory Usage (" + description + ") --  Native : " + mb(Debug.getNativeHeapAllocatedSize()) + "  Dt: " + mb(dtnative));
        }
        if (Log.isI) {
            Log.i(TAG, "---------------------------- " + description);
        }
    }

    /**
     * Converts bytes to megabytes with two decimals: 1,572,864 becomes "1.50mb".
     */
    private static String mb(long num) {
        return String.format("%.2f", num / 1024.0f / 1024.0f) + "mb";
    }

    /**
     * Needs at least one character, since charAt(0) throws on an empty string; only the first
     * character changes.
     */
    public static String capitilizeFirstLetter(String string) {
        return Character.toUpperCase(string.charAt(0)) + string.substring(1);
    }

    /**
     * @param c
     *            - Context with which to check for flags
     * @return boolean - true if app is in DEBUG mode, false otherwise.
     */
    public static boolean isDebugFlagOn(Context c) {
        // Reads the debuggable flag from the application info, so it follows the build's manifest
        // setting, not a field in code.
        return (0 != (c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    /**
     * True from API 16 upward.
     */
    public static boolean isSetSurfaceTextureEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * <p>
     * Capitalizes all the whitespace separated words in a String. Only the first letter of each word
     * is changed.
     * </p>
     * <p>
     * Whitespace is defined by {@link Character#isWhitespace(char)}. A <code>null</code> input String
     * returns <code>null</code>.
     * </p>
     *
     * <pre>
     * capitalize(null)  = null
     * capitalize(&quot;&quot;)    = &quot;&quot;
     * capitalize(&quot;i am FINE&quot;)  = &quot;I Am FINE&quot;
     * </pre>
     *
     * @param str
     *            the String to capitalize, may be null
     * @return capitalized String, <code>null</code> if null String input
     */
    public static String capitalize(String str) {
        return capitalize(str, null);
    }

    /**
     * <p>
     * Capitalizes all the delimiter separated words in a String. Only the first letter of each word is
     * changed.
     * </p>
     *
     * <p>
     * The delimiters represent a set of characters understood to separate words. The first string
     * character and the first non-delimiter character after a delimiter will be capitalized.
     * </p>
     *
     * <p>
     * A <code>null</code> input String returns <code>null</code>. Capitalization uses the unicode
     * title case, normally equivalent to upper case.
     * </p>
     *
     * <pre>
     * capitalize(null, *)            = null
     * capitalize(&quot;&quot;, *)              = &quot;&quot;
     * capitalize(*, new char[0])     = *
     * capitalize(&quot;i am fine&quot;, null)  = &quot;I Am Fine&quot;
     * capitalize(&quot;i aM.fine&quot;, {'.'}) = &quot;I aM.Fine&quot;
     * </pre>
     *
     * @param str
     *            the String to capitalize, may be null
     * @param delimiters
     *            set of characters to determine capitalization, null means whitespace
     * @return capitalized String, <code>null</code> if null String input
     */
    public static String capitalize(String str, char... delimiters) {
        // A null delimiter array becomes -1, which selects whitespace mode; an empty array gives 0
        // and returns the input unchanged.
        int delimLen = (delimiters == null ? -1 : delimiters.length);
        if (str == null || str.length() == 0 || delimLen == 0) {
            return str;
        }
        int strLen = str.length();
        StringBuilder buffer = new StringBuilder(strLen);
        boolean capitalizeNext = true;
        // Single pass with a flag: each delimiter sets capitalizeNext, and the first non-delimiter
        // after it is title-cased and clears the flag. Runs of delimiters keep the flag set, so "a
        // b" gives "A  B".
        for (int i = 0; i < strLen; i++) {
            char ch = str.charAt(i);

            if (isDelimiter(ch, delimiters)) {
                buffer.append(ch);
                capitalizeNext = true;
            }
            else if (capitalizeNext) {
                buffer.append(Character.toTitleCase(ch));
                capitalizeNext = false;
            }
            else {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    /**
     * Is the character a delimiter.
     *
     * @param ch
     *            the character to check
     * @param delimiters
     *            the delimiters
     * @return true if its a delimiter
     */
    private static boolean isDelimiter(char ch, char[] delimiters) {
        // A null array means whitespace per Character.isWhitespace; otherwise a linear search for
        // an exact character match.
        if (delimiters == null) {
            return Character.isWhitespace(ch);
        }
        for (int i = 0, isize = delimiters.length; i < isize; i++) {
            if (ch == delimiters[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * This will return the best URL to use for the current android platform and url types
     */
    public static String getCorrectVideoUrl(String smoothUrl, String hlsUrl, String rtspURL, String progressiveUrl) {
        // Picks one stream URL by fixed priority: smooth, then progressive if
        // Constants.SUPPORTS_PROGRESSIVE is true, then RTSP, then HLS.
        boolean hasSmooth = smoothUrl != null;
        boolean hasRtsp = rtspURL != null;
        boolean hasHls = hlsUrl != null;
        boolean hasProgressive = progressiveUrl != null;
        // The empty string is returned when none of the URLs applies.
        String url = "";
        if (hasSmooth) {
            url = smoothUrl;
        }
        else if (Constants.SUPPORTS_PROGRESSIVE && hasProgressive) {
            url = progressiveUrl;
        }
        else if (hasRtsp) {
            url = rtspURL;
        }
        else if (hasHls) {
            url = hlsUrl;
        }
        return url;
    }

    /**
     * returns true if both Objects are null or the first one is equal to the second one.
     */
    public static final boolean equalsWithNulls(Object obj1, Object obj2) {
        // The identity check returns true for two nulls or the same instance; after it, exactly
        // one null gives false.
        if (obj1 == obj2) {
            return true;
        }

        if (obj1 == null || obj2 == null) {
            return false;
        }

        return obj1.equals(obj2);
    }

    /**
     * returns true if the first Object is equal to the second one, treating nulls as empty strings.
     */
    public static final boolean equalsWithNullsAsEmpty(Object obj1, Object obj2) {
        if (obj1 == obj2) {
            return true;
        }

        // Nulls become "" before comparing, so null equals "" but not " "; a null compared with a
        // non-String object is false, because "".equals only matches strings.
        if (obj1 == null) {
            obj1 = "";
        }
        if (obj2 == null) {
            obj2 = "";
        }

        return obj1.equals(obj2);
    }

    /**
     * Case-insensitive version of equalsWithNulls: two nulls match, a single null never does.
     */
    public static final boolean equalsIgnoreCaseWithNulls(String obj1, String obj2) {
        if (obj1 == obj2) {
            return true;
        }

        if (obj1 == null || obj2 == null) {
            return false;
        }

        return obj1.equalsIgnoreCase(obj2);
    }

    /**
     * Use this to get a JSON object from an android raw file.
     *
     * @param rawId
     *            E.g. R.raw.someFile
     * @return null if not found
     */
    public static final JSONObject getJsonFromRaw(Context c, int rawId) {

        // Stays null when reading or parsing fails, since both exception types are caught and only
        // logged.
        JSONObject json = null;

        try {
            InputStream raw = c.getResources().openRawResource(rawId);
            BufferedReader reader = new BufferedReader(new InputStreamReader(raw));

            StringBuilder jsonContent = new StringBuilder();
            // The whole resource is read into memory in 8 KB chunks before parsing, because
            // JSONObject parses from one string.
            char[] buf = new char[8192];
            int count;
            while ((count = reader.read(buf)) != -1) {
                jsonContent.append(buf, 0, count);
            }

            reader.close();

            json = new JSONObject(jsonContent.toString());

        }
        catch (JSONException e) {
            if (Log.isE) {
                Log.e(TAG, "Could not parse: " + e.getMessage(), e);
            }
        }
        catch (IOException e) {
            if (Log.isE) {
                Log.e(TAG, "Could not read from resource", e);
            }
        }

        return json;

    }

    /**
     * Use this method to get the display size that will support backwards compatibility and valid on
     * all android systems.
     */
    public static final Point getDisplaySize(Activity a) {
        // The branches below depend on the API level, so callers may get a different size on
        // different platforms for the same screen.
        Point size = new Point();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            // use the deprecated method
            size.x = a.getWindowManager().getDefaultDisplay().getWidth();
            size.y = a.getWindowManager().getDefaultDisplay().getHeight();
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // use the new method, however, it may return a smaller usable size than desired
            a.getWindowManager().getDefaultDisplay().getSize(size);
        }
        else { // jellybean mr1 and up
               // this includes the system bar and gives us the real size
            a.getWindowManager().getDefaultDisplay().getRealSize(size);
        }

        return size;
    }

    /**
     * Example: "42" gives 42, while null, "" and "4x" all give defaultValue; values outside the
     * int range also fail to parse and give the default.
     */
    public static final int valueOfIntegerWithDefault(String number, int defaultValue) {
        int val = defaultValue;
        if (number != null) {
            try {
                val = Integer.valueOf(number);
            }
            catch (NumberFormatException e) {
                // ignore
            }
        }

        return val;
    }

    public static float estimateMegabytesNeeded(Interview interview) {
        long bytesNeeded = estimateBytesNeeded(interview);
        // Binary megabytes: 52,428,800 bytes gives 50.0.
        float megabytesNeeded = (bytesNeeded / 1024f / 1024f);
        return megabytesNeeded;
    }

    public static long estimateBytesNeeded(Interview interview) {

        // Live interviews are sized by duration and participants, the others by their question
        // list.
        return (interview.isLiveInterview()) ? estimateLiveBytesNeeded(interview) : estimateODBytesNeeded(interview);
    }

    private static long estimateLiveBytesNeeded(Interview interview) {
        // Bytes per minute per participant: 62,500 with video enabled, 3,750 without. Example:
        // video, 3 other participants, 30 minutes gives 62,500 × 30 × 60 × 4 = 450,000,000 bytes;
        // the long left operand keeps the product in long arithmetic.
        long bytesPerMinute =
                (interview.liveInterviewVideoEnabled) ? 62500 : 3750;
        int numParticipants = interview.liveInterviewParticipantCount + 1; // add one because this is the count of other people in the
                                                                           // interview -- we need to count us too

        long bytesNeeded = bytesPerMinute * interview.liveInterviewDurationMinutes * 60 * numParticipants;

        return bytesNeeded;
    }

    private static long estimateODBytesNeeded(Interview interview) {
        // use a base to add to all interviews so we get included any other app files or anything
        // else.
        long bytesNeeded = 25 * 1024 * 1024; // 25mb

        // Per-second rates multiplied by each question's maxDuration; any other question type adds
        // a flat 256 KB.
        long averageVideoSizePerSecond = 110378; // ~110k
        long averageAudioSizePerSecond = 27777; // ~27k

        // Example: a 60 video question, a 30 audio question and one other question give 26,214,400
        // + 6,622,680 + 833,310 + 262,144 = 33,932,534 bytes.
        for (Question question : interview.questions) {
            switch (question.type) {
            case VIDEO:
                bytesNeeded += averageVideoSizePerSecond * question.maxDuration;
                break;
            case AUDIO:
                bytesNeeded += averageAudioSizePerSecond * question.maxDuration;
                break;
            default:
                bytesNeeded += 256 * 1024; // add 256kb
                break;
            }
        }

        return bytesNeeded;
    }

    /**
     * setBackground exists only from API 16; older versions use the deprecated
     * setBackgroundDrawable.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setBackgroundDrawable(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        }
        else {
            view.setBackground(drawable);
        }
    }

    /**
     * An installed package is detected by getPackageInfo succeeding; NameNotFoundException maps to
     * false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        }
        catch (NameNotFoundException e) {
            installed = false;
        }

        return installed;
    }

    public static boolean isCallable(Activity a, String phoneNumber) {
        // phoneNumber must be non-null; it is trimmed and put into a tel: URI for ACTION_DIAL.
        Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber.trim()));
        List<ResolveInfo> list = a.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        // True when at least one activity can handle the dial intent as a default-category match.
        return list.size() > 0;
    }

    /**
     * Shows a long toast with the no-call-app string.
     */
    public static void showNoCallableAppToast(Activity a) {
        Toast.makeText(a, R.string.no_call_app, Toast.LENGTH_LONG).show();

    }

    /**
     * Returns "Unknown" for a null context, "Not Connected" with no active network, otherwise the
     * type name and subtype name joined by ", ".
     */
    public static String getNetworkName(Context context) {
        String connectionType = "Unknown";
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null) {
                connectionType = netInfo.getTypeName() + ", " + netInfo.getSubtypeName();
            }
            else {
                connectionType = "Not Connected";
            }
        }
        return connectionType;
    }

    /**
     * Opens the URL from the androidHelpUrl string resource in a viewer chosen by the system.
     */
    public static void openOnDemandHelpUrl(Activity a) {
        String helpUrl = a.getString(R.string.androidHelpUrl);
        if (!helpUrl.startsWith("http")) {
            helpUrl = "http://" + helpUrl;
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));
        a.startActivity(browserIntent);
    }

    /**
     * Wires the activity's btnHelp view, if present, to open the help URL; layouts without that id
     * are left untouched.
     */
    public static void setupOnDemandHelpUrl(final Activity a) {
        View btnHelp = a.findViewById(R.id.btnHelp);
        if (btnHelp != null) {
            btnHelp.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.openOnDemandHelpUrl(a);
                }
            });
        }
    }

    /**
     * Same wiring, but searches inside the given view, such as a fragment's root, while still
     * opening the URL through the activity.
     */
    public static void setupOnDemandHelpUrl(final Activity a, View v) {
        View btnHelp = v.findViewById(R.id.btnHelp);
        if (btnHelp != null) {
            btnHelp.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.openOnDemandHelpUrl(a);
                }
            });
        }
    }

    /**
     * Opens this app's listing in the installed store app when possible, falling back to the
     * store's web page, then finishes the activity in both cases.
     */
    public static void startUpdateAppActivity(final Activity activity) {
        boolean isAmazonStore = Utils.isAmazon(activity);
        final String packageName = activity.getPackageName();
        final String url;
        final String webUrl;
        // isAmazon decides between the two store URI schemes; both URLs carry this app's package
        // name.
        if (isAmazonStore) {
            url = "amzn://apps/android?p=" + packageName;
        }
        else {
            url = "market://details?id=" + packageName;
        }

        if (isAmazonStore) {
            webUrl = "http://www.amazon.com/gp/mas/dl/android?p=" + packageName;
        }
        else {
            webUrl = "http://play.google.com/store/apps/details?id=" + packageName;
        }

        final Intent viewIntent = new Intent("android.intent.action.VIEW");

        viewIntent.setData(Uri.parse(url));

        try {
            activity.startActivity(viewIntent);
        }
        catch (ActivityNotFoundException e) {
            // No activity handles the store scheme, so the same intent is retried with the web
            // URL.
            viewIntent.setData(Uri.parse(webUrl));
            activity.startActivity(viewIntent);
        }
        // Runs after either start, so the calling activity closes once the store or browser is
        // launched.
        activity.finish();
    }

    /**
     * Decides by the installer package name recorded for this app: only com.amazon.venezia gives
     * true.
     */
    public static boolean isAmazon(Context context) {
        PackageManager packageManager = context.getPackageManager();
        final String callingPackage = context.getPackageName();

        String installerPackageName = packageManager.getInstallerPackageName(callingPackage);

        // A sideloaded app has a null installer, which matches none of these names and ends in
        // false.
        if ("com.android.vending".equals(installerPackageName) || "com.google.android.feedback".equals(installerPackageName)) {
            // Running in Google Play
            return false;
        }

        if ("com.amazon.venezia".equals(installerPackageName)) {
            // Running in Amazon App Store
            return true;
        }

        return false;
    }

    /**
     * Blends each 8-bit channel, alpha included, linearly and truncates toward zero; percent 0
     * gives color1 and 1 gives color2. Example: 0xFF000000 and 0xFFFFFFFF at 0.5 give channels
     * 255, 127, 127, 127, so 0xFF7F7F7F.
     */
    public static int interpolateColors(int color1, int color2, float percent) {
        int a = (int)(((color1 >> 24) & 0xFF) * (1f - percent) + ((color2 >> 24) & 0xFF) * percent);
        int r = (int)(((color1 >> 16) & 0xFF) * (1f - percent) + ((color2 >> 16) & 0xFF) * percent);
        int g = (int)(((color1 >> 8) & 0xFF) * (1f - percent) + ((color2 >> 8) & 0xFF) * percent);
        int b = (int)((color1 & 0xFF) * (1f - percent) + (color2 & 0xFF) * percent);

        // Each channel stays within 0 to 255 for percent in 0 to 1, so the shifted values do not
        // overlap.
        return a << 24 | r << 16 | g << 8 | b;
    }

    /**
     * Strict comparison: a difference exactly equal to epsilon counts as unequal.
     */
    public static boolean equals(float x, float y, float epsilon) {
        return (Math.abs(y - x) < epsilon);
    }

    /**
     * With EPSILON at 1e-7, values of magnitude 1 or more are compared as if exactly, since
     * neighbouring floats there are already about 1.19e-7 apart.
     */
    public static boolean equals(float x, float y) {
        return equals(x, y, EPSILON);
    }

    /**
     * backgroundImages is a cache owned by the caller: slot 0 holds landscape and slot 1 portrait,
     * so it needs at least two slots; each slot is decoded once and then returned from the cache.
     */
    public static Bitmap getBackgroundImage(Context context, Bitmap[] backgroundImages, boolean isPortrait) {
        int idx = (isPortrait) ? 1 : 0; // index based on which bitmap we're using
        int vue_background = (isPortrait) ? R.drawable.vue_background : R.drawable.vue_background_landscape;

        // instantiate bitmap if needed
        if (backgroundImages[idx] == null) {
            // The first decode reads only the image bounds, filling outWidth and outHeight without
            // allocating pixels.
            BitmapFactory.Options d = new BitmapFactory.Options();
            d.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), vue_background, d);

            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // The memory budget is a quarter of the app's per-process memory class in bytes:
            // memory class 64 gives 16,777,216.
            final int maxMemoryForBackgrounds = am.getMemoryClass() * 1024 * 1024 / 4;
            // Budgets room for every slot in the array at the full resolution of this image, at 4
            // bytes per pixel: 1920×1080 with two slots is 16,588,800.
            final int bytesNeeded = d.outWidth * d.outHeight * 4 * backgroundImages.length;
            // ds is how many times the image must shrink to fit the budget: 16,588,800 over
            // 16,777,216 gives 1, but with memory class 32 it gives 2.
            final int ds = (int)Math.ceil((float)bytesNeeded / maxMemoryForBackgrounds);

            // round the sample size up to a power of two
            int s = Integer.highestOneBit(ds);
            // highestOneBit rounds down, so any ds that is not a power of two is doubled: 3
            // becomes 2 and then 4, while 2 stays 2.
            if (s != ds) {
                s *= 2;
            }

            // The second decode loads pixels, downsampled by the power-of-two sample size chosen
            // above.
            d.inJustDecodeBounds = false;
            d.inSampleSize = s;

            backgroundImages[idx] = BitmapFactory.decodeResource(context.getResources(), vue_background, d);
        }
        return backgroundImages[idx];
    }

    // Sets the window background to the cached background bitmap for the current orientation,
    // creating it on first access.
    public static void initWindowBackground(Activity activity, Bitmap[] backgroundImages) {
        Bitmap background;
        // The current configuration orientation picks the cache slot, so a rotation that recreates
        // the activity reuses the cached bitmap.
        boolean isPortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        background = getBackgroundImage(activity, backgroundImages, isPortrait);

        activity.getWindow().setBackgroundDrawable(new BitmapDrawable(activity.getResources(), background));
    }

    /**
     * Gives an object a way to hand out the PermissionsChecker that drives
     * checkAndroidPermissions.
     */
    public interface PermissionsCheckerProvider {
        public PermissionsChecker getPermissionsChecker();
    }

    /**
     * Contract read by checkAndroidPermissions: the permissions to check, the string id for the
     * rationale dialog, the request code for the system request, and the callback run when all are
     * already granted.
     */
    public interface PermissionsChecker {
        public int getReasonStringId();

        public String[] getRequiredPermissions();

        public void onPermissionsGranted();

        public int getRequestCode();
    }

    /**
     * Dialog click listener that closes the given activity with RESULT_CANCELED; with a null
     * activity a click does nothing.
     */
    public class CancelActivityListener implements DialogInterface.OnClickListener {

        Activity mActivity = null;

        public CancelActivityListener(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mActivity != null) {
                mActivity.setResult(Activity.RESULT_CANCELED);
                mActivity.finish();
            }
        }

    }

    /**
     * Leads to one of three outcomes: all granted runs onPermissionsGranted; some missing with a
     * rationale due for any of them shows the rationale dialog and requests nothing; some missing
     * with no rationale due requests them from the system. An empty permission list counts as all
     * granted.
     */
    public static void checkAndroidPermissions(FragmentActivity activity, PermissionsChecker permissionsChecker) {
        // Check if have required permissions
        boolean hasPermissions = true;

        // hasPermissions starts true and is ANDed with each result, so a single denied permission
        // clears it.
        String[] requiredPermissions = permissionsChecker.getRequiredPermissions();

        for (String req : requiredPermissions) {
            int res = ContextCompat.checkSelfPermission(activity, req);
            hasPermissions &= res == PackageManager.PERMISSION_GRANTED;
        }

        boolean showRequestRationale = false;
        // The rationale flag is ORed across permissions, so it is set if the system wants an
        // explanation for any of them.
        if (!hasPermissions) {
            for (String req : requiredPermissions) {
                showRequestRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, req);
            }
        }

        // Optionally show why
        if (showRequestRationale) {
            PermissionReasoningFragment dialog = PermissionReasoningFragment.getInstance(permissionsChecker.getReasonStringId());
            dialog.show(activity.getSupportFragmentManager(), "frag_permission_reasoning");
        }

        // Go get permissions
        if (!hasPermissions && !showRequestRationale) {
            // The result of this request comes back through the activity, not through this method,
            // and is tied to getRequestCode.
            ActivityCompat.requestPermissions(activity, permissionsChecker.getRequiredPermissions(), permissionsChecker.getRequestCode());
        }

        // Callback
        if (hasPermissions) {
            permissionsChecker.onPermissionsGranted();

            // The tag must match the one used in show above; this dismisses a rationale dialog
            // left open once the permissions are granted.
            DialogFragment fragmentByTag = (DialogFragment)activity.getSupportFragmentManager().findFragmentByTag("frag_permission_reasoning");

            if (fragmentByTag != null) {
                fragmentByTag.dismiss();
            }
        }
    }

    /**
     * Computes free space in the cache directory off the main thread and shows it, formatted by
     * prettyFileSize, in a TextView.
     */
    public static class CacheSizeAsyncTask extends AsyncTask<Void, Void, String> {
        /**
         * Held weakly so a running task does not keep the view, and through it the screen, from
         * being collected.
         */
        final WeakReference<TextView> sizeTextView;

        public CacheSizeAsyncTask(TextView sizeTv) {
            sizeTextView = new WeakReference<TextView>(sizeTv);
        }

        /**
         * Computes the pretty size text of the space available for the cacheDir. Do not run on UI thread.
         *
         * @return prettyAvailableBytes
         */
        @Override
        protected String doInBackground(Void... params) {
            // Free space is measured at the cache directory from the evaluator Interview class, or
            // its nearest existing ancestor.
            long bytesAvailable = Utils.getBytesAvailable(com.telvorio.api.model.evaluator.Interview.getCacheDir());
            String prettyAvailableBytes = Utils.prettyFileSize(bytesAvailable);
            return prettyAvailableBytes;
        }

        @Override
        protected void onPostExecute(String size) {
            super.onPostExecute(size);
            // onPostExecute runs on the main thread; if the view was collected in the meantime,
            // the text is dropped.
            TextView tv = sizeTextView.get();
            if (tv != null) {
                tv.setText(size);
            }
        }
    }

    /**
     * From API 21 every network is inspected; older versions ask for the Wi-Fi network info
     * directly.
     */
    public static boolean isWifi(Context context) {
        return Build.VERSION.SDK_INT >= 21 ? isOnWifi_New(context) : isOnWifi_Old(context);
    }

    /**
     * True only when the Wi-Fi network info exists and reports connected.
     */
    private static boolean isOnWifi_Old(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi != null && mWifi.isConnected();
    }

    @TargetApi(21)
    private static boolean isOnWifi_New(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Returns true at the first network whose info has the tested type and is both available
        // and connected; no match gives false.
        Network[] networks = connMgr.getAllNetworks();
        if (networks != null) {
            for (Network nw : networks) {
                NetworkInfo info = connMgr.getNetworkInfo(nw);
                if (info != null) {
                    if (info.getType() == 1 && info.isAvailable() && info.isConnected()) {
                        return true;
                    }
                }
            }
        } else {
            // A null network array gives false.
            return false;
        }
        return false;
    }

    /**
     * Compares the os.name system property with "qnx" exactly, case included.
     */
    public static boolean isBlackberry() {
        return System.getProperty("os.name").equals("qnx");
    }
}
