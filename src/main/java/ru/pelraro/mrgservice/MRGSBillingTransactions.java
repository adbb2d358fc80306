package ru.pelraro.mrgservice;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * The purchases already sent to the server, per user, kept in a file under the pastboard path
 * so that a restart does not send them again.
 */
public class MRGSBillingTransactions {
    private static final Charset UTF8 = Charset.forName("utf-8");

    public synchronized void saveTransaction(String transactionId, String userId) {
        if (!isTransactionSent(transactionId, userId)) {
            MRGSFileManager.writeFile((read() + entry(transactionId, userId) + "\n").getBytes(UTF8), getPath());
        }
    }

    public synchronized boolean isTransactionSent(String transactionId, String userId) {
        return Arrays.asList(read().split("\n")).contains(entry(transactionId, userId));
    }

    private static String entry(String transactionId, String userId) {
        return userId + "\t" + transactionId;
    }

    private static String read() {
        byte[] data = MRGSFileManager.readFile(getPath());
        return data == null ? "" : new String(data, UTF8);
    }

    private static String getPath() {
        return MRGSFileManager.getPastboardPath() + "transactions.dat";
    }
}
