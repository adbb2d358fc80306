/*
 * Packs a metric id, count, result and event into a "metric" request and queues it on
 * MRGSTransferManager for background sending.
 */
package ru.pelraro.mrgservice;

/**
 * Sends the SDK's counters to the server.
 */
public class MRGSMetrics {

    public static void addMetric(int metric, int count, int result, int event) {
        MRGSMap params = new MRGSMap()
                .addObject("metric", metric)
                .addObject("count", count)
                .addObject("result", result)
                .addObject("event", event);
        MRGSTransferManager.addToSendingBuffer(new MRGSRequest("metric", params));
    }
}
