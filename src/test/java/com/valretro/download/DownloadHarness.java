package com.valretro.download;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.android.providers.media.MediaProvider;
import com.sun.net.httpserver.HttpServer;
import com.valretro.download.api.DownloadInfo;
import com.valretro.download.api.DownloadManager;
import com.valretro.download.api.TaskListView;
import com.valretro.download.core.DownloadService;
import com.valretro.download.core.Plan;
import com.valretro.juicer.proxy.Proxy;
import com.valretro.juicer.proxy.ProxyActivity;
import com.valretro.juicer.view.JListView;
import com.velvino.activity.DownloadActivity;
import com.velvino.testing.LocalServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the engine the way the app does: the downloads screen (DownloadActivity in juicer's
 * ProxyActivity) with its TaskListView, the intents DownloadManager sends delivered to one
 * DownloadService, the main looper idled in between, a local HTTP server, and the media provider
 * stand-in registered for MediaStore.
 */
class DownloadHarness implements AutoCloseable {

    static final int[] BUTTONS = {R.id.play, R.id.start, R.id.pause, R.id.finish, R.id.resolution, R.id.more};
    static final String[] NAMES = {"play", "start", "pause", "finish", "resolution", "more"};

    final Application app = RuntimeEnvironment.getApplication();
    final LocalServer server = new LocalServer();
    final ActivityController<ProxyActivity> screen;
    final ProxyActivity activity;
    DownloadService service;
    private int startId;

    DownloadHarness() throws IOException {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        screen = Robolectric.buildActivity(ProxyActivity.class, Proxy.createIntent(app, DownloadActivity.class)).setup();
        activity = screen.get();
    }

    /** Adds a download as the add dialog's OK does, and returns its plan id. */
    long add(String url, String fileName) {
        DownloadInfo info = new DownloadInfo();
        info.url = url;
        info.fileName = fileName;
        info.headers = new HashMap<>();
        DownloadManager.add(activity, info);
        return Plan.getPlanList().get(0).getId();
    }

    Plan await(long id, String status) {
        pump(() -> Plan.getPlan(id) != null && status.equals(Plan.getPlan(id).status));
        return Plan.getPlan(id);
    }

    /** Delivers started service intents and idles the main looper until done, for 30 s at most. */
    void pump(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) service = Robolectric.buildService(DownloadService.class, intent).create().get();
                service.onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The plan's row as the task list shows it now, or null. */
    View row(long id) {
        TaskListView taskList = activity.findViewById(com.valretro.R.id.list);
        taskList.getData();
        JListView list = (JListView) taskList.getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((JListView.ListItem) list.getAdapter().getItem(i)).viewData.getLongValue("id") == id) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }

    /** The row's shown buttons, e.g. "[pause, more]". */
    String buttons(long id) {
        View row = row(id);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < BUTTONS.length; i++) {
            View button = row.findViewById(BUTTONS[i]);
            if (button != null && button.getVisibility() == View.VISIBLE) shown.add(NAMES[i]);
        }
        return shown.toString();
    }

    void click(long id, int button) {
        row(id).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    byte[] target(Plan plan) throws IOException {
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(plan.targetUri))) {
            return IOUtils.toByteArray(in);
        }
    }

    /** Files under dir that this process still holds open (Linux /proc), e.g. "[]". */
    static String openFilesUnder(String dir) throws IOException {
        List<String> open = new ArrayList<>();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            for (Path fd : (Iterable<Path>) fds::iterator) {
                try {
                    String target = Files.readSymbolicLink(fd).toString();
                    if (target.startsWith(new File(dir).getPath())) open.add(target);
                } catch (IOException e) {
                    // closed while listed
                }
            }
        }
        return open.toString();
    }

    static byte[] bytes(long seed, int size) {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }

    @Override
    public void close() {
        screen.pause().stop().destroy();
        server.close();
    }

    /**
     * One file whose plain GET sends the first half and then stalls until close(), while a
     * "Range: bytes=N-" request gets the rest at once. Keeps the Range headers it was sent.
     */
    static class GatedFile implements AutoCloseable {
        final List<String> ranges = new CopyOnWriteArrayList<>();
        private final CountDownLatch gate = new CountDownLatch(1);
        private final HttpServer server;

        GatedFile(byte[] body) throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", exchange -> {
                String range = exchange.getRequestHeaders().getFirst("Range");
                ranges.add(String.valueOf(range));
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                if (range != null) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                }
                exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
                int half = range == null ? body.length / 2 : body.length;
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body, from, half - from);
                    out.flush();
                    if (gate.await(20, TimeUnit.SECONDS)) out.write(body, half, body.length - half);
                } catch (IOException | InterruptedException e) {
                    // the client went away
                }
                exchange.close();
            });
            server.start();
        }

        String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/file.bin";
        }

        /** Lets the stalled plain GET send its second half. */
        void open() {
            gate.countDown();
        }

        @Override
        public void close() {
            open();
            server.stop(0);
        }
    }

    /**
     * One file over plain GETs: each of the first `stalled` requests sends half of it and waits
     * until open(n) lets request n (counted from 0) send the rest; later requests get it all at
     * once. Counts the requests, and those answered in full.
     */
    static class StalledFile implements AutoCloseable {
        final AtomicInteger requests = new AtomicInteger();
        final AtomicInteger sent = new AtomicInteger();
        private final CountDownLatch[] gates;
        private final HttpServer server;

        StalledFile(byte[] body, int stalled) throws IOException {
            gates = new CountDownLatch[stalled];
            for (int i = 0; i < stalled; i++) gates[i] = new CountDownLatch(1);
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", exchange -> {
                int n = requests.getAndIncrement();
                int half = n < stalled ? body.length / 2 : body.length;
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body, 0, half);
                    out.flush();
                    if (half == body.length || gates[n].await(20, TimeUnit.SECONDS)) {
                        out.write(body, half, body.length - half);
                        out.flush();
                        sent.incrementAndGet();
                    }
                } catch (IOException | InterruptedException e) {
                    // the client went away
                }
                exchange.close();
            });
            server.start();
        }

        String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.ts";
        }

        void open(int request) {
            gates[request].countDown();
        }

        @Override
        public void close() {
            for (CountDownLatch gate : gates) gate.countDown();
            server.stop(0);
        }
    }
}
