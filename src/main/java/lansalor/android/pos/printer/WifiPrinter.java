package lansalor.android.pos.printer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Printer that writes over a TCP socket to a network printer at an IP address and port (ESC/POS
 * printers usually listen on 9100).
 */
public class WifiPrinter extends Printer {

    /**
     * Milliseconds to wait for the printer to accept the connection.
     */
    private static final int CONNECT_TIMEOUT = 5000;

    private String ip;
    private int port;
    /**
     * Stays null until connect() runs; isConnected() checks for that before any use.
     */
    private Socket socket;

    public WifiPrinter(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    @Override
    public void connect() throws IOException {
        // A second call while connected is a no-op; a closed socket is replaced by a new one.
        if (!isConnected()) {
            Socket newSocket = new Socket();
            try {
                newSocket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
            } catch (IOException e) {
                // Close the half-open socket before rethrowing. A failed attempt then leaks
                // nothing and leaves the socket field as it was.
                newSocket.close();
                throw e;
            }
            // Assigned only after the connect succeeds, so isConnected() never sees a socket that
            // is still connecting.
            socket = newSocket;
        }
    }

    @Override
    public void close() throws IOException {
        // Calling this twice, or before connect(), does nothing. The field keeps the closed
        // socket, and isClosed() makes isConnected() false.
        if (isConnected())
            socket.close();
    }

    @Override
    public boolean isConnected() {
        // A Socket still reports isConnected after close, so closed sockets are ruled out too.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    @Override
    protected OutputStream getOutputStream() throws IOException {
        if (isConnected()) {
            return socket.getOutputStream();
        } else {
            throw new IOException("Socket is not connected.");
        }
    }
}
