/*
 * Drives the setup screen through its views as a user would and checks what it reads from and
 * writes to launcher.txt and launcher_last.txt in the app's files folder. Each test opens a fresh
 * activity with open() and acts through click, row and dialog(). It then either reads the saved
 * file after play() or opens the screen again to see the values come back. The tests cover the
 * language list, the two switches, the controller mapping with its three ways of picking a button,
 * the rejection of a malformed saved map, and the link button with and without an app to open it.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LauncherActivityTest extends Screen {

    static final String FPS = "Mostrar FPS en el juego", RES = "Mostrar resolucion real en el juego";
    /**
     * Text colour of a mapping button whose value differs from its default; the reset test checks
     * another colour for an unchanged row.
     */
    static final int GOLD = Color.parseColor("#C9A24B");

    /**
     * The dialog shown most recently, which is the one the last click opened.
     */
    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void opensFilledFromTheSavedFiles() throws Exception {
        // launcher.txt sets the language to 5 and lacks show_resolution, while launcher_last.txt
        // sets language 3 and show_resolution 1. The screen shows Español and both switches on, so
        // a key in launcher.txt wins and a key it lacks comes from launcher_last.txt.
        write(files("launcher.txt"), "game_path=/juegos/cod.iso\nconsole_language=5\nfps_counter=1\n"
                + "pad_map=1,0,2,3,4,5,6,7,8,9,10,11,12,13,14,15\n");
        write(files("launcher_last.txt"), "console_language=3\nshow_resolution=1\n");
        LauncherActivity a = open();
        assertEquals("launcher.app", a.getPackageName());
        assertEquals("/juegos/cod.iso", path(a).getText().toString());
        assertNotNull(find(a, "Español"));
        assertTrue(((CheckBox) find(a, FPS)).isChecked());
        assertTrue(((CheckBox) find(a, RES)).isChecked());
        // pad_map starts with 1,0, so the A slot holds button 1, shown as B and in gold.
        assertEquals("B", row(a, "A").getText().toString());
        assertEquals(GOLD, row(a, "A").getCurrentTextColor());
        for (String shown : new String[] {"Carpeta...", "ISO...", "Carpeta de saves...", "Restaurar saves",
                "Mapeo de botones del mando", "JUGAR", "Discord · #report-bugs"})
            assertTrue(shown, find(a, shown).isShown());
    }

    @Test
    public void languageIsShownAndSavedAsItsCode() throws Exception {
        LauncherActivity a = withGame(open());
        click(a, "English");
        // The fourth item of the list is Español and is saved as code 5, so list position and
        // stored code differ.
        shadowOf(dialog()).clickOnItem(3);
        assertNotNull(find(a, "Español"));
        play(a);
        // Newlines on both sides make the match a whole line, so a saved value such as 15 or 50
        // would not pass.
        assertTrue(read(files("launcher.txt")).contains("\nconsole_language=5\n"));
    }

    @Test
    public void switchesAreSavedAndShownAgain() throws Exception {
        LauncherActivity a = withGame(open());
        click(a, RES);
        play(a);
        String saved = read(files("launcher.txt"));
        // FPS was never touched and is saved as 0, so that switch starts off.
        assertTrue(saved.contains("\nfps_counter=0\n") && saved.contains("\nshow_resolution=1\n"));
        LauncherActivity again = open();
        assertFalse(((CheckBox) find(again, FPS)).isChecked());
        assertTrue(((CheckBox) find(again, RES)).isChecked());
    }

    @Test
    public void controllerIsRemappedSavedAndReset() throws Exception {
        LauncherActivity a = withGame(open());
        click(a, "Mapeo de botones del mando");
        assertTrue(row(a, "Clic stick derecho").isShown());

        row(a, "A").performClick();
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("B", row(a, "A").getText().toString());

        row(a, "B").performClick();
        // A d-pad press leaves the dialog open, while the R1 press both closes it and becomes the
        // row's new value.
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(dialog().isShowing());
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1));
        assertFalse(dialog().isShowing());
        assertEquals("R1", row(a, "B").getText().toString());

        row(a, "LT").performClick();
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.setAxisValue(MotionEvent.AXIS_GAS, 0.9f);
        // A joystick move with the gas axis at 0.9 presses the right trigger; the dialog's window
        // must consume it for LT to become R2.
        MotionEvent gas = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {p}, new MotionEvent.PointerCoords[] {c},
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
        assertTrue(dialog().getWindow().getDecorView().dispatchGenericMotionEvent(gas));
        assertEquals("R2", row(a, "LT").getText().toString());
        assertEquals(GOLD, row(a, "LT").getCurrentTextColor());

        play(a);
        // Each slot holds the index of the button it sends: slot 0 (A) is now 1 (B), slot 1 (B) is
        // now 4 (R1) and slot 6 (LT) is now 7 (R2). 4 and 7 each appear twice, so duplicates are
        // saved as they are.
        assertTrue(read(files("launcher.txt")).contains("\npad_map=1,4,2,3,4,5,7,7,8,9,10,11,12,13,14,15\n"));
        LauncherActivity again = open();
        assertEquals("R2", row(again, "LT").getText().toString());
        click(again, "Restablecer mapeo");
        assertEquals("L2", row(again, "LT").getText().toString());
        assertEquals("A", row(again, "A").getText().toString());
        // Reset restores the default colour as well as the text.
        assertEquals(Color.parseColor("#EDE6D8"), row(again, "A").getCurrentTextColor());
    }

    @Test
    public void savedMapIsIgnoredWholeUnlessSixteenValuesInRange() throws Exception {
        // Three values, or sixteen with a 16 past the last index 15, both leave A unmapped, so one
        // bad value discards the whole map.
        for (String map : new String[] {"1,0,2", "1,0,2,3,4,5,6,7,8,9,10,11,12,13,14,16"}) {
            write(files("launcher.txt"), "pad_map=" + map + "\n");
            assertEquals("A", row(open(), "A").getText().toString());
        }
    }

    @Test
    public void discordLinkOpensOrSaysItCannot() {
        LauncherActivity a = open();
        click(a, "Discord · #report-bugs");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://community.example/channels/report-bugs"), view.getData());

        // With activity checking on, a view intent that no activity resolves fails to start, and
        // the screen reports this in the status line instead of crashing.
        shadowOf(a.getApplication()).checkActivities(true);
        click(a, "Discord · #report-bugs");
        assertEquals("No se pudo abrir el enlace: https://community.example/channels/report-bugs", status(a));
    }
}
