/*
 * Drives LocalAreaNetwork against a real loopback server socket, so every connect, write and close
 * goes through the network stack. Each call reports through a callback, and answers::add queues
 * those reports. The test polls the queue with a five second limit, so a missing report comes back
 * as null and fails the check instead of hanging. The first test needs its order: connect, accept,
 * write, close, then write again; the second connects to a port that was freed just before.
 */
package com.example.km_blue;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocalAreaNetworkTest {
    private final LocalAreaNetwork lan = new LocalAreaNetwork();
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
    private final String host = InetAddress.getLoopbackAddress().getHostAddress();

    @Test
    public void connectWriteCloseThenWritingFails() throws Exception {
        // Port 0 asks the system for any free port, and backlog 1 holds the one pending
        // connection, so the client's connect can finish before accept is called.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            lan.net_connectScoket("{\"host\":\"" + host + "\",\"port\":" + listener.getLocalPort() + "}", answers::add);
            assertEquals("{\"code\":1,\"message\":\"connectSuccess\"}", answers.poll(5, TimeUnit.SECONDS));
            try (Socket printer = listener.accept()) {
                lan.net_writeData("{\"base64\":\"U0laRQ\"}", answers::add);
                assertEquals("{\"code\":1,\"message\":\"writeSuccess\"}", answers.poll(5, TimeUnit.SECONDS));
                byte[] received = new byte[4];
                new DataInputStream(printer.getInputStream()).readFully(received);
                assertEquals("SIZE", new String(received, "US-ASCII"));
                lan.net_closeScoket(answers::add);
                assertEquals("{\"code\":1,\"message\":\"success\"}", answers.poll(5, TimeUnit.SECONDS));
                lan.net_writeData("{\"base64\":\"U0laRQ\"}", answers::add);
                // The peer must see end of stream, which read reports as -1; only after that is
                // the failing write's report taken from the queue.
                assertEquals(-1, printer.getInputStream().read());
                assertTrue(((String) answers.poll(5, TimeUnit.SECONDS)).contains("writeFail"));
            }
        }
    }

    @Test
    public void connectToAClosedPortReportsTheFailure() throws Exception {
        int port;
        // Opening and closing a listener finds a port that nothing listens on, so the connect is
        // refused.
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = gone.getLocalPort();
        }
        lan.net_connectScoket("{\"host\":\"" + host + "\",\"port\":" + port + "}", answers::add);
        // The report joins the failure word and the exception class name with no separator, so
        // both are matched together.
        assertTrue(((String) answers.poll(5, TimeUnit.SECONDS)).contains("connectFailjava.net.ConnectException"));
    }
}
