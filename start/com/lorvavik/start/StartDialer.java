/*
 * Runs the dialer end to end on a fixed 480 by 800 dp mdpi screen, with native graphics so that
 * drawing yields real pixels. Each key press is followed by settle so its work finishes before the
 * next press, and a longer settle lets the list and the place text catch up before anything is
 * printed or drawn.
 */
package com.lorvavik.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvavik.TestPhone;
import com.lorvavik.ibohao.IbohaoActivity;
import com.lorvavik.ibohao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start, not a test: runs the dialer (IbohaoActivity) under Robolectric with the provider
 * stand-in seeded from stubs/sample-data.txt (or -Dseed=FILE), types -Ddigits on the dial pad,
 * prints the rows the list shows and writes the screen to -Dpng (target/dialer.png).
 * mvn -q test -Dtest=StartDialer [-Ddigits=9426] [-Dseed=FILE] [-Dpng=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartDialer {
    /**
     * KEYS and KEY_IDS run in parallel: a typed character's index in KEYS picks the button. So '9'
     * is index 9, which is R.id.nine, and '*' is index 10, which is R.id.star; a character outside
     * KEYS gives -1 and an ArrayIndexOutOfBoundsException.
     */
    private static final String KEYS = "0123456789*#";
    private static final int[] KEY_IDS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four,
        R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.pound};

    @Test
    public void start() throws Exception {
        String seed = System.getProperty("seed", "stubs/sample-data.txt");
        TestPhone.install(new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8));
        IbohaoActivity activity = Robolectric.buildActivity(IbohaoActivity.class).setup().get();
        TestPhone.settle(1500);
        for (char key : System.getProperty("digits", "").toCharArray()) {
            activity.findViewById(KEY_IDS[KEYS.indexOf(key)]).performClick();
            TestPhone.settle(300);
        }
        TestPhone.settle(3000);
        TextView digits = activity.findViewById(R.id.digits);
        TextView place = activity.findViewById(R.id.digits_loc);
        System.out.println("Typed: " + digits.getText() + "  " + place.getText());
        ListView list = activity.findViewById(R.id.call_log_list);
        // Only rows the ListView has laid out as children are printed, not rows scrolled out of
        // view.
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getChildAt(i), row);
            System.out.println(row.toString().trim());
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; at mdpi one dp is one pixel.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/dialer.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);
    }

    /**
     * Walks the views depth-first: each visible TextView with text adds that text and two spaces,
     * and each ViewGroup passes on its children in order. A row therefore prints its texts in tree
     * order.
     */
    private static void texts(View view, StringBuilder row) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            row.append(((TextView) view).getText()).append("  ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }
}
