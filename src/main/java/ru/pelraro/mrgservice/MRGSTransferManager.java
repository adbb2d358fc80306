/*
 * Queues MRGSRequests in a concurrent queue and drains it on MRGSThreadUtil's single background
 * thread, sending one POST per request to the address that MRGService was started with. Every add
 * also schedules a drain; a drain that finds the queue already emptied does nothing, and the
 * single thread keeps the sends in queue order. Each request gets exactly one onAnswer call,
 * carrying either the reply body or an error text.
 */
package ru.pelraro.mrgservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Scanner;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Sends requests to the server address given at the start, in the background, in the order
 * they were queued. A 2xx answer accepts a request; any other answer, or none, fails it.
 */
public class MRGSTransferManager {
    private static final ConcurrentLinkedQueue<MRGSRequest> sendingBuffer = new ConcurrentLinkedQueue<>();

    public static void addToSendingBuffer(MRGSRequest request) {
        sendingBuffer.add(request);
        // Scheduling a drain on every add means no queued request has to wait for a later add
        // before it is sent.
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                MRGSRequest next;
                while ((next = sendingBuffer.poll()) != null) {
                    send(next);
                }
            }
        });
    }

    private static void send(MRGSRequest request) {
        boolean accepted = false;
        String answer;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(MRGService.instance().getServerAddress()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.build().getBytes(Charset.forName("utf-8")));
            }
            int code = connection.getResponseCode();
            // For example, 200 or 204 is accepted, while 302, 404 or 500 is not.
            accepted = code / 100 == 2;
            InputStream in = accepted ? connection.getInputStream() : connection.getErrorStream();
            Scanner scanner = in == null ? null : new Scanner(in, "utf-8").useDelimiter("\\A");
            // A missing or empty body becomes "HTTP " plus the code, for example "HTTP 500".
            answer = scanner != null && scanner.hasNext() ? scanner.next() : "HTTP " + code;
            connection.disconnect();
        } catch (IOException e) {
            // Failures to connect, write or read leave accepted false and pass the exception's
            // text as the answer.
            answer = e.toString();
        }
        request.onAnswer(accepted, answer);
    }
}
