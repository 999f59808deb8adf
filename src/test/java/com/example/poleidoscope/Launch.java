/*
 * Drives MainActivity through create, start, resume and visible, then runs the main looper until
 * idle so the welcome dialog and the menu exist. It then prints the toolbar title, each menu item
 * and the dialog's text. The activity's screen and the dialog's own window are drawn onto one
 * bitmap, with the dialog centred over a dimmed screen, and the bitmap is saved as a PNG.
 */
package com.example.poleidoscope;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Starts the app as a user does, on Robolectric as the device, and prints the first screen: the
 * action bar, its menu and the welcome dialog. Writes the screen to target/screen.png.
 * Not part of the test run; started with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("  menu: " + menu.getItem(i).getTitle()
                    + (activity.findViewById(menu.getItem(i).getItemId()) != null ? " (in the bar)" : " (overflow)"));
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Dialog: " + ((TextView) dialog.findViewById(R.id.alertTitle)).getText());
        System.out.println("  " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        System.out.println("  [" + dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText() + "]");

        View screen = activity.getWindow().getDecorView();
        // The dialog has its own window, outside the activity's decor view, so it is drawn
        // separately.
        View window = dialog.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // Black at alpha 0x99, about 60 percent, dims the screen behind the dialog.
        canvas.drawColor(0x99000000);
        canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
        window.draw(canvas);
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }
}
