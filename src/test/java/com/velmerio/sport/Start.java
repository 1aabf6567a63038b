package com.velmerio.sport;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: the app's main screen against the server stand-in with stubs/data.json. Prints the
 * screen's texts and saves it as target/start.png. Run with: mvn -q test -Dtest=Start
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
    @Override
    protected String data() {
        // signIn reads this file through data(), so this test uses other data than the rest.
        return "stubs/data.json";
    }

    @Test
    public void start() throws Exception {
        View screen = openMain().getWindow().getDecorView();

        List<String> texts = new ArrayList<>();
        texts(screen, texts);
        System.out.println(String.join("\n", texts));

        // openMain has laid out the decor view, so its size is not zero; the native graphics mode
        // makes draw give real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // target/ must already exist; a Maven build makes it.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts of the shown TextViews under the view, in order. */
    private static void texts(View view, List<String> out) {
        // Views that are not VISIBLE are skipped, together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
