/*
 * Runs one HTTP GET at a time on a background thread and keeps the response body as a string.
 * fetch waits while an earlier request is busy, and drops it once GameState's request timeout has
 * passed since GameState.lastRequestTime. It then builds the query URL and starts a worker thread
 * that executes run. run opens the connection, sends the headers, reads the body in 16-byte
 * chunks, closes everything, clears busy and calls the shared instance's onRequestFinished. A
 * caller can poll isBusy and then read the public response and failed fields.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher implements Runnable {

    private final int idleTimeout;
    private Thread worker;
    private String url;
    private HttpConnection connection;
    private InputStream input;
    private OutputStream output;
    /**
     * Body of the last successful request; a failed request leaves it unchanged, and only reset
     * clears it.
     */
    public String response;
    /**
     * True from fetch until run finishes or closeConnection runs; while it is true, fetch waits.
     */
    private boolean busy;
    public boolean failed;
    /**
     * Static request headers shared by every fetcher; a null value leaves that header out.
     */
    public static String userAgent = "ExampleClient/1.0";
    public static String carrierDeviceId = null;

    public HttpFetcher() {
        idleTimeout = 16;
        worker = null;
        connection = null;
        input = null;
        output = null;
        busy = false;
        failed = false;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * The input stream and the connection are closed under the connection's lock, so the close
     * cannot overlap run assigning the stream. Each close swallows its own exception. If input is
     * still null, the first close throws, that is ignored, and the connection is still closed.
     */
    public void closeConnection() {
        if (connection != null) {
            try {
                synchronized (connection) {
                    input.close();
                }
            } catch (Exception exception) {}
            try {
                synchronized (connection) {
                    connection.close();
                }
            } catch (Exception exception1) {}
        }

        input = null;
        connection = null;
        worker = null;
        // Asks the VM to collect the stream and connection objects that were just dropped.
        System.gc();
        busy = false;
    }

    /**
     * Also forgets the last body, so response is null until the next successful request.
     */
    public void reset() {
        closeConnection();
        response = null;
    }

    public void fetch(String url, String b) {
        System.gc();
        // wait for a running request, dropping it once it has taken too long
        while (busy)
            try {
                // A stale request is abandoned rather than waited on forever; the loop then keeps
                // polling every 50 ms until busy is false.
                if (System.currentTimeMillis() - GameState.lastRequestTime > (long) GameState.requestTimeout) {
                    // closeConnection forgets the worker, so it is kept here to wait for its exit.
                    Thread dropped = worker;
                    closeConnection();
                    if (dropped != null)
                        dropped.join();
                }
                synchronized (this) {
                    wait(50L);
                }
            } catch (Exception exception) {}

        // busy is set before the worker exists, so a second fetch call waits instead of starting a
        // parallel request.
        busy = true;
        // The b value is appended as given, without encoding, so fetch("u", "42") requests
        // "u?b=42&v=1".
        this.url = url + "?b=" + b;
        this.url += "&v=1";
        // run sets worker to null when it ends normally, so this join only waits when a worker
        // reference is still held.
        if (worker != null)
            try {
                worker.join();
            } catch (Exception exception1) {}
        failed = false;
        worker = new Thread(this);
        worker.start();
    }

    public void run() {
        try {
            failed = false;
            // Mode 3 is Connector.READ_WRITE.
            connection = (HttpConnection) Connector.open(url, 3);
            connection.setRequestMethod("GET");
    
            connection.setRequestProperty("Connection", "close");
            if (userAgent != null)
                connection.setRequestProperty("User-Agent", userAgent);
            if (carrierDeviceId != null)
                connection.setRequestProperty("CarrierDeviceId", carrierDeviceId);
            // Any status but 200 ends the request as failed without reading a body, but still
            // signals completion.
            if (connection.getResponseCode() != 200) {
                closeConnection();
                failed = true;
                busy = false;
                GloftCHMS.instance.onRequestFinished();
                return;
            }
            
            // Locked on the same object as closeConnection, so a concurrent close sees either no
            // stream or the whole stream.
            synchronized (connection) {
                input = connection.openInputStream();
            }
            
            Thread.yield();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The buffer is zeroed before each read, so the bytes a short read does not fill stay
            // zero and are trimmed below.
            byte readBuffer[] = new byte[16];
            int lastCount = 0;
            int count;
            while (lastCount != -1) {
                for (int i1 = 0; i1 < readBuffer.length; i1++)
                    readBuffer[i1] = 0;

                count = input.read(readBuffer, 0, readBuffer.length);
                if (count == -1)
                    break;
                // trailing zero bytes of each chunk are not written
                int end;
                // Example: a read that returns 5 bytes "hello" leaves 11 zero bytes, end stops on
                // 'o' at index 4, and after the increment 5 bytes are written.
                for (end = readBuffer.length - 1; end >= 0; end--)
                    if (readBuffer[end] != 0)
                        break;

                end++;
                lastCount = count;
                body.write(readBuffer, 0, end);
            }
            // Decoded with the platform's default character encoding.
            response = body.toString();
        } catch (Exception exception) {
            // The request is marked failed, and execution falls through to the same cleanup and
            // completion call as a normal finish.
            failed = true;
            busy = false;
        }
        closeConnection();
        worker = null;
        busy = false;
        GloftCHMS.instance.onRequestFinished();
    }
}
