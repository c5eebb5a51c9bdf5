/*
 * The saves folder that the user picks with "Carpeta de saves...", and the restore of the game's
 * saves from its saves_backup folder. The folder is kept in the app's preferences with a
 * persistable grant, so it survives restarts; the backup is read through the ContentResolver and
 * DocumentsContract, as importFolder reads a tree, into files/hdd, the game's saves folder.
 */
package launcher;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

final class SavesSync {

    private static final int READ_WRITE =
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    private SavesSync() {
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("saves", Context.MODE_PRIVATE);
    }

    /**
     * The saves folder the user chose, or null when none was chosen.
     */
    static Uri tree(Context ctx) {
        String saved = prefs(ctx).getString("tree", null);
        return saved == null ? null : Uri.parse(saved);
    }

    /**
     * The last part of the tree's document id: "primary:Partidas" gives "Partidas".
     */
    static String treeName(Uri tree) {
        String id = DocumentsContract.getTreeDocumentId(tree);
        return id.substring(Math.max(id.lastIndexOf(':'), id.lastIndexOf('/')) + 1);
    }

    /**
     * Keeps the read and write grant of the picked tree and stores it; the grant of an earlier,
     * different saves folder is given back. A failure to take the grant reaches the caller.
     */
    static void setTree(Context ctx, Uri tree) {
        ContentResolver cr = ctx.getContentResolver();
        cr.takePersistableUriPermission(tree, READ_WRITE);
        Uri old = tree(ctx);
        prefs(ctx).edit().putString("tree", tree.toString()).apply();
        if (old != null && !old.equals(tree)) cr.releasePersistableUriPermission(old, READ_WRITE);
    }

    static boolean isSavesTree(Context ctx, Uri uri) {
        return uri.equals(tree(ctx));
    }

    /**
     * Replaces files/hdd with the files of saves_backup, after setting it aside as
     * files/hdd_before_restore. Returns the number of files copied, -1 when there is no folder or
     * no saves_backup in it, and -2 when the game's saves folder cannot be prepared.
     */
    static int restoreNow(Context ctx) {
        try {
            Uri tree = tree(ctx);
            String backup = backup(ctx, tree);
            if (backup == null) return -1;
            File files = ctx.getExternalFilesDir(null);
            File hdd = new File(files, "hdd"), before = new File(files, "hdd_before_restore");
            delete(before);
            if (hdd.exists() && !hdd.renameTo(before) || !hdd.mkdirs()) return -2;
            return copy(ctx, tree, backup, hdd, true);
        } catch (Exception e) {
            return -2;
        }
    }

    /**
     * Copies each file of saves_backup that files/hdd lacks and leaves the others alone. Returns
     * the number of files copied, or -1 when there is no backup or it cannot be read.
     */
    static int restoreMissing(Context ctx) {
        try {
            Uri tree = tree(ctx);
            String backup = backup(ctx, tree);
            if (backup == null) return -1;
            return copy(ctx, tree, backup, new File(ctx.getExternalFilesDir(null), "hdd"), false);
        } catch (Exception e) {
            return -1;
        }
    }

    // Document id of the saves_backup folder at the top of the tree, or null.
    private static String backup(Context ctx, Uri tree) {
        if (tree == null) return null;
        for (String[] it : children(ctx, tree, DocumentsContract.getTreeDocumentId(tree)))
            if ("saves_backup".equals(it[1]) && DocumentsContract.Document.MIME_TYPE_DIR.equals(it[2]))
                return it[0];
        return null;
    }

    /**
     * Id, name and MIME type of each child of doc, read whole so that no cursor stays open across
     * the nested queries.
     */
    private static ArrayList<String[]> children(Context ctx, Uri tree, String doc) {
        ArrayList<String[]> items = new ArrayList<>();
        try (Cursor c = ctx.getContentResolver().query(
                DocumentsContract.buildChildDocumentsUriUsingTree(tree, doc), new String[] {
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            while (c != null && c.moveToNext())
                items.add(new String[] {c.getString(0), c.getString(1), c.getString(2)});
        }
        return items;
    }

    // Copies the folder doc into dir, sub-folders kept; existing files are replaced only when
    // replace is set. Returns the number of files copied.
    private static int copy(Context ctx, Uri tree, String doc, File dir, boolean replace)
            throws Exception {
        dir.mkdirs();
        int n = 0;
        for (String[] it : children(ctx, tree, doc)) {
            File out = new File(dir, it[1]);
            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(it[2])) {
                n += copy(ctx, tree, it[0], out, replace);
            } else if (replace || !out.exists()) {
                try (InputStream in = ctx.getContentResolver().openInputStream(
                        DocumentsContract.buildDocumentUriUsingTree(tree, it[0]))) {
                    Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                n++;
            }
        }
        return n;
    }

    private static void delete(File f) {
        File[] kids = f.listFiles();
        if (kids != null)
            for (File k : kids) delete(k);
        f.delete();
    }
}
