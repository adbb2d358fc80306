package ru.pelraro.mrgservice;

import java.util.ArrayList;

/**
 * Collects what happened during a payment, to be sent to the server when it fails.
 */
public class MRGSPayLog {
    private static final MRGSPayLog self = new MRGSPayLog();

    private final ArrayList<String> lines = new ArrayList<>();

    public static MRGSPayLog instance() {
        return self;
    }

    public static void log(String tag, String message, MRGSPurchaseItem item) {
        synchronized (self) {
            self.lines.add(tag + ": " + message + (item == null ? "" : " (sku " + item.sku + ")"));
        }
    }

    public synchronized void clear() {
        lines.clear();
    }

    /**
     * Sends what was logged, with the answer, and starts a new log.
     */
    public synchronized void sendToServer(String answer) {
        MRGSMap params = new MRGSMap().addObject("log", new ArrayList<>(lines)).addObject("answer", answer);
        lines.clear();
        MRGSTransferManager.addToSendingBuffer(new MRGSRequest("payLog", params));
    }
}
