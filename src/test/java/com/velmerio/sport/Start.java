package com.velmerio.sport;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.velmerio.sport.activity.MainActivity_;

import org.junit.Test;
import org.robolectric.Robolectric;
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
        return "stubs/data.json";
    }

    @Test
    public void start() throws Exception {
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        ListView list = screen.findViewById(R.id.mListView);
        waitFor(() -> list.getChildCount() > 0);

        List<String> texts = new ArrayList<>();
        texts(screen, texts);
        System.out.println(String.join("\n", texts));

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
