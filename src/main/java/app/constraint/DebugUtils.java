/*
 * Static helpers that build debug text: the location of the calling method, taken from a fresh
 * stack trace, and resource entry names for ids, views and MotionLayout layouts, with fallback
 * strings when an id is -1 or cannot be resolved.
 */
package app.constraint;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import androidx.constraintlayout.motion.widget.MotionLayout;

@SuppressLint("LogConditional")
public final class DebugUtils {

    /**
     * Index 0 of the stack trace is this method itself, so index 1 is its caller. The result has
     * the form ".(File.java:42) method()".
     */
    public static String getCallerMethodLocation() {
        final StackTraceElement ste = new Throwable().getStackTrace()[1];
        final StringBuilder sb = new StringBuilder();
        sb.append('.');
        sb.append('(');
        sb.append(ste.getFileName());
        sb.append(':');
        sb.append(ste.getLineNumber());
        sb.append(')');
        sb.append(' ');
        sb.append(ste.getMethodName());
        sb.append('(').append(')');
        return sb.toString();
    }

    /**
     * Same as getCallerMethodLocation but without the method name, giving only ".(File.java:42)".
     */
    public static String getCallerLocation() {
        final StackTraceElement ste = new Throwable().getStackTrace()[1];
        final StringBuilder sb = new StringBuilder();
        sb.append('.').append('(').append(ste.getFileName()).append(':').append(ste.getLineNumber()).append(')');
        return sb.toString();
    }


    /**
     * An id of -1 yields "UNKNOWN". An id the resources cannot resolve throws, and yields "?" plus
     * the number, e.g. "?12".
     */
    public static String getResourceName(Context context, int value) {
        try {
            if (value != -1) {
                return context.getResources().getResourceEntryName(value);
            }
            return "UNKNOWN";
        }
        catch (Exception e) {
            return "?" + value;
        }
    }

    /**
     * Any failure, such as a view that has no id, yields "UNKNOWN".
     */
    public static String getViewResourceName(View view) {
        try {
            return view.getContext().getResources().getResourceEntryName(view.getId());
        }
        catch (Exception e) {
            return "UNKNOWN";
        }
    }

    /**
     * Only -1 is special-cased here, and no exception is caught, so a failed lookup for any other
     * id reaches the caller.
     */
    public static String getLayoutResourceName(int resourceId, MotionLayout motionLayout) {
        return resourceId == -1 ? "UNDEFINED" : (motionLayout.getContext().getResources().getResourceEntryName(resourceId));
    }
}
