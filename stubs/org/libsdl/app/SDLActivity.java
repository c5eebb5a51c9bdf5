/*
 * Stand-in for the game activity. The real one is the native game, which these machines lack; this
 * plain activity only lets the launcher's play job end in a real activity of the app.
 */
package org.libsdl.app;

import android.app.Activity;

public class SDLActivity extends Activity {
}
