/*
 * Checks the choice of saves folder and the restore of saves_backup into files/hdd, both from the
 * screen's buttons and from JUGAR. restore() clicks the button, confirms the dialog and waits for
 * the result. The tests then read files/hdd and files/hdd_before_restore to see what was replaced,
 * set aside or left alone.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SavesSyncTest extends Screen {

    /**
     * Waits until the status is neither empty nor "Restaurando...", which the tests take as the
     * end of the restore.
     */
    static void restore(LauncherActivity a) throws Exception {
        click(a, "Restaurar saves");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !status(a).isEmpty() && !status(a).equals("Restaurando..."));
    }

    @Test
    public void savesFolderIsKeptAcrossRestarts() throws Exception {
        LauncherActivity a = open();
        click(a, "Carpeta de saves...");
        answer(a, tree("Otra"));
        click(a, "Carpeta de saves...");
        answer(a, tree("Partidas"));
        // The label joins the tree's last name part with saves_backup. Otra's grant is given back
        // once Partidas replaces it, and a new screen still shows Partidas because the choice is
        // kept in the preferences.
        assertNotNull(find(a, "Carpeta: Partidas/saves_backup"));
        assertFalse(granted().contains(tree("Otra")));
        assertTrue(granted().contains(tree("Partidas")));
        assertNotNull(find(open(), "Carpeta: Partidas/saves_backup"));
    }

    @Test
    public void restoreReplacesTheGameSavesWithTheBackup() throws Exception {
        write(shared("Partidas/saves_backup/save.dat"), "copia");
        write(shared("Partidas/saves_backup/UDATA/slot1/game.sav"), "slot");
        write(files("hdd/save.dat"), "actual");
        write(files("hdd/old.dat"), "vieja");
        write(files("hdd_before_restore/older.dat"), "mas vieja");
        LauncherActivity a = open();
        click(a, "Carpeta de saves...");
        answer(a, tree("Partidas"));
        restore(a);
        // Two files count, save.dat and UDATA/slot1/game.sav; folders are not counted.
        assertEquals("Listo: 2 archivos restaurados. Cierra el juego del todo y abrelo otra vez.", status(a));
        assertEquals("copia", read(files("hdd/save.dat")));
        assertEquals("slot", read(files("hdd/UDATA/slot1/game.sav")));
        // old.dat is gone because all of hdd was set aside, and older.dat is gone because the
        // previous hdd_before_restore is deleted first.
        assertFalse(files("hdd/old.dat").exists());
        assertEquals("actual", read(files("hdd_before_restore/save.dat")));
        assertFalse(files("hdd_before_restore/older.dat").exists());
    }

    @Test
    public void restoreWithoutFolderOrBackupSaysSo() throws Exception {
        shared("Vacia").mkdirs();
        write(files("hdd/save.dat"), "actual");
        LauncherActivity a = open();
        click(a, "Restaurar saves");
        // With no folder chosen, the status says so right after the click.
        assertTrue(status(a).startsWith("Primero elige la carpeta"));
        click(a, "Carpeta de saves...");
        answer(a, tree("Vacia"));
        restore(a);
        assertEquals("No hay copia en la carpeta elegida (busco saves_backup).", status(a));
        // A folder without saves_backup leaves hdd untouched, since the lookup of the backup fails
        // before anything is moved.
        assertEquals("actual", read(files("hdd/save.dat")));
    }

    @Test
    public void playRestoresOnlyTheMissingSaves() throws Exception {
        write(shared("Partidas/saves_backup/save.dat"), "copia");
        write(shared("Partidas/saves_backup/UDATA/game.sav"), "slot");
        write(files("hdd/save.dat"), "actual");
        LauncherActivity a = withGame(open());
        click(a, "Carpeta de saves...");
        answer(a, tree("Partidas"));
        play(a);
        // JUGAR copies only what hdd lacks: save.dat keeps its own text and game.sav is added.
        assertEquals("actual", read(files("hdd/save.dat")));
        assertEquals("slot", read(files("hdd/UDATA/game.sav")));
    }
}
