/*
 * Hosts the app under Robolectric the way a device would. host resets process-wide statics, starts
 * a local StationServer that the app reaches through the http proxy properties, creates
 * AudioService and AudioCacheService, and registers their binders so that the app's bindService
 * calls connect. launch opens the launcher activity. pump then idles the main looper and hands
 * each started service intent to its service, because Robolectric only records those intents.
 * await repeats pump with short sleeps so background threads can finish. unhost tears down
 * screens, server and services, and RadioScreenTest reuses these helpers and fields.
 */
package fine.radio.bigband;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import station.StationServer;

/**
 * Starts the app as its Android host would, under Robolectric: `mvn -q test -Dtest=RadioHost`.
 * Robolectric neither starts services nor connects bindings, so this class does that part and no
 * more; the tests use the same helpers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadioHost {
    /**
     * The host and port that the StationServer answers as; the app's station requests reach it
     * through the proxy settings set in host.
     */
    static final String STATION = "bigband.example.com:8000";

    StationServer server;
    ServiceController<AudioService> audio;
    ServiceController<AudioCacheService> cache;
    /**
     * The intents registered in bind; pump skips any started intent that filter-equals one of
     * them.
     */
    final List<Intent> binds = new ArrayList<>();
    /**
     * Every screen that launch opens, kept so that unhost can take each one down.
     */
    final List<ActivityController<Radio252510>> screens = new ArrayList<>();
    /**
     * Grows by one for each delivered start, so every onStartCommand call gets its own id.
     */
    private int startId;

    /** Starts the station stand-in, points the app at it by the proxy settings, binds both services. */
    void host() throws Exception {
        // A new process: no broadcast receivers or cache maps left from an earlier run in this JVM.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Clears the static map registry of AudioCacheService for the same reason.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "mapRegistry", null);
        server = new StationServer(STATION, 128, "In the Mood").start();
        // With these properties set, the app's HTTP connections go to the local server, whatever
        // host the station address names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // Every station plays as a live stream.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
        Application app = RuntimeEnvironment.getApplication();
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // The app's own bind intent must match this one, START action included, to receive the
        // binder.
        bind(new Intent("fine.radio.bigband.audio.action.START", null, app, AudioService.class), audio.get());
        bind(new Intent(app, AudioCacheService.class), cache.get());
    }

    private void bind(Intent intent, Service service) {
        binds.add(intent);
        // The binder returned by onBind is stored for this intent, so a later bindService from the
        // app gets it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(service, service.getClass()), service.onBind(intent));
    }

    @After
    public void unhost() {
        // Screens are taken down before the services they may be bound to are destroyed.
        for (ActivityController<Radio252510> screen : screens) {
            screen.pause().stop().destroy();
        }
        // Only host sets server, and host creates both services right after, so a null server
        // means there is nothing else to destroy.
        if (server != null) {
            server.stop();
            audio.destroy();
            cache.destroy();
        }
        // The properties are cleared even when host never ran, so later tests in the same JVM
        // connect directly.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    ActivityController<Radio252510> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs the activity up to resumed, and pump then delivers any services the screen
        // started while doing so.
        ActivityController<Radio252510> screen = Robolectric.buildActivity(Radio252510.class, launcher).setup();
        screens.add(screen);
        pump();
        return screen;
    }

    /** Runs the main looper and hands every started intent to its service until nothing is left. */
    void pump() {
        Application app = RuntimeEnvironment.getApplication();
        // At most 50 rounds, so a service that keeps starting itself cannot hang the test; the
        // loop returns as soon as no started intent is left.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (isBind(intent)) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Delivered on the test thread with flags 0, in place of the system call to
                // onStartCommand.
                audio.get().onStartCommand(intent, 0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.get().onStartCommand(intent, 0, ++startId);
            } else {
                // Any other component is taken to be an IntentService, such as the playlist
                // manager, and is run in a fresh instance that is then destroyed.
                handleIntentService(intent, name);
            }
        }
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : binds) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void handleIntentService(Intent intent, String name) {
        try {
            Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(name);
            Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pumps until the condition holds, letting background threads (network, tasks) run. */
    void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Waits up to 200 × 25 ms, about 5 s; the final pump still delivers the last round's work,
        // even when the condition already held on entry.
        for (int n = 0; n < 200 && !condition.getAsBoolean(); n++) {
            pump();
            Thread.sleep(25);
        }
        pump();
    }

    static String text(View root, int id) {
        TextView view = root.findViewById(id);
        return view.getText().toString();
    }

    /**
     * Only children the RecyclerView has attached are read, so this lists the visible rows, each
     * as "title | description".
     */
    static List<String> rows(Radio252510 screen) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int n = 0; n < list.getChildCount(); n++) {
            View row = list.getChildAt(n);
            rows.add(text(row, R.id.row_title) + " | " + text(row, R.id.row_description));
        }
        return rows;
    }

    static boolean shows(Radio252510 screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The start: opens the screen, taps the first station, waits for it to play and prints the screen. */
    @Test
    public void start() throws Exception {
        host();
        Radio252510 screen = launch().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        await(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        await(() -> audio.get().isPlaying());

        System.out.println("Title:    " + screen.getSupportActionBar().getTitle());
        for (String row : rows(screen)) {
            System.out.println("Station:  " + row);
        }
        System.out.println("Playing:  " + text(screen.getWindow().getDecorView(), R.id.track_title)
                + "  " + text(screen.getWindow().getDecorView(), R.id.time_current));
        System.out.println("Buttons:  play " + shows(screen, R.id.play) + ", pause " + shows(screen, R.id.pause)
                + ", stop " + shows(screen, R.id.stop));
        picture(screen);
    }

    private static void picture(Radio252510 screen) {
        try {
            View root = screen.getWindow().getDecorView();
            // The size is at least 1 × 1, because createBitmap rejects a zero width or height, as
            // when the window was never laid out.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/radio.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture:  " + file.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("Picture:  not drawn here (" + e + ")");
        }
    }
}
