package co.alberia.japantales;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric, and no more: a fresh process with mounted
 * storage, the services the app starts run one intent after another (an IntentService that stops
 * itself after its last intent is destroyed), the binders it binds to handed over, the device's
 * media player told what a data source holds (the WAV header's duration; a stream plays until it is
 * stopped, and a network source takes a moment to prepare), and the loopers idled.
 */
final class Host {

    static final String PLAYLIST_FILE = "Audio253645_playlist.json";
    /** Milliseconds a network source takes to prepare. */
    static final int PREPARATION_DELAY = 300;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private final Set<Intent> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    private int startId;
    ActivityController<Audio253645> screen;

    Host() {
        Audio253645_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio253645_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An asset's file descriptor is known by where the asset starts in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String name = nameOf(source);
            Integer duration = durationOf(name);
            if (duration == null) {
                return null;
            }
            // A network source takes a moment to prepare.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration, name.startsWith("http") ? PREPARATION_DELAY : 0);
            if (duration == -1) {
                // A stream has no end: its next event falls due beyond any run, so it never completes.
                info.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
            }
            return info;
        });
        // The intents the screen binds with; a play request may bind to the player too.
        handOver(new Intent("co.alberia.japantales.audio.action.START", null, app, AudioService.class));
        handOver(new Intent(app, AudioCacheService.class));
        Intent play = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(play.getComponent(), service(AudioService.class).onBind(play));
    }

    private void handOver(Intent intent) {
        Service service = controller(intent.getComponent().getClassName()).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        bindIntents.add(intent);
    }

    /** Launches the audio screen and lets it settle. */
    Audio253645 start() {
        screen = Robolectric.buildActivity(Audio253645.class).setup();
        settle();
        return screen.get();
    }

    <T extends Service> T service(Class<T> cls) {
        return cls.cast(controller(cls.getName()).get());
    }

    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    /** Runs the started intents; destroys the intent services done with their last one. */
    private boolean runServices() {
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists the binds with the starts: a bind is no start.
            if (!seen.add(intent) || bindIntents.stream().anyMatch(intent::filterEquals)) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            controller(name).withIntent(intent).startCommand(0, ++startId);
            lastStartIds.put(name, startId);
            ran = true;
        }
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> i = services.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<String, ServiceController<? extends Service>> entry = i.next();
            Service service = entry.getValue().get();
            ShadowService shadow = shadowOf(service);
            if (service instanceof IntentService && shadow.isStoppedBySelf()
                    && Integer.valueOf(shadow.getStopSelfId()).equals(lastStartIds.get(entry.getKey()))) {
                entry.getValue().destroy();
                i.remove();
                ran = true;
            }
        }
        return ran;
    }

    private boolean step() {
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        busy |= runServices();
        if (!busy) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return busy;
    }

    /** Plays Android's part until nothing has happened for a fifth of a second. */
    void settle() {
        for (int quiet = 0; quiet < 20; ) {
            quiet = step() ? 0 : quiet + 1;
        }
    }

    /** Plays Android's part until the condition holds. */
    void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            step();
        }
    }

    /** Lets time pass on the main thread, as the player and the timers see it. */
    void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }

    void click(int viewId) {
        screen.get().findViewById(viewId).performClick();
        settle();
    }

    View row(int position) {
        RecyclerView recycler = (RecyclerView) screen.get().findViewById(R.id.recycler);
        recycler.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    MenuItem menuItem(int id) {
        return ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    void selectMenuItem(int id) {
        screen.get().onOptionsItemSelected(menuItem(id));
        settle();
    }

    /** The entry of the group in a row's context menu, or null when the menu has none. */
    MenuItem contextItem(int position, int group) {
        ContextMenu menu = new ContextMenuBuilder(screen.get());
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    void selectContextItem(int position, int group) {
        screen.get().onContextItemSelected(contextItem(position, group));
        settle();
    }

    /** The playlist the app has saved. */
    JSONObject savedPlaylist() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(PLAYLIST_FILE).toPath()), "UTF-8"));
    }

    /** Replaces the playlist the app has saved. */
    void savePlaylist(JSONObject playlist) throws Exception {
        Files.write(app.getFileStreamPath(PLAYLIST_FILE).toPath(), playlist.toString().getBytes("UTF-8"));
    }

    /** Stops the screen and the services, as the process ends. */
    void close() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String nameOf(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The duration a WAV source's header gives, -1 for a stream, null when it can't be read. */
    private static Integer durationOf(String name) {
        try {
            byte[] header = new byte[44];
            try (InputStream in = open(name)) {
                int read = 0;
                for (int n; read < 44 && (n = in.read(header, read, 44 - read)) > 0; ) {
                    read += n;
                }
                if (read < 44) {
                    return null;
                }
            }
            long size = littleEndian(header, 40) & 0xffffffffL;
            return (size == 0xffffffffL) ? -1 : (int) (size * 1000 / littleEndian(header, 28));
        } catch (IOException e) {
            return null;
        }
    }

    private static InputStream open(String name) throws IOException {
        if (name.startsWith("asset@")) {
            RandomAccessFile ap = new RandomAccessFile("target/resources.ap_", "r");
            ap.seek(Long.parseLong(name.substring("asset@".length())));
            return new FileInputStream(ap.getFD()) {
                @Override
                public void close() throws IOException {
                    ap.close();
                }
            };
        }
        if (name.startsWith("http")) {
            return new URL(name).openStream();
        }
        return new FileInputStream(new File(name));
    }

    private static int littleEndian(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }
}
