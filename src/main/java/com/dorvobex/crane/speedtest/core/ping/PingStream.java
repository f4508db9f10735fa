/*
 * A subclass supplies the three callbacks, and all of them run on the stream's own thread; join
 * waits for that thread to end. Each stream builds its own OkHttpClient with the given timeouts
 * and a socket factory that applies the buffer sizes. Successive pings reuse the client's pooled
 * connection, and the pool is emptied when the run ends, whether by completion, error or early
 * stop.
 */
package com.dorvobex.crane.speedtest.core.ping;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Measures a server's latency on its own thread, started by the constructor: requests the url
 * pings times over one kept-alive connection and reports each answer's time through onPong, then
 * onDone. In the mode "attempt-restart" a failed request is retried once on a new connection and
 * only a failed retry ends the stream with onError; in any other mode the first failure does.
 */
public abstract class PingStream {

    private static final String MODE_ATTEMPT_RESTART = "attempt-restart";

    private final String url;
    private final int pings;
    private final String errorHandlingMode;
    private final OkHttpClient client;
    private final Thread thread;

    /**
     * Buffer sizes of -1 leave the system's defaults.
     */
    public PingStream(String url, int pings, String errorHandlingMode, int connectTimeoutMs,
                      int soTimeoutMs, int recvBuffer, int sendBuffer) {
        this.url = url;
        this.pings = pings;
        this.errorHandlingMode = errorHandlingMode;
        // The connect timeout covers opening a connection; the so timeout bounds both the reads
        // and the writes of each ping.
        client = new OkHttpClient.Builder()
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(soTimeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(soTimeoutMs, TimeUnit.MILLISECONDS)
                .socketFactory(new BufferSocketFactory(recvBuffer, sendBuffer))
                .build();
        // Started at the end of the constructor, so the thread may call a subclass's callbacks
        // before that subclass's own constructor body has run.
        thread = new Thread(this::run, "PingStream");
        thread.start();
    }

    public abstract void onError(String err);

    /**
     * @return false to stop pinging
     */
    public abstract boolean onPong(long ns);

    public abstract void onDone();

    /**
     * If the caller is interrupted while waiting, the interrupt is restored and join returns early
     * with the stream still running.
     */
    public void join() {
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void run() {
        try {
            // With pings 10 and onPong returning false on the fifth answer, the loop stops after
            // five and still calls onDone.
            for (int i = 0; i < pings; i++) {
                long ns;
                try {
                    ns = ping();
                } catch (IOException e) {
                    if (!MODE_ATTEMPT_RESTART.equals(errorHandlingMode)) {
                        onError(e.toString());
                        return;
                    }
                    // Dropping the pooled connections makes the retry open a new connection
                    // instead of reusing the one that failed.
                    client.connectionPool().evictAll();
                    try {
                        ns = ping();
                    } catch (IOException retryFailure) {
                        onError(retryFailure.toString());
                        return;
                    }
                }
                // onError and onDone exclude each other: a failure returns before onDone, while an
                // early stop still reaches it.
                if (!onPong(ns)) {
                    break;
                }
            }
            onDone();
        } finally {
            // Runs on every exit, including an exception thrown by a callback, so no idle
            // connection outlives the stream.
            client.connectionPool().evictAll();
        }
    }

    private long ping() throws IOException {
        // no-cache keeps caches along the way from answering in place of the server.
        Request request = new Request.Builder().url(url).header("Cache-Control", "no-cache").build();
        // Timing starts before execute, so the first ping includes opening the connection and
        // later ones on the kept-alive connection do not.
        long start = System.nanoTime();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " from " + url);
            }
            // The whole body is read before the clock stops, so the time covers the full answer; a
            // fully read body also lets the connection return to the pool.
            response.body().bytes();
            return System.nanoTime() - start;
        }
    }

    /**
     * Plain sockets with the stream's receive and send buffer sizes.
     */
    private static class BufferSocketFactory extends SocketFactory {

        private final int recvBuffer;
        private final int sendBuffer;

        BufferSocketFactory(int recvBuffer, int sendBuffer) {
            this.recvBuffer = recvBuffer;
            this.sendBuffer = sendBuffer;
        }

        @Override
        public Socket createSocket() throws SocketException {
            Socket socket = new Socket();
            // -1 leaves the system default; any other size is a hint that the system may round or
            // limit.
            if (recvBuffer != -1) {
                socket.setReceiveBufferSize(recvBuffer);
            }
            if (sendBuffer != -1) {
                socket.setSendBufferSize(sendBuffer);
            }
            return socket;
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return createSocket(InetAddress.getByName(host), port);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            Socket socket = createSocket();
            socket.connect(new InetSocketAddress(host, port));
            return socket;
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return createSocket(InetAddress.getByName(host), port, localHost, localPort);
        }

        @Override
        public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
            Socket socket = createSocket();
            // Binds to the given local address and port before connecting.
            socket.bind(new InetSocketAddress(localHost, localPort));
            socket.connect(new InetSocketAddress(host, port));
            return socket;
        }
    }
}
