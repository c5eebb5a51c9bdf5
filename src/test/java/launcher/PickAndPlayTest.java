/*
 * Covers the two ways of choosing a game, the ISO picker and the folder picker, and the checks
 * JUGAR makes before it writes launcher.txt and starts the game activity. Pickers are answered
 * with document and tree URIs served by the shared-storage provider the base class registers, so
 * files written under shared() are what the app reads. started() checks the intent a successful
 * play leaves behind.
 */
package launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class PickAndPlayTest extends Screen {

    @Test
    public void pickedIsoKeepsOnlyItsGrantAndTheSavesFolders() throws Exception {
        write(shared("Juegos/uno.iso"), "iso");
        write(shared("Juegos/dos.iso"), "iso");
        LauncherActivity a = open();
        click(a, "Carpeta de saves...");
        answer(a, tree("Partidas"));
        click(a, "ISO...");
        answer(a, document("Juegos/uno.iso"));
        click(a, "ISO...");
        answer(a, document("Juegos/dos.iso"));
        assertEquals(document("Juegos/dos.iso").toString(), path(a).getText().toString());
        // Picking the second ISO gives back the first one's grant but not the saves folder's, so
        // exactly two grants remain.
        assertEquals(2, granted().size());
        assertTrue(granted().contains(document("Juegos/dos.iso")));
        assertTrue(granted().contains(tree("Partidas")));
    }

    @Test
    public void gameFolderIsCopiedWholeOrRefused() throws Exception {
        write(shared("Vacio/leeme.txt"), "nada");
        // 3 << 19 is 1,572,864 bytes, 1.5 MiB. With the three bytes of default.xbe the status
        // still says 1 MB, so the total is rounded down to whole megabytes.
        byte[] level = new byte[3 << 19];
        // One non-zero byte, so that the byte-for-byte compare would catch a file copied as zeros.
        level[12345] = 7;
        write(shared("Juego/default.xbe"), "xbe");
        Files.write(write(shared("Juego/media/maps/nivel1.bin"), "").toPath(), level);
        LauncherActivity a = open();

        click(a, "Carpeta...");
        answer(a, tree("Vacio"));
        waitFor(() -> status(a).startsWith("No se"));
        assertEquals("No se pudo copiar el juego: esa carpeta no tiene default.xbe (si tienes un .iso, usa el boton ISO)",
                status(a));
        // A refused folder leaves no files/assets behind.
        assertFalse(files("assets").exists());

        click(a, "Carpeta...");
        answer(a, tree("Juego"));
        waitFor(() -> status(a).startsWith("Listo"));
        assertEquals("Listo: 1 MB copiados dentro de la app.", status(a));
        // After the copy the path field points at the copy inside the app, not at the picked tree.
        assertEquals(files("assets").getPath(), path(a).getText().toString());
        assertEquals("xbe", read(files("assets/default.xbe")));
        assertArrayEquals(level, Files.readAllBytes(files("assets/media/maps/nivel1.bin").toPath()));
    }

    @Test
    public void playRefusesWhatIsNoGame() throws Exception {
        File notes = write(files("notas.txt"), "");
        File empty = write(files("vacia/leeme.txt"), "").getParentFile();
        LauncherActivity a = open();
        String lost = document("Juegos/perdido.iso").toString();
        // Each row pairs a path typed into the field with the reason expected after "Ruta no
        // valida: ". The last row is a document URI the app holds no grant for.
        String[][] cases = {
                {"", "elige un ISO o una carpeta con los botones"},
                {"/no/existe", "esa ruta no existe o la app no puede leerla: usa los botones ISO o Carpeta"},
                {notes.getPath(), "el archivo no es .iso ni .xbe"},
                {empty.getPath(), "la carpeta no tiene default.xbe ni ningun .iso"},
                {lost, "ya no tengo acceso a ese archivo, elige el ISO otra vez ("}};
        for (String[] c : cases) {
            path(a).setText(c[0]);
            click(a, "JUGAR");
            assertTrue(c[0], status(a).startsWith("Ruta no valida: " + c[1]));
        }
        // A refused path starts nothing, keeps the screen open and writes no settings.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
        assertFalse(files("launcher.txt").exists());
    }

    @Test
    public void playSavesEverythingAndStartsTheGame() throws Exception {
        write(shared("Juegos/cod.iso"), "iso");
        LauncherActivity folder = withGame(open());
        play(folder);
        started(folder);
        // With nothing changed, the file holds the game folder, both switches off, language 1 and
        // the identity map, in exactly this order.
        assertEquals("game_path=" + files("assets").getPath() + "\nfps_counter=0\nshow_resolution=0\n"
                + "console_language=1\npad_map=0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15\n", read(files("launcher.txt")));

        LauncherActivity iso = open();
        click(iso, "ISO...");
        answer(iso, document("Juegos/cod.iso"));
        play(iso);
        started(iso);
        // For an ISO, game_path holds the document URI rather than a file path.
        assertEquals("game_path=" + document("Juegos/cod.iso"), read(files("launcher.txt")).split("\n")[0]);
    }

    static void started(LauncherActivity a) {
        // getNextStartedActivity takes the intent off the queue, so each call checks the next
        // start.
        Intent game = shadowOf(a).getNextStartedActivity();
        assertEquals("launcher.app", game.getComponent().getPackageName());
        assertEquals("org.libsdl.app.SDLActivity", game.getComponent().getClassName());
        // Resolving the intent shows that the manifest declares the game activity.
        assertNotNull(a.getPackageManager().resolveActivity(game, 0));
    }
}
