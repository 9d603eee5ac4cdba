/*
 * The start (not a test): `mvn test -Dtest=StartApp`. It sets up the phone, the bike and the
 * server stand-ins, resolves the manifest's MAIN/LAUNCHER intent and starts that activity as a
 * phone's launcher would, brings each activity the app starts to the front, runs the app's clock for some seconds
 * (-Dstart.seconds, 8 by default), prints each screen that comes to the front with the texts it
 * shows, and saves the last screen as target/start/last-screen.png.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> tasks = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        Phone.setUp(app, 24.1477, 120.6736);
        Server server = Server.start();
        server.setWeather("Taichung City", "Sunny", 1);
        Bike bike = new Bike("RHINO-E1", "C4:7F:51:00:12:34");
        System.out.println("The bike " + bike.name + " (" + bike.address + ") is switched on.");

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo main = app.getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(app, main.activityInfo.name);
        open(launcher);

        long seconds = Long.getLong("start.seconds", 8);
        for (long waited = 0; waited < seconds * 1000; waited += 100) {
            Phone.run(100);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                    open(next);
                } else {
                    System.out.println("(the app asks the phone for " + next.getAction() + ")");
                }
            } else if (!tasks.isEmpty() && tasks.peek().get().isFinishing()) {
                tasks.pop().pause().stop().destroy();
                if (!tasks.isEmpty()) {
                    tasks.peek().restart().start().resume();
                    show(tasks.peek().get());
                }
            }
        }
        if (!tasks.isEmpty()) {
            System.out.println("After " + seconds + " s:");
            show(tasks.peek().get());
            save(tasks.peek().get(), new File("target/start/last-screen.png"));
        }
        bike.powerOff();
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws ClassNotFoundException {
        if (!tasks.isEmpty()) {
            ActivityController<? extends Activity> top = tasks.peek();
            top.pause().stop();
            if (top.get().isFinishing()) {
                tasks.pop().destroy();
            }
        }
        // A new activity instance is always pushed on top, whatever the intent's flags or the
        // manifest's launch mode, and the old top is paused and stopped before it is created. On a
        // phone the old one stops only after the new one resumes, clear-top and single-top
        // launches reuse instances, and results for startActivityForResult come back; none of that
        // happens here.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        tasks.push(controller);
        Phone.run(100);
        show(controller.get());
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        texts(activity.getWindow().getDecorView(), "");
    }

    private static void texts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            System.out.println(indent + ((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The last screen is saved as " + file);
    }
}
