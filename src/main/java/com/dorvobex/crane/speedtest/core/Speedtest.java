package com.dorvobex.crane.speedtest.core;

import com.dorvobex.crane.speedtest.core.base.XmlParser;
import com.dorvobex.crane.speedtest.core.config.SpeedtestConfig;
import com.dorvobex.crane.speedtest.core.download.GetBestDownload;
import com.dorvobex.crane.speedtest.core.getIP.Client;
import com.dorvobex.crane.speedtest.core.getIP.Server;
import com.dorvobex.crane.speedtest.core.log.LogUtil;
import com.dorvobex.crane.speedtest.core.serverSelector.TestPoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

/**
 * The test engine. start runs the stages of the config's test order on a thread of its own:
 * I (client info), P (server choice), D (download), U (upload) and _ (a one-second pause), then
 * reports onDone. A stage that fails reports onCriticalFailure with the stage's code and ends the
 * run; after abort nothing more is reported.
 */
public class Speedtest {

    private static final String TAG = "Speedtest";

    /**
     * Error codes of the stages I, P, D and U, in that order, starting at 1.
     */
    private static final String STAGES_WITH_CODES = "IPDU";

    /**
     * A download or upload ends at this time on a slow link, before all its data is moved.
     */
    private static final long TRANSFER_TIME_CAP_MS = 15000;

    /**
     * Meter recomputes the current speed and reports at most once per this span, and it checks the
     * time only when bytes arrive.
     */
    private static final long UPDATE_INTERVAL_MS = 200;

    /**
     * chooseServer waits this long for GetBestDownload's first report or error before failing
     * stage P.
     */
    private static final long SERVER_CHOICE_TIMEOUT_S = 60;

    /**
     * 8 MiB (8,388,608 bytes), sent in 16,384-byte chunks: 512 chunks when the time cap is not
     * reached.
     */
    private static final int UPLOAD_BYTES = 8 * 1024 * 1024;

    /**
     * Reads time out after 20 seconds without data; connect and write keep OkHttp's defaults.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    private SpeedtestConfig speedtestConfig = new SpeedtestConfig();
    private TestPoint testPoint;
    private TestPoint selectedServer;
    private SpeedtestHandler handler;
    private Thread thread;
    /**
     * The request in flight, kept so abort can cancel it from another thread; volatile for that
     * cross-thread read.
     */
    private volatile Call currentCall;
    /**
     * Set by abort under the object's lock and read by report under the same lock, so a report
     * either finishes before abort returns or is dropped. execute and Meter.capped read it without
     * the lock, which is why it is volatile.
     */
    private volatile boolean aborted;
    private Client client;
    private Server server;

    public interface SpeedtestHandler {
        void onDownloadUpdate(double dl, double averageDl, double progress);

        void onUploadUpdate(double ul, double averageUl, double progress);

        void onPingJitterUpdate(double ping, double jitter, Server benchMarkServer);

        void onIPInfoUpdate(String clientIp);

        void onTestIDReceived(String resultID, String resultURL);

        void onDone();

        void onCriticalFailure(String err, int errorCode);

        void onSaveDate();
    }

    /**
     * A deferred handler call, so report can decide under the lock whether to make it.
     */
    private interface Report {
        void to(SpeedtestHandler handler);
    }

    public void setSpeedtestConfig(SpeedtestConfig speedtestConfig) {
        this.speedtestConfig = speedtestConfig;
    }

    public void setSelectedTestPoint(TestPoint testPoint) {
        this.testPoint = testPoint;
    }

    public void setSelectedServer(TestPoint selectedServer) {
        this.selectedServer = selectedServer;
    }

    /**
     * Each call starts a new thread. handler is stored before Thread.start, so the new thread sees
     * it.
     */
    public void start(SpeedtestHandler handler) {
        this.handler = handler;
        thread = new Thread(this::run, TAG);
        thread.start();
    }

    /**
     * Order matters. The flag is set first so execute, Meter.capped and report see it. Then the
     * current call is cancelled, which makes a blocked execute or body read throw. Then the thread
     * is interrupted, which ends a sleep in stage _ or the wait in stage P. The failure that
     * follows is not reported because aborted is already set.
     */
    public void abort() {
        synchronized (this) {
            aborted = true;
        }
        Call call = currentCall;
        if (call != null) {
            call.cancel();
        }
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Reports under the lock that abort takes, so nothing is reported once abort has returned.
     */
    private synchronized void report(Report report) {
        if (!aborted) {
            report.to(handler);
        }
    }

    private void run() {
        // Stages run in the order the string lists them; a letter that appears twice runs its
        // stage twice, and an unknown letter is logged and skipped.
        for (char stage : speedtestConfig.getTestOrder().toCharArray()) {
            try {
                switch (stage) {
                    case 'I':
                        getClientInfo();
                        break;
                    case 'P':
                        chooseServer();
                        break;
                    case 'D':
                        download();
                        break;
                    case 'U':
                        upload();
                        break;
                    case '_':
                        Thread.sleep(1000);
                        break;
                    default:
                        LogUtil.i(TAG, "unknown stage " + stage);
                }
            } catch (Exception e) {
                LogUtil.i(TAG, "stage " + stage + " failed: " + e);
                // The code is the letter's position in STAGES_WITH_CODES plus one: a D failure
                // gives indexOf 2, so code 3; a failure in stage _ (only an interrupt) gives
                // indexOf -1, so code 0.
                report(h -> h.onCriticalFailure(e.toString(), STAGES_WITH_CODES.indexOf(stage) + 1));
                return;
            }
        }
        // Reached only when every stage returned normally.
        report(SpeedtestHandler::onDone);
    }

    private Response execute(Request request) throws IOException {
        Call call = httpClient.newCall(request);
        currentCall = call;
        // An abort that ran after the previous call was cancelled but before currentCall was set
        // here would miss this call; checking the flag after publishing the call covers that gap.
        if (aborted) {
            call.cancel();
        }
        Response response = call.execute();
        // A non-2xx answer is closed here and becomes an IOException that fails the stage, so
        // callers only ever get successful responses, which they must close.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("HTTP " + response.code() + " from " + request.url());
        }
        return response;
    }

    private void getClientInfo() throws IOException {
        String xml;
        try (Response response = execute(new Request.Builder().url(testPoint.getGetIpURL()).build())) {
            xml = response.body().string();
        }
        // A one-element array lets the anonymous parser record its message. onParseError is
        // ignored, so only onError or a missing ip fails the stage.
        final String[] parseError = {null};
        client = new XmlParser() {
            @Override
            public void onError(String msg) {
                parseError[0] = msg;
            }

            @Override
            public void onParseError(int type) {
            }
        }.parseIp(xml);
        // For a document without a client element the ip stays null and the message reads "no
        // client info: null".
        if (parseError[0] != null || client.getIp() == null) {
            throw new IOException("no client info: " + parseError[0]);
        }
        report(h -> h.onIPInfoUpdate(client.getIp()));
    }

    private void chooseServer() throws IOException, InterruptedException {
        final CountDownLatch chosen = new CountDownLatch(1);
        // Starts as the timeout message: if neither callback comes in time, server stays null and
        // this text is thrown.
        final String[] error = {"no server chosen in time"};
        // Cleared so a repeated P stage cannot fall back on the previous choice.
        server = null;
        new GetBestDownload(speedtestConfig, testPoint.getServer(), client) {
            @Override
            public void onSaveDone() {
                report(SpeedtestHandler::onSaveDate);
            }

            @Override
            public void onError(String err) {
                error[0] = err;
                chosen.countDown();
            }

            @Override
            public void onProgress(Server best) {
                server = best;
                chosen.countDown();
            }
        }.start();
        // The result of the wait is ignored. A timeout or an error both leave server null and fail
        // below. An interrupt from abort throws InterruptedException, which also ends the stage.
        chosen.await(SERVER_CHOICE_TIMEOUT_S, TimeUnit.SECONDS);
        if (server == null) {
            throw new IOException(error[0]);
        }
        LogUtil.i(TAG, "server " + server.getName() + " ping " + server.getPing() + ", ping file " + selectedServer.getPingURL());
        report(h -> h.onPingJitterUpdate(server.getPing(), server.getJitter(), server));
    }

    /**
     * The chosen server's folder: its url up to the last "/".
     */
    private String serverFolder() throws IOException {
        if (server == null) {
            throw new IOException("no server chosen");
        }
        return server.getUrl().substring(0, server.getUrl().lastIndexOf("/"));
    }

    private void download() throws IOException {
        Request request = new Request.Builder().url(serverFolder() + "/" + selectedServer.getDlURL()).build();
        try (Response response = execute(request)) {
            // contentLength is -1 when the answer gives no length; Meter then measures progress by
            // time alone.
            Meter meter = new Meter(true, response.body().contentLength());
            InputStream in = response.body().byteStream();
            byte[] buffer = new byte[16 * 1024];
            int read;
            // capped is checked before each read, so the stage ends at the time cap or on abort
            // with data still unread. The try block then closes the response.
            while (!meter.capped() && (read = in.read(buffer)) != -1) {
                meter.add(read);
            }
            // finish reports progress 1 whether the whole file was read or the cap cut it short.
            meter.finish();
        }
    }

    private void upload() throws IOException {
        // Made before the request, so the upload's timing starts before the connection is opened,
        // while the download's Meter starts only once the answer's headers have arrived.
        final Meter meter = new Meter(false, UPLOAD_BYTES);
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.get("application/octet-stream");
            }

            /**
             * Unknown length, so the body is sent in chunks and may end early at the time cap.
             */
            @Override
            public long contentLength() {
                return -1;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                byte[] chunk = new byte[16 * 1024];
                // sent counts whole chunks, and 512 chunks of 16,384 bytes reach exactly
                // UPLOAD_BYTES. Flushing each chunk makes meter.add follow the bytes pushed out of
                // okio's buffer rather than bytes only buffered.
                for (long sent = 0; sent < UPLOAD_BYTES && !meter.capped(); sent += chunk.length) {
                    sink.write(chunk);
                    sink.flush();
                    meter.add(chunk.length);
                }
            }
        };
        Request request = new Request.Builder().url(serverFolder() + "/" + selectedServer.getUlURL()).post(body).build();
        try (Response response = execute(request)) {
            // The reply is read in full and logged. finish runs after the response is closed, so
            // the last average also covers the wait for the reply.
            LogUtil.d(TAG, "upload answer " + response.body().string());
        }
        meter.finish();
    }

    /**
     * Counts a transfer's bytes and reports its current and average speed in Mbps at most every
     * UPDATE_INTERVAL_MS, with progress by size or by time, whichever is further.
     */
    private class Meter {
        private final boolean download;
        private final long size;
        private final long start = System.nanoTime();
        private long bytes;
        private long lastBytes;
        private long lastTime = start;
        /**
         * Speed in Mbps of the last completed interval; 0 until one has passed.
         */
        private double current;

        Meter(boolean download, long size) {
            this.download = download;
            this.size = size;
        }

        boolean capped() {
            // The cap counts from the Meter's start. A read already blocked is not cut short by
            // it, only by the 20-second read timeout or abort.
            return aborted || System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(TRANSFER_TIME_CAP_MS);
        }

        void add(long count) {
            bytes += count;
            long now = System.nanoTime();
            if (now - lastTime >= TimeUnit.MILLISECONDS.toNanos(UPDATE_INTERVAL_MS)) {
                current = mbps(bytes - lastBytes, now - lastTime);
                lastBytes = bytes;
                lastTime = now;
                // Progress is the larger of the byte share and the time share: 1,000,000 of
                // 3,000,000 bytes after 6 s gives max(0.33, 6 / 15 = 0.4) = 0.4.
                update(now, Math.max(size > 0 ? (double) bytes / size : 0,
                        (double) (now - start) / TimeUnit.MILLISECONDS.toNanos(TRANSFER_TIME_CAP_MS)));
            }
        }

        /**
         * The last report keeps the last interval's current speed, or measures one for a transfer
         * shorter than an interval.
         */
        void finish() {
            long now = System.nanoTime();
            // add always adds bytes before it measures, so current is 0 only when no interval has
            // ended. Example: 100,000 bytes in 50 ms gives 100,000 × 8 × 1000 / 50,000,000 = 16
            // Mbps.
            if (current == 0) {
                current = mbps(bytes - lastBytes, now - lastTime);
            }
            update(now, 1);
        }

        private void update(long now, double progress) {
            final double currentMbps = current;
            // The average is all bytes over the whole time since start.
            final double averageMbps = mbps(bytes, now - start);
            // The time share passes 1 once the cap is exceeded, so the shown value is clamped.
            final double shown = Math.min(progress, 1);
            if (download) {
                report(h -> h.onDownloadUpdate(currentMbps, averageMbps, shown));
            } else {
                report(h -> h.onUploadUpdate(currentMbps, averageMbps, shown));
            }
        }

        /**
         * Bits per microsecond equal Mbps: 2,000,000 bytes in one second is 2,000,000 × 8 × 1000 /
         * 1,000,000,000 = 16. Math.max keeps a zero span from dividing by zero.
         */
        private double mbps(long count, long ns) {
            return count * 8 * 1000.0 / Math.max(ns, 1);
        }
    }
}
