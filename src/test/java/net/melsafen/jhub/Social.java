package net.melsafen.jhub;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;


import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** For the social jobs' tests: a signed-in account, what a screen shows, and its picture. */
final class Social {

    private Social() {
    }

    /** Prints the screen's texts (and a toast or dialog), writes target/social-NAME.png; returns the texts. */
    static List<String> show(Activity activity, String name) {
        List<String> texts = new ArrayList<>(Screens.texts(activity.getWindow().getDecorView()));
        texts.addAll(rows(activity.getWindow().getDecorView()));
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
            texts.addAll(Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        for (android.widget.Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            List<String> said = new ArrayList<>();
            texts(toast.getView(), said);
            for (String text : said)
                texts.add("toast: " + text);
        }
        ShadowToast.reset();
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + "): " + texts);
        try {
            Screens.shot(activity.getWindow().getDecorView(), "social-" + name);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return texts;
    }

    /** The texts of the rows that shown lists hold, drawn or not. */
    static List<String> rows(View view) {
        List<String> out = new ArrayList<>();
        if (!view.isShown())
            return out;
        if (view instanceof RecyclerView)
            for (int i = 0; i < ((RecyclerView) view).getChildCount(); i++)
                texts(((RecyclerView) view).getChildAt(i), out);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(rows(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    private static void texts(View view, List<String> out) {
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0)
            out.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** Waits for the activity to start another, checks that the manifest resolves it, and starts it. */
    static Activity next(Activity from, long millis) throws Exception {
        for (long t = 0; t <= millis && shadowOf(from).peekNextStartedActivity() == null; t += 100)
            Screens.frames(from, 100);
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertTrue(intent + " is declared", resolves(intent));
        return Screens.next(from, 0);
    }

    /** The first view of the type under the view given. */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (find(((ViewGroup) view).getChildAt(i), type) != null)
                    return find(((ViewGroup) view).getChildAt(i), type);
        return null;
    }

    /** Clicks the first row of a shown list, under the view given, that shows the text. */
    static void clickRow(View view, String text) {
        assertNotNull(text + " in no row", row(view, text));
        row(view, text).performClick();
    }

    static View row(View view, String text) {
        if (view instanceof RecyclerView || view instanceof android.widget.AdapterView)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                List<String> said = new ArrayList<>();
                texts(((ViewGroup) view).getChildAt(i), said);
                if (said.contains(text)) { // a row of a list inside this row first
                    View inner = ((ViewGroup) view).getChildAt(i) instanceof ViewGroup
                            ? row(((ViewGroup) view).getChildAt(i), text) : null;
                    return inner != null ? inner : ((ViewGroup) view).getChildAt(i);
                }
            }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (row(((ViewGroup) view).getChildAt(i), text) != null)
                    return row(((ViewGroup) view).getChildAt(i), text);
        return null;
    }

    /** Lets the app run until the condition holds (at most the real time given); returns whether it did. */
    static boolean await(java.util.function.BooleanSupplier condition, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && !condition.getAsBoolean(); )
            Screens.idle(100);
        return condition.getAsBoolean();
    }

    /** The device's content provider under the authority holds one row of the columns given. */
    static void deviceHolds(String authority, String[] columns, Object... row) {
        ShadowContentResolver.registerProviderInternal(authority, new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
                MatrixCursor cursor = new MatrixCursor(columns);
                cursor.addRow(row);
                return cursor;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
    }

    /** Scrolls the first list under the view down until a row shows the text; returns whether one does. */
    static boolean scrollTo(View view, String text) throws Exception {
        RecyclerView list = find(view, RecyclerView.class);
        for (int i = 0; i < 20 && !rows(list).contains(text); i++) {
            list.scrollBy(0, Math.max(1, list.getHeight() / 2));
            Screens.idle(200);
        }
        return rows(list).contains(text);
    }

    /** Clicks the shown text's view, or the nearest clickable view that holds it. */
    static void clickText(View root, String text) {
        View view = textView(root, text);
        assertNotNull(text + " not shown", view);
        while (!view.isClickable() && view.getParent() instanceof View)
            view = (View) view.getParent();
        view.performClick();
    }

    private static View textView(View view, String text) {
        if (!view.isShown())
            return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (textView(((ViewGroup) view).getChildAt(i), text) != null)
                    return textView(((ViewGroup) view).getChildAt(i), text);
        return null;
    }

    /** A device starts only what a manifest declares. */
    static boolean resolves(Intent intent) {
        return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY) != null;
    }
}
