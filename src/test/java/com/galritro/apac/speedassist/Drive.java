/*
 * A runnable host for a scripted drive, not a regular test. It boots the app under Robolectric
 * with a Host and switches the screen to a manual limit. It then replays the timed lines of a
 * drive file through Host.advance, gps and fix. After each line it prints what the speed text,
 * unit, limit, speedometer image and sound players show. The drawn window is saved as a PNG at the
 * end.
 */
package com.galritro.apac.speedassist;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galritro.apac.speedassist.service.SpeedAssistService;
import com.galritro.apac.speedassist.ui.SpeedAssistActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host part of the start command (tools/start.sh), kept out of the test run: starts the app as
 * Android would (its Application, the launcher activity, the services it starts), sets the limit
 * (-Dlimit, 60), delivers the GPS fixes of the drive file (-Ddrive, stubs/drive.txt), prints what
 * the main screen shows after each, and writes the screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Drive {

    @Test
    public void drive() throws Exception {
        Host host = new Host();
        // Gives the app's start-up threads about 3 s, draining the main looper between waits,
        // before the launcher activity is built.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            host.idle();
        }
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // setup() takes the activity through create, start, resume and visible.
        SpeedAssistActivity screen = Robolectric.buildActivity(SpeedAssistActivity.class, launch).setup().get();
        // Creates and starts the services that the Application and the activity asked for.
        host.runServices();
        CheckBox automatic = screen.findViewById(R.id.speedOptionAuto);
        // Unchecks automatic limit selection so the manual limit clicked next is the one in force.
        if (automatic.isChecked()) automatic.performClick();
        host.advance(200);
        // The limit value itself is used as the view id, so the button for limit 60 must carry id
        // 60.
        screen.findViewById(Integer.parseInt(System.getProperty("limit", "60"))).performClick();
        host.advance(200);

        // Drive time in milliseconds, matched against the shadow clock.
        long now = 0;
        for (String line : Files.readAllLines(Path.of(System.getProperty("drive", "stubs/drive.txt")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            // Line format is "<seconds> <km/h or lost>". For example, "12 65" advances the clock
            // to 12000 ms, turns GPS on and sends a 65 km/h fix.
            String[] fix = line.trim().split("\\s+");
            long at = Long.parseLong(fix[0]) * 1000;
            // Advances by the gap from the previous line, so the file's times must be in ascending
            // order.
            host.advance(at - now);
            now = at;
            if (fix[1].equals("lost")) {
                // "lost" turns the GPS provider off instead of sending a fix.
                host.gps(false);
            } else {
                host.gps(true);
                host.fix(Float.parseFloat(fix[1]));
            }
            // For example, "  12s GPS 65    | speed …", with the seconds right-aligned to three
            // places and the GPS column padded to six.
            System.out.println(String.format("%3ds GPS %-6s| %s", at / 1000, fix[1], state(host, screen)));
        }

        View root = screen.getWindow().getDecorView();
        // Finishes pending drawable state transitions so the picture shows their final state.
        root.jumpDrawablesToCurrentState();
        // Sized from the laid-out window; createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen written to target/main-screen.png");
    }

    private static String state(Host host, SpeedAssistActivity screen) {
        ImageView speedo = screen.findViewById(R.id.speedo);
        // Gets the speedometer's image name from the resource id that the drawable was created
        // from; the common prefix is stripped below.
        String image = screen.getResources().getResourceEntryName(shadowOf(speedo.getDrawable()).getCreatedFromResId());
        SpeedAssistService service = host.service(SpeedAssistService.class);
        // The alert and GPS-regained players are reported only while they are playing.
        return "speed " + ((TextView) screen.findViewById(R.id.textViewCurrentSpeed)).getText()
                + " " + ((TextView) screen.findViewById(R.id.txtUnit)).getText()
                + ", limit " + ((TextView) screen.findViewById(R.id.speedText)).getText()
                + ", speedo " + image.replace("speed_assist_speedo_", "")
                + (service.alertPlayer.isPlaying() ? ", ALERT: siren on" : "")
                + (service.regainGPSPlayer.isPlaying() ? ", GPS regained sound" : "");
    }
}
