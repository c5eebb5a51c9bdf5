/*
 * A setup screen that the user fills in before starting the game. It records a game source: an ISO
 * picked through the system document picker and read in place, or a folder whose files are copied
 * into the app's external files directory. It also records the game language, two overlay switches
 * and a 16-slot controller remapping. When the user plays, the source is checked and every setting
 * is written as key=value lines that readSaved parses on the next start. The settings screen then
 * hands off to SavesSync on a worker thread, launches the game activity by class name, and
 * finishes. All the views are built in code, and the worker threads report back only through
 * runOnUiThread.
 */
package launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.UriPermission;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

// Small setup screen. You point it at a game and hit play.
//
// Picking things without MANAGE_EXTERNAL_STORAGE: a single folder is granted
// through the system picker, and the ISO is picked with OPEN_DOCUMENT.
public class LauncherActivity extends Activity {

    /**
     * Request codes that onActivityResult uses to tell the three picker results apart; any code
     * other than PICK_SAVES or PICK_FOLDER is handled as an ISO pick.
     */
    private static final int PICK_FOLDER = 1, PICK_ISO = 2, PICK_SAVES = 3;

    // Look and feel: paleta oscura, paneles con borde dorado y una columna
    // centrada.
    private static final int BG = Color.parseColor("#0D0A12"),
            PANEL = Color.parseColor("#1A141F"),
            PANEL_LINE = Color.parseColor("#3A2A3F"),
            GOLD = Color.parseColor("#C9A24B"),
            CRIMSON = Color.parseColor("#8E1B2D"),
            TEXT = Color.parseColor("#EDE6D8"),
            MUTED = Color.parseColor("#9A8F9E");

    /**
     * The value in this field is the single source of truth for the game path: pickers and the
     * folder import write into it, and play() reads and validates it.
     */
    private EditText path;
    private Button languageButton, savesFolderButton, restoreButton, playButton;
    private TextView status, savesInfo;
    private CheckBox fps, resolution;
    /**
     * Holds a code taken from LANG_CODES, not an index; the default of 1 is the first entry, so a
     * missing or unparsable saved value leaves the first language selected.
     */
    private int language = 1;
    /**
     * Parallel arrays: LANG_CODES[i] is the stored value for the name LANG_NAMES[i], so both must
     * keep the same length and order.
     */
    private static final int[] LANG_CODES = {1, 3, 4, 5, 6};
    private static final String[] LANG_NAMES =
            {"English", "Deutsch", "Français", "Español", "Italiano"};

    /**
     * Looks up the name for the current language code. An unknown code, such as a hand-edited
     * value of 9, falls back to the first name, while language itself keeps the unknown code until
     * the user picks another one.
     */
    private void showLanguage() {
        String shown = LANG_NAMES[0];
        for (int i = 0; i < LANG_CODES.length; i++)
            if (LANG_CODES[i] == language) shown = LANG_NAMES[i];
        languageButton.setText(shown);
    }

    // Mapeo mando -> Xbox guardado como "pad_map" (16 huecos: padMap[i] es el
    // boton del mando que activa el boton i de la Xbox). Identidad por defecto.
    private final int[] padMap = new int[16];
    /**
     * One button per output slot, filled in onCreate; showMap assumes all 16 exist, so it must not
     * run before the rows are built.
     */
    private final Button[] mapButtons = new Button[16];
    /**
     * Names of the 16 output slots, indexed by slot; the array order defines what padMap[i]
     * configures.
     */
    private static final String[] OUT_NAMES = {"A", "B", "X", "Y", "Black", "White", "LT", "RT",
            "Cruceta arriba", "Cruceta abajo", "Cruceta izquierda", "Cruceta derecha",
            "Start", "Select", "Clic stick izquierdo", "Clic stick derecho"};
    /**
     * Names of the 16 source buttons, in the same order as the values returned by slotOfKey, so
     * SRC_NAMES[slotOfKey(k)] names key k.
     */
    private static final String[] SRC_NAMES = {"A", "B", "X", "Y", "R1", "L1", "L2", "R2",
            "Cruceta arriba", "Cruceta abajo", "Cruceta izquierda", "Cruceta derecha",
            "Start", "Select", "L3", "R3"};

    /**
     * The game activity is started by explicit class name within this package, so this string has
     * to match a declared activity.
     */
    private static final String GAME_ACTIVITY = "org.libsdl.app.SDLActivity";

    /**
     * Rebuilds padMap from the saved "pad_map" value, and accepts it only as a whole.
     */
    private void loadMap() {
        // Start from identity so that every early return below leaves a usable mapping.
        for (int i = 0; i < 16; i++) padMap[i] = i;
        String saved = readSaved("pad_map");
        // With no saved value, readSaved returns "", which splits into one empty element; the
        // length check then keeps identity.
        String[] p = saved.split(",");
        // Any entry count other than 16 rejects the saved map; for example "0,1,2" gives 3 parts
        // and is ignored.
        if (p.length != 16) return;
        int[] vals = new int[16];
        for (int i = 0; i < 16; i++) {
            try {
                vals[i] = Integer.parseInt(p[i].trim());
            } catch (Exception e) {
                return;
            }
            // A value outside 0..15 would index past SRC_NAMES in showMap, so one bad entry
            // discards the whole saved map.
            if (vals[i] < 0 || vals[i] > 15) return;
        }
        // padMap is copied only after all 16 values have passed, so a half-applied map never
        // results.
        System.arraycopy(vals, 0, padMap, 0, 16);
    }

    /**
     * Serialises padMap as 16 comma-separated numbers, the exact form loadMap accepts; the
     * identity map gives "0,1,2,...,15".
     */
    private String mapText() {
        StringBuilder b = new StringBuilder();
        // The first element gets no leading comma, so the output has exactly 15 separators.
        for (int i = 0; i < 16; i++) b.append(i == 0 ? "" : ",").append(padMap[i]);
        return b.toString();
    }

    /**
     * Shows, for each output slot, the name of the source button that drives it.
     */
    private void showMap() {
        for (int i = 0; i < 16; i++) {
            mapButtons[i].setText(SRC_NAMES[padMap[i]]);
            // Slots that differ from identity are drawn in gold; for example, padMap[6]=7 shows
            // "R2" in gold on the LT row.
            mapButtons[i].setTextColor(padMap[i] == i ? TEXT : GOLD);
        }
    }

    // El origen puede llegar pulsando un boton del mando (trigger analogico
    // incluido) o eligiendolo de la lista: asi se mapea todo igual con pad o
    // con touch.
    private void pickSource(int slot) {
        // Choosing from the list writes the index directly, because list positions match the
        // SRC_NAMES indices.
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(OUT_NAMES[slot] + ": pulsa un boton del mando o elige")
                .setItems(SRC_NAMES, (d, which) -> {
                    padMap[slot] = which;
                    showMap();
                }).create();
        // Lets a controller button press pick the source while the dialog is open, without
        // touching the list.
        dlg.setOnKeyListener((d, keyCode, event) -> {
            // Only the first ACTION_DOWN counts; key-up events and auto-repeats fall through, so
            // holding a button assigns it once.
            if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) return false;
            int src = slotOfKey(keyCode);
            // Unknown keys and the d-pad codes 8..11 return false and keep their normal dialog
            // handling, so the d-pad can still move through the list; d-pad sources can only be
            // chosen from the list.
            if (src < 0 || (src >= 8 && src <= 11)) return false; // la cruceta no se captura por tecla
            padMap[slot] = src;
            showMap();
            d.dismiss();
            return true;
        });
        dlg.show();
        // Los triggers analogicos llegan como ejes (LTRIGGER/BRAKE y RTRIGGER/GAS).
        dlg.getWindow().getDecorView().setOnGenericMotionListener((v, ev) -> {
            // Only joystick-sourced motion is treated as a trigger; other generic motion, such as
            // mouse movement, is left unhandled.
            if ((ev.getSource() & InputDevice.SOURCE_JOYSTICK) == 0) return false;
            // Devices report the triggers either on the trigger axes or on the brake/gas axes, so
            // the larger of each pair is used.
            float lt = Math.max(ev.getAxisValue(MotionEvent.AXIS_LTRIGGER), ev.getAxisValue(MotionEvent.AXIS_BRAKE));
            float rt = Math.max(ev.getAxisValue(MotionEvent.AXIS_RTRIGGER), ev.getAxisValue(MotionEvent.AXIS_GAS));
            // The trigger must pass 0.7 to count; for example lt=0.8 and rt=0.9 gives 6, because
            // the left trigger is tested first.
            int src = lt > 0.7f ? 6 : rt > 0.7f ? 7 : -1;
            if (src < 0) return false;
            padMap[slot] = src;
            showMap();
            dlg.dismiss();
            return true;
        });
    }

    // ---- helpers de estilo ----

    private int dp(int size) {
        // Converts a density-independent size to pixels, rounded to nearest; at a density of 2.75,
        // dp(20) = (int)(55.0 + 0.5) = 55.
        float d = getResources().getDisplayMetrics().density;
        return (int) (size * d + 0.5f);
    }

    /**
     * Builds a rounded rectangle background filled with the given color.
     */
    private GradientDrawable box(int fill, int stroke, int radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(radiusDp));
        // A stroke of 0 means no border, so Color value 0 (fully transparent) cannot be asked for
        // as a border color.
        if (stroke != 0) g.setStroke(dp(1), stroke);
        return g;
    }

    /**
     * Shared button style: bold, not upper-cased, with a gold 1dp border whatever the fill.
     */
    private Button button(String text, int fill, int textColor) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextColor(textColor);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setBackground(box(fill, GOLD, 10));
        // Both the TextView minimum and the View minimum are set, so the button is at least 48dp
        // tall whichever of the two limits applies.
        b.setMinHeight(dp(48));
        b.setMinimumHeight(dp(48));
        return b;
    }

    private CheckBox check(String text, boolean checked) {
        CheckBox c = new CheckBox(this);
        c.setText(text);
        c.setTextColor(TEXT);
        c.setTextSize(15);
        c.setChecked(checked);
        c.setButtonTintList(ColorStateList.valueOf(GOLD));
        c.setPadding(dp(8), dp(10), dp(8), dp(10));
        return c;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // One padding value, used both as the root margin and in the panel width below, so
        // changing it moves both.
        final int pad = dp(20);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BG);
        // Fill-viewport stretches the root to the screen height when the content is shorter than
        // the screen.
        scroll.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        scroll.addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(box(PANEL, PANEL_LINE, 16));
        panel.setPadding(dp(20), dp(18), dp(20), dp(18));
        // The panel width is the smaller of 560dp and the screen minus the padding on both sides;
        // at 1080px wide and a density of 2.75 that is min(1540, 1080 − 110) = 970px.
        int maxWidth = dp(560);
        int screenW = getResources().getDisplayMetrics().widthPixels;
        root.addView(panel, new LinearLayout.LayoutParams(
                Math.min(maxWidth, screenW - pad * 2),
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(this);
        title.setText("CASTLEVANIA");
        title.setTextColor(GOLD);
        title.setTextSize(26);
        title.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        title.setLetterSpacing(0.12f);
        title.setGravity(Gravity.CENTER);
        panel.addView(title);

        TextView sub = new TextView(this);
        sub.setText("Curse of Darkness");
        sub.setTextColor(TEXT);
        sub.setTextSize(15);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, 0, 0, dp(14));
        panel.addView(sub);

        TextView label = new TextView(this);
        label.setText("Ruta del juego");
        label.setTextColor(MUTED);
        label.setTextSize(13);
        panel.addView(label);

        TextView help = new TextView(this);
        help.setText("Un .iso (se lee donde esta, sin copiarlo) o una carpeta con default.xbe (se copia dentro de la app)");
        help.setTextColor(MUTED);
        help.setTextSize(12);
        help.setPadding(0, 0, 0, dp(6));
        panel.addView(help);

        path = new EditText(this);
        path.setSingleLine(true);
        path.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        path.setTextColor(TEXT);
        path.setHintTextColor(MUTED);
        path.setHint("Elige un ISO o una carpeta con los botones de abajo");
        path.setBackground(box(Color.parseColor("#120D17"), PANEL_LINE, 10));
        path.setPadding(dp(12), dp(12), dp(12), dp(12));
        // Pre-fills the last path saved by play(), or "" on first run.
        path.setText(readSaved("game_path"));
        panel.addView(path);

        // Los dos selectores, lado a lado.
        LinearLayout pickers = new LinearLayout(this);
        pickers.setOrientation(LinearLayout.HORIZONTAL);
        pickers.setPadding(0, dp(10), 0, dp(4));

        // Picks a folder through the document tree picker; the result is copied at once by
        // importFolder, so no lasting grant is kept for it.
        Button folder = button("Carpeta...", PANEL, TEXT);
        folder.setOnClickListener(v ->
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER));

        Button iso = button("ISO...", PANEL, TEXT);
        iso.setOnClickListener(v -> {
            // An openable document of any type, with a persistable read grant, because the ISO is
            // later read in place across restarts.
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType("*/*");
            pick.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(pick, PICK_ISO);
        });

        // Both buttons have weight 1 and width 0, so they split the row equally; the inner 6dp
        // margins leave a 12dp gap between them.
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        half.setMargins(0, 0, dp(6), 0);
        pickers.addView(folder, half);
        LinearLayout.LayoutParams half2 = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        half2.setMargins(dp(6), 0, 0, 0);
        pickers.addView(iso, half2);
        panel.addView(pickers);

        TextView langLabel = new TextView(this);
        langLabel.setText("Idioma del juego (como el idioma de la consola)");
        langLabel.setTextColor(MUTED);
        langLabel.setTextSize(13);
        langLabel.setPadding(0, dp(12), 0, dp(6));
        panel.addView(langLabel);

        // A missing or non-numeric saved value throws, and language keeps its default.
        try {
            language = Integer.parseInt(readSaved("console_language"));
        } catch (Exception ignored) {
        }
        // The text starts empty and is filled by showLanguage once language has been read.
        languageButton = button("", PANEL, TEXT);
        languageButton.setOnClickListener(v ->
                new AlertDialog.Builder(this)
                        .setTitle("Idioma")
                        .setItems(LANG_NAMES, (d, which) -> {
                            language = LANG_CODES[which];
                            showLanguage();
                        })
                        .show());
        showLanguage();
        panel.addView(languageButton);

        // Only the exact saved value "1" turns a box on; anything else, including a missing key,
        // leaves it off.
        fps = check("Mostrar FPS en el juego", "1".equals(readSaved("fps_counter")));
        panel.addView(fps);

        resolution = check("Mostrar resolucion real en el juego", "1".equals(readSaved("show_resolution")));
        panel.addView(resolution);

        TextView savesLabel = new TextView(this);
        savesLabel.setText("Copia de los saves");
        savesLabel.setTextColor(MUTED);
        savesLabel.setTextSize(13);
        savesLabel.setPadding(0, dp(12), 0, dp(2));
        panel.addView(savesLabel);

        savesInfo = new TextView(this);
        savesInfo.setTextColor(TEXT);
        savesInfo.setTextSize(12);
        savesInfo.setPadding(0, 0, 0, dp(6));
        panel.addView(savesInfo);

        LinearLayout savesRow = new LinearLayout(this);
        savesRow.setOrientation(LinearLayout.HORIZONTAL);
        savesFolderButton = button("Carpeta de saves...", PANEL, TEXT);
        savesFolderButton.setOnClickListener(v -> {
            // Abre el selector directamente en la carpeta "Castlevania".
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // Suggests a starting location on primary shared storage; it is only a hint to the
            // picker, and whatever tree the user confirms is what SavesSync stores.
            pick.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                    DocumentsContract.buildDocumentUri(
                            "com.android.externalstorage.documents", "primary:Castlevania"));
            pick.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(pick, PICK_SAVES);
        });
        restoreButton = button("Restaurar saves", PANEL, TEXT);
        restoreButton.setOnClickListener(v -> confirmRestore());
        LinearLayout.LayoutParams w = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        w.setMargins(0, 0, dp(6), 0);
        savesRow.addView(savesFolderButton, w);
        LinearLayout.LayoutParams w2 = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        w2.setMargins(dp(6), 0, 0, 0);
        savesRow.addView(restoreButton, w2);
        panel.addView(savesRow);
        // Fills the saves line from whatever tree SavesSync already holds.
        showSaves();

        // Mapeo de botones: desplegable (arranca plegado) con una fila por
        // boton de la Xbox.
        loadMap();
        // Rows are built after loadMap, so showMap below can label them with the saved mapping.
        final LinearLayout mapPanel = new LinearLayout(this);
        mapPanel.setOrientation(LinearLayout.VERTICAL);
        // Starts folded; the toggle button further down flips it between GONE and VISIBLE.
        mapPanel.setVisibility(View.GONE);
        TextView explain = new TextView(this);
        explain.setText("Cada fila es un boton de la Xbox; el boton de la derecha es el del mando que lo activa. "
                + "Toca la fila y pulsa el boton en tu mando, o elige de la lista.");
        explain.setTextColor(MUTED);
        explain.setTextSize(12);
        explain.setPadding(0, dp(4), 0, dp(8));
        mapPanel.addView(explain);
        for (int i = 0; i < 16; i++) {
            final int slot = i;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView out = new TextView(this);
            out.setText(OUT_NAMES[i]);
            out.setTextColor(TEXT);
            out.setTextSize(14);
            row.addView(out, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button src = button("", PANEL, TEXT);
            // The slot is copied into a final local so each listener captures its own row index
            // rather than the loop variable.
            src.setOnClickListener(v -> pickSource(slot));
            mapButtons[i] = src;
            row.addView(src, new LinearLayout.LayoutParams(
                    dp(150), ViewGroup.LayoutParams.WRAP_CONTENT));
            mapPanel.addView(row);
        }
        Button reset = button("Restablecer mapeo", PANEL, TEXT);
        reset.setOnClickListener(v -> {
            // Resets to identity in memory only; the file changes only when play() saves.
            for (int i = 0; i < 16; i++) padMap[i] = i;
            showMap();
        });
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.setMargins(0, dp(8), 0, 0);
        mapPanel.addView(reset, rp);
        showMap();

        Button mapToggle = button("Mapeo de botones del mando", PANEL, TEXT);
        mapToggle.setOnClickListener(v -> mapPanel.setVisibility(
                mapPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        LinearLayout.LayoutParams mtp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mtp.setMargins(0, dp(10), 0, 0);
        panel.addView(mapToggle, mtp);
        panel.addView(mapPanel);

        // The play button is the only one with a crimson fill and white text.
        playButton = button("JUGAR", CRIMSON, Color.WHITE);
        playButton.setTextSize(17);
        playButton.setOnClickListener(v -> play());
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pp.setMargins(0, dp(14), 0, 0);
        panel.addView(playButton, pp);

        status = new TextView(this);
        status.setTextColor(0xFFE8A0A8);
        status.setTextSize(13);
        status.setGravity(Gravity.START);
        status.setPadding(0, dp(10), 0, 0);
        panel.addView(status);

        // Enlace de reporte de bugs al canal de Discord.
        // Para cambiar el destino basta con editar DISCORD_BUGS: el boton
        // y el texto se actualizan solos.
        final String DISCORD_BUGS =
                "https://community.example/channels/report-bugs";

        TextView bugNote = new TextView(this);
        bugNote.setText("¿Encontraste un bug? Entra al Discord, abre el canal #report-bugs y sube lo siguiente: "
                + "El modelo de teléfono, adjunta el archivo cod_00X.log (con la fecha mas reciente) de la carpeta del juego "
                + "(android/data/com.codandroid.recomp/files/log/cod.log). Así me estarás ayudando a corregir el problema más rápido.");
        bugNote.setTextColor(MUTED);
        bugNote.setTextSize(13);
        bugNote.setPadding(0, dp(18), 0, dp(8));
        panel.addView(bugNote);

        Button discord = button("Discord · #report-bugs", 0xFF5865F2, Color.WHITE);
        // A missing browser throws ActivityNotFoundException; it is caught and reported in the
        // status line instead of crashing.
        discord.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DISCORD_BUGS)));
            } catch (Exception e) {
                status.setText("No se pudo abrir el enlace: " + DISCORD_BUGS);
            }
        });
        panel.addView(discord, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // El contenido respeta las barras del sistema y los recortes de
        // pantalla, sin depender del tema.
        scroll.setOnApplyWindowInsetsListener((v, insets) -> {
            // Turns the system bar and cutout insets into root padding, so the column never sits
            // under bars or notches.
            int l, t, r, b;
            // API 30 and up read the typed insets, which include display cutouts; older releases
            // use the system-window getters.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                l = bars.left;
                t = bars.top;
                r = bars.right;
                b = bars.bottom;
            } else {
                l = insets.getSystemWindowInsetLeft();
                t = insets.getSystemWindowInsetTop();
                r = insets.getSystemWindowInsetRight();
                b = insets.getSystemWindowInsetBottom();
            }
            // Each side gets its inset plus the base padding; for example a 63px status bar with
            // pad 55 gives a top padding of 118.
            root.setPadding(l + pad, t + pad, r + pad, b + pad);
            return insets;
        });
        // A starting padding for the time before the first insets arrive; the listener replaces
        // it.
        root.setPadding(pad, pad, pad, pad);

        setContentView(scroll);
        // Asks for an insets dispatch so the listener runs at least once after the view is
        // attached.
        scroll.requestApplyInsets();   // initial insets dispatch
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Cancelled pickers or results without a URI are ignored silently, and the current path is
        // kept.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // The saves tree is handed to SavesSync, and a failure is shown without touching the game
        // path.
        if (request == PICK_SAVES) {
            try {
                SavesSync.setTree(this, uri);
            } catch (Exception e) {
                status.setText("No pude conservar el acceso a esa carpeta: " + e.getMessage());
                return;
            }
            status.setText("");
            showSaves();
            return;
        }
        // A folder is copied right away; importFolder sets the path itself when the copy finishes.
        if (request == PICK_FOLDER) {
            importFolder(uri);
            return;
        }
        // The remaining case is an ISO pick: the read grant is made persistent so the path still
        // opens after a restart.
        try {
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Give back any previous file/folder grant: only one stays.
            // Se exceptua el permiso de la carpeta de saves, que es separado.
            for (UriPermission p : getContentResolver().getPersistedUriPermissions()) {
                if (!p.getUri().equals(uri)
                        && !SavesSync.isSavesTree(this, p.getUri()))
                    getContentResolver().releasePersistableUriPermission(p.getUri(),
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } catch (Exception e) {
            status.setText("No pude conservar el acceso a ese archivo: " + e.getMessage());
            return;
        }
        path.setText(uri.toString());
        status.setText("");
    }

    // Estado de la carpeta de saves bajo el titulo "Copia de los saves".
    private void showSaves() {
        // The saves line shows either setup instructions in muted text or the chosen tree's name
        // followed by "/saves_backup".
        Uri tree = SavesSync.tree(this);
        if (tree == null) {
            savesInfo.setText("Elige la carpeta Castlevania una vez: ahi se guarda la copia de tus saves "
                    + "(sin dar acceso a todos los archivos). Tras reinstalar la app, vuelve a elegirla y "
                    + "pulsa Restaurar saves.");
            savesInfo.setTextColor(MUTED);
        } else {
            savesInfo.setText("Carpeta: " + SavesSync.treeName(tree) + "/saves_backup");
            savesInfo.setTextColor(TEXT);
        }
    }

    private void confirmRestore() {
        // A restore needs a saves tree, so without one the user is sent to the folder button.
        if (SavesSync.tree(this) == null) {
            status.setText("Primero elige la carpeta Castlevania con \"Carpeta de saves...\".");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Restaurar saves")
                .setMessage("La copia reemplaza tu save actual. El actual se guarda antes en "
                        + "Android/data/" + getPackageName() + "/files/hdd_before_restore. "
                        + "Despues cierra el juego del todo y abrelo otra vez.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Restaurar", (d, w) -> {
                    // The button stays disabled while the worker runs, so a second restore cannot
                    // start alongside the first.
                    restoreButton.setEnabled(false);
                    status.setText("Restaurando...");
                    // The restore runs off the UI thread and uses the application context, since
                    // it may outlive the dialog.
                    new Thread(() -> {
                        int n = SavesSync.restoreNow(getApplicationContext());
                        runOnUiThread(() -> {
                            restoreButton.setEnabled(true);
                            // The code treats a count of 0 or more as success, -1 as no backup
                            // found, and any other negative value as a failure to prepare the
                            // game's saves folder.
                            if (n >= 0)
                                status.setText("Listo: " + n
                                        + " archivos restaurados. Cierra el juego del todo y abrelo otra vez.");
                            else if (n == -1)
                                status.setText("No hay copia en la carpeta elegida (busco saves_backup).");
                            else
                                status.setText("No pude preparar la carpeta de saves del juego.");
                        });
                    }).start();
                })
                .show();
    }

    // Copies the picked folder into the app's "assets" directory in a
    // background thread, with a cancellable progress dialog.
    private volatile boolean cancelImport;

    /**
     * Runs a copy on a worker thread while a non-cancelable dialog shows progress; only the
     * dialog's Cancel button stops it.
     */
    private void importFolder(Uri tree) {
        TextView info = new TextView(this);
        info.setText("Preparando...");
        info.setTextSize(14);
        info.setPadding(dp(24), dp(16), dp(24), dp(8));
        // Reset for each import, since a cancel from an earlier run would otherwise stop this one
        // at once.
        cancelImport = false;
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("Copiando el juego")
                .setView(info)
                .setCancelable(false)
                .setNegativeButton("Cancelar", (d, w) -> cancelImport = true)
                .create();
        dlg.show();

        // Fixed destination: every import writes into the same "assets" folder under the app's
        // external files directory.
        File dest = new File(getExternalFilesDir(null), "assets");
        // A one-element array gives the lambda and the recursive copy a byte counter they can all
        // update.
        long[] total = new long[1];
        new Thread(() -> {
            String err = null;
            try {
                String root = DocumentsContract.getTreeDocumentId(tree);
                // The copy only starts when default.xbe sits at the top level of the picked tree.
                if (!hasXbe(tree, root)) {
                    err = "esa carpeta no tiene default.xbe (si tienes un .iso, usa el boton ISO)";
                } else {
                    dest.mkdirs();
                    // The root's canonical path is computed once and passed down, so each file can
                    // be checked against it.
                    copyTree(tree, root, dest, dest.getCanonicalPath(), total, info);
                    // Copying returns quietly on cancel, so the flag is checked afterwards to
                    // report it as an error.
                    if (cancelImport) err = "copia cancelada";
                }
            } catch (Exception e) {
                // Some exceptions have no message, so the class name from toString is shown
                // instead.
                err = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            final String fin = err;
            runOnUiThread(() -> {
                dlg.dismiss();
                if (fin == null) {
                    path.setText(dest.getPath());
                    // Bytes shifted right by 20 gives whole MiB; for example 3,221,225,472 bytes
                    // shows as 3072 MB.
                    status.setText("Listo: " + (total[0] >> 20) + " MB copiados dentro de la app.");
                } else {
                    status.setText("No se pudo copiar el juego: " + fin);
                }
            });
        }).start();
    }

    // Checks only the first level of the picked tree for default.xbe.
    private boolean hasXbe(Uri tree, String root) {
        // Lists only the direct children of root and compares display names without regard to
        // case.
        Uri url = DocumentsContract.buildChildDocumentsUriUsingTree(tree, root);
        try (Cursor c = getContentResolver().query(url,
                new String[] {DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            // A null cursor from the provider counts as no match, giving false.
            while (c != null && c.moveToNext())
                if ("default.xbe".equalsIgnoreCase(c.getString(0))) return true;
        }
        return false;
    }

    /**
     * Copies one directory level of the tree into dir and recurses into subdirectories depth
     * first.
     */
    private void copyTree(Uri tree, String doc, File dir, String rootPath,
            long[] total, TextView info) throws IOException {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, doc);
        // Rows are collected first so the cursor is closed before recursing, and no cursor stays
        // open across the nested queries.
        ArrayList<String[]> items = new ArrayList<>();
        try (Cursor c = getContentResolver().query(children, new String[] {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            while (c != null && c.moveToNext())
                items.add(new String[] {c.getString(0), c.getString(1), c.getString(2)});
        }
        // The cancel flag is checked before each entry, so a cancel stops both the current level
        // and every level above it.
        for (String[] it : items) {
            if (cancelImport) return;
            // A hostile provider could hand back a name like "../../x": only
            // plain components are allowed inside the tree.
            if (it[1] == null || it[1].contains("/")
                    || it[1].equals(".") || it[1].equals("..")) continue;
            File out = new File(dir, it[1]);
            // The canonical path must start with root plus a separator, so anything that resolves
            // to the root itself or outside it is skipped.
            if (!out.getCanonicalPath().startsWith(rootPath + File.separator)) continue;
            // Directories are found by their MIME type rather than by name.
            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(it[2])) {
                out.mkdirs();
                copyTree(tree, it[0], out, rootPath, total, info);
            } else {
                copyFile(DocumentsContract.buildDocumentUriUsingTree(tree, it[0]), out, it[1], total, info);
            }
        }
    }

    private void copyFile(Uri uri, File out, String name, long[] total, TextView info)
            throws IOException {
        // Both streams are closed by try-with-resources, even when the null check below throws.
        try (InputStream in = getContentResolver().openInputStream(uri);
                OutputStream os = new FileOutputStream(out)) {
            // openInputStream may return null; that aborts the whole import with the file's name
            // in the message.
            if (in == null) throw new IOException("no pude leer " + name);
            // 1 MiB buffer; the counter in total keeps growing across all files, so the progress
            // shows the running total, not this file's size.
            byte[] buf = new byte[1 << 20];
            int n;
            // Starting at 0 means the first chunk almost always updates the dialog at once.
            long lastUi = 0;
            while (!cancelImport && (n = in.read(buf)) != -1) {
                os.write(buf, 0, n);
                total[0] += n;
                long now = SystemClock.uptimeMillis();
                // The 300 ms gate limits UI posts to about three per second, however fast chunks
                // arrive.
                if (now - lastUi > 300) {      // avoid flooding the UI thread
                    final String msg = name + "\n" + (total[0] >> 20) + " MB copiados";
                    runOnUiThread(() -> info.setText(msg));
                    lastUi = now;
                }
            }
        }
        if (cancelImport) out.delete();        // no dejar un archivo a medias
    }

    // The launcher remembers the last path between runs.
    private File file() {
        // play() writes all settings here; readSaved checks this file first.
        return new File(getExternalFilesDir(null), "launcher.txt");
    }

    /**
     * A second file that readSaved checks after launcher.txt; this file never writes it.
     */
    private File lastFile() {
        return new File(getExternalFilesDir(null), "launcher_last.txt");
    }

    /**
     * Returns the value after "key=" from the first file that has the key, trimmed, or "" when
     * neither has it.
     */
    private String readSaved(String key) {
        // A missing or unreadable file throws and is skipped, so launcher.txt wins whenever both
        // files have the key.
        for (File f : new File[] {file(), lastFile()})
            try {
                for (String line : new String(Files.readAllBytes(f.toPath()),
                        StandardCharsets.UTF_8).split("\n"))
                    if (line.startsWith(key + "="))
                        return line.substring(key.length() + 1).trim();
            } catch (Exception ignored) {
            }
        return "";
    }

    private static boolean hasGame(File dir) {
        if (new File(dir, "default.xbe").exists()) return true;
        File[] kids = dir.listFiles();
        if (kids != null)
            for (File f : kids)
                if (f.isFile() && f.getName().toLowerCase().endsWith(".iso")) return true;
        return false;
    }

    // Returns why a source does not work, or null when it looks valid.
    private String problemWith(String value) {
        // An empty path fails before any file access.
        if (value.isEmpty()) return "elige un ISO o una carpeta con los botones";
        // For a content URI, opening a read descriptor shows whether the persisted grant still
        // works.
        if (value.startsWith("content://")) {   // granted via the picker
            try (ParcelFileDescriptor pfd =
                    getContentResolver().openFileDescriptor(Uri.parse(value), "r")) {
                return pfd != null ? null : "no se pudo abrir el archivo";
            } catch (Exception e) {
                return "ya no tengo acceso a ese archivo, elige el ISO otra vez ("
                        + e.getMessage() + ")";
            }
        }
        File dir = new File(value);
        // A file must end in .iso or .xbe, case-insensitively; "/sdcard/Game.ISO" passes because
        // the value is lowercased first. A directory needs default.xbe or a top-level .iso.
        boolean ok = dir.isFile() ? value.toLowerCase().matches(".*\\.(iso|xbe)")
                : dir.isDirectory() && hasGame(dir);
        if (ok) return null;
        if (!dir.exists()) return "esa ruta no existe o la app no puede leerla: usa los botones ISO o Carpeta";
        if (dir.isDirectory()) return "la carpeta no tiene default.xbe ni ningun .iso";
        return "el archivo no es .iso ni .xbe";
    }

    /**
     * Validates the path, saves every setting, and only then runs the save sync and starts the
     * game.
     */
    private void play() {
        String value = path.getText().toString().trim();
        String problem = problemWith(value);
        if (problem != null) {
            status.setText("Ruta no valida: " + problem + "\n" + value);
            return;
        }
        // The file is overwritten whole, with one key=value per line, matching the keys readSaved
        // looks up in onCreate and loadMap.
        try (FileOutputStream os = new FileOutputStream(file())) {
            os.write(("game_path=" + value
                    + "\nfps_counter=" + (fps.isChecked() ? 1 : 0)
                    + "\nshow_resolution=" + (resolution.isChecked() ? 1 : 0)
                    + "\nconsole_language=" + language
                    + "\npad_map=" + mapText()
                    + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            status.setText("No pude guardar: " + e.getMessage());
            return;
        }
        // Save sync runs off the UI thread, then the game activity is
        // launched by explicit name.
        playButton.setEnabled(false);
        // The button stays disabled until the activity finishes, so play cannot be started twice.
        status.setText("Buscando saves...");
        // SavesSync runs off the UI thread, and the game starts only after it returns.
        new Thread(() -> {
            SavesSync.restoreMissing(getApplicationContext());
            runOnUiThread(() -> {
                Intent game = new Intent();
                // The game is started by explicit class name in this package, then the launcher
                // finishes so going back does not return to it.
                game.setClassName(getPackageName(), GAME_ACTIVITY);
                startActivity(game);
                finish();
            });
        }).start();
    }

    // Slot (0..15) de un keycode de android.view. Devuelve -1 si el keycode
    // no es uno de los 16 botones mapeables.
    private static int slotOfKey(int keyCode) {
        // The numbers match SRC_NAMES positions, and L2/R2 (6 and 7) are the same slots the analog
        // trigger axes pick in pickSource.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A: return 0;
            case KeyEvent.KEYCODE_BUTTON_B: return 1;
            case KeyEvent.KEYCODE_BUTTON_X: return 2;
            case KeyEvent.KEYCODE_BUTTON_Y: return 3;
            case KeyEvent.KEYCODE_BUTTON_R1: return 4;
            case KeyEvent.KEYCODE_BUTTON_L1: return 5;
            case KeyEvent.KEYCODE_BUTTON_L2: return 6;
            case KeyEvent.KEYCODE_BUTTON_R2: return 7;
            case KeyEvent.KEYCODE_DPAD_UP: return 8;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 9;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 10;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 11;
            case KeyEvent.KEYCODE_BUTTON_START: return 12;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return 13;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return 14;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return 15;
            default: return -1;
        }
    }
}
