/*
 * Gives the tests one way to open the setup screen, reach its views by their texts, and feed it
 * files and picker answers. Files go either to the phone's shared storage through shared(), named
 * in URIs by tree() and document(), or to the app's own external files through files(). The
 * provider registered before each test links shared files to those URIs. Clicks and picker answers
 * run the main looper afterwards, and waitFor polls the same looper so that results posted from
 * worker threads reach the views.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

// What the tests share: the setup screen opened as the launcher entry of the manifest opens it,
// and its views found by their texts, as a user finds them.
@RunWith(RobolectricTestRunner.class)
public abstract class Screen {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    // The phone's shared storage behind the pickers, served from the folder Robolectric gives it.
    @Before
    public void storage() {
        // Registered before every test, so each query for this authority during the test reaches
        // the provider.
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
    }

    /**
     * The provider maps "primary:" plus a name onto this folder, so shared("Juegos/x") and
     * document("Juegos/x") are the same file.
     */
    static File shared(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    /**
     * The URI a folder picker returns, as accepted by setTree and the folder copy.
     */
    static Uri tree(String name) {
        return DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:" + name);
    }

    static Uri document(String name) {
        return DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:" + name);
    }

    // The documents whose grants the app keeps.
    static ArrayList<Uri> granted() {
        ArrayList<Uri> uris = new ArrayList<>();
        // Only grants taken as persistable and not yet released appear here.
        for (UriPermission p : app().getContentResolver().getPersistedUriPermissions()) uris.add(p.getUri());
        return uris;
    }

    static LauncherActivity open() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        // Fails if the manifest has no launcher entry, and the assertion fails if that entry is
        // another activity.
        ActivityInfo entry = app().getPackageManager().queryIntentActivities(home, 0).get(0).activityInfo;
        assertEquals(LauncherActivity.class.getName(), entry.name);
        // setup() takes the activity through create, start and resume, so the views exist and are
        // shown.
        return Robolectric.buildActivity(LauncherActivity.class,
                home.setClassName(entry.packageName, entry.name)).setup().get();
    }

    /**
     * The same folder the app uses for launcher.txt, assets and hdd.
     */
    static File files(String name) {
        return new File(app().getExternalFilesDir(null), name);
    }

    /**
     * Creates missing parent folders and returns the file, so callers can take its parent or
     * overwrite it with bytes.
     */
    static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Depth-first in child order; buttons, check boxes and the edit field are TextViews too, so
     * they are collected as well.
     */
    static ArrayList<TextView> texts(View v, ArrayList<TextView> found) {
        if (v instanceof TextView) found.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), found);
        return found;
    }

    // The view that shows exactly this text, or null.
    static TextView find(Activity a, String text) {
        // The first view in that order wins, so a duplicate text further down is never returned.
        for (TextView t : texts(a.getWindow().getDecorView(), new ArrayList<>()))
            if (t.getText().toString().equals(text)) return t;
        return null;
    }

    static void click(Activity a, String text) {
        // A missing text throws here and fails the test; idling then runs the work the click
        // posted.
        find(a, text).performClick();
        idle();
    }

    static EditText path(Activity a) {
        // The first EditText on the screen, which is the game path field.
        for (TextView t : texts(a.getWindow().getDecorView(), new ArrayList<>()))
            if (t instanceof EditText) return (EditText) t;
        return null;
    }

    // The status line, right under JUGAR.
    static String status(Activity a) {
        // Relies on the status TextView being the next sibling of JUGAR in the same parent.
        View play = find(a, "JUGAR");
        ViewGroup panel = (ViewGroup) play.getParent();
        return ((TextView) panel.getChildAt(panel.indexOfChild(play) + 1)).getText().toString();
    }

    // The button of a controller mapping row, found by the row's name.
    static Button row(Activity a, String out) {
        for (TextView t : texts(a.getWindow().getDecorView(), new ArrayList<>())) {
            ViewGroup row = (ViewGroup) t.getParent();
            // A row is a two-child group with its label first and the button second, so a button
            // whose own text equals the name, such as "A", is never taken for the label.
            if (t.getText().toString().equals(out) && row.getChildAt(0) == t && row.getChildCount() == 2)
                return (Button) row.getChildAt(1);
        }
        return null;
    }

    // Answers the picker that the last button opened with the given document.
    static void answer(Activity a, Uri picked) {
        // Takes the last picker intent off the queue and returns RESULT_OK with the URI as its
        // data; this fails if no picker was started.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
    }

    static void idle() {
        // Runs every task queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Lets the worker threads end and their results reach the screen.
    static void waitFor(BooleanSupplier done) throws Exception {
        // Up to 1000 rounds of 10 ms, about ten seconds, idling each round so that posted results
        // are delivered; the final assertion fails the test on timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    // A folder that play() accepts as a game.
    static LauncherActivity withGame(LauncherActivity a) throws Exception {
        // default.xbe is the file that makes a folder a game, and files/assets is where folder
        // copies land as well.
        File game = write(files("assets/default.xbe"), "xbe").getParentFile();
        path(a).setText(game.getPath());
        return a;
    }

    static void play(Activity a) throws Exception {
        // The screen finishes only after a play that succeeds, so waiting for that marks the end
        // of the play job.
        click(a, "JUGAR");
        waitFor(a::isFinishing);
    }
}
