/*
 * Works the printer screen and the Printer class as users do: paper, mode and cash-drawer settings
 * kept in Preferences across a restart, a network printer played by FakePrinter on a loopback
 * socket, a shadowed Bluetooth device, the receipt pattern editor, and the receipt a checkout
 * prints in text and picture mode. FakePrinter is a thread that accepts one connection and buffers
 * the bytes under a lock; await polls until the buffer ends with a given tail, then returns and
 * clears it, so each print job is checked on its own. Printed bytes are compared as ISO-8859-1
 * strings built by latin, which lets command bytes and receipt text be searched together.
 */
package lansalor.android.pos.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.MainActivity;
import lansalor.android.pos.PosTestSupport;
import lansalor.android.pos.R;
import lansalor.android.pos.order.Order;
import lansalor.android.pos.order.OrderManager;
import lansalor.android.pos.setting.Language;
import lansalor.android.shared.Preferences;
import lansalor.android.sharedpreferences.Key;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The printer screen as its users work it: settings, network and Bluetooth printers, the receipt
 * pattern, and the receipt a checkout prints.
 */
public class PrinterTest extends PosTestSupport {
    /**
     * The tail a test print and a text receipt end with, used to tell when a job is complete.
     */
    private static final String END = latin(Printer.Commands.END);
    private MainActivity activity;

    @Test
    public void settingsAreKeptAcrossRestart() throws Exception {
        openPrinter();
        // Choosing 58 mm turns on picture mode and disables text mode.
        click(screen(activity), R.id.rb_58mm);
        assertTrue(checked(R.id.rb_picture));
        assertFalse(screen(activity).findViewById(R.id.rb_text).isEnabled());
        assertEquals(text(R.string.printerPattern_pictureInfo), text(screen(activity), R.id.tv_modeInfo));
        click(screen(activity), R.id.cb_cash_drawer);
        nav(activity, R.id.nav_order_manage);
        // Leaving the screen has stored 58 mm as a paper width of 410.
        assertEquals(410, (int) prefs().getData(Key.PAPER_WIDTH, Integer.class));
        assertEquals(PrintOrderHandler.PRINT_MODE_IMAGE, (int) prefs().getData(Key.PRINT_MODE, Integer.class));

        // A fresh start after clearing singletons rebuilds the screen from preferences alone.
        clearSingletons();
        activity = start();
        login(activity, "boss", "pw1");
        nav(activity, R.id.nav_printer);
        assertTrue(checked(R.id.rb_58mm) && checked(R.id.rb_picture) && checked(R.id.cb_cash_drawer));
        assertFalse(screen(activity).findViewById(R.id.rb_text).isEnabled());
    }

    @Test
    public void networkPrinterConnectsPrintsAndDisconnects() throws Exception {
        // Created before connecting so it is already listening; its port is picked by the system.
        final FakePrinter printer = new FakePrinter();
        openPrinter();
        View wifi = screen(activity).findViewById(R.id.frg_printerWifi);
        assertEquals("127.0.0.1", text(wifi, R.id.et_ip));
        assertEquals("9100", text(wifi, R.id.et_port));
        // Typing the fake printer's port and connecting waits for the success status; the port is
        // then saved.
        connect(printer.port());
        assertEquals(String.valueOf(printer.port()), prefs().getData(Key.WIFI_PRINTER_PORT, String.class));

        click(wifi, R.id.btn_test);
        // A text-mode test print: INITIALIZE, the test text in the platform charset, FEED_LINE,
        // END.
        assertEquals(latin(Printer.Commands.INITIALIZE, text(R.string.txt_printer_test).getBytes(),
                Printer.Commands.FEED_LINE, Printer.Commands.END), printer.await(END));
        // 58 mm paper turns to picture mode, and the test picture is scaled to 410 dots.
        click(screen(activity), R.id.rb_58mm);
        click(wifi, R.id.btn_test);
        // The picture header's last two bytes, 154 and 1, give 154 + 1 × 256 = 410, the scaled
        // width.
        assertTrue(printer.await(END).contains(latin(new byte[]{0x1b, 0x2a, 0x21, (byte) 154, 1})));

        // Pressing connect while connected disconnects: the button reads Connect again, Test is
        // hidden and the application's printer is cleared.
        click(wifi, R.id.btn_connect);
        assertEquals(text(R.string.txt_connect), text(wifi, R.id.btn_connect));
        assertEquals(View.GONE, wifi.findViewById(R.id.btn_test).getVisibility());
        assertNull(CSApplication.getInstance().getPrinter());
        // Waits until FakePrinter's read loop sees the socket close.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return printer.closed;
            }
        });

        type(wifi, R.id.et_port, String.valueOf(printer.port()));
        // FakePrinter closed its server socket after the first connection, so connecting to that
        // port again fails.
        click(wifi, R.id.btn_connect);
        waitFor(wifi, text(R.string.txt_connection_fialed));
        assertNull(CSApplication.getInstance().getPrinter());

        // A port too long for a number, or out of range, fails the same way.
        type(wifi, R.id.et_port, "99999999999");
        // A port too long for an int fails at once, without waiting; 70000 is beyond the 65535 a
        // port allows and fails through the usual wait.
        click(wifi, R.id.btn_connect);
        assertEquals(text(R.string.txt_connection_fialed), text(wifi, R.id.tv_status));
        type(wifi, R.id.et_port, "70000");
        click(wifi, R.id.btn_connect);
        waitFor(wifi, text(R.string.txt_connection_fialed));
        assertNull(CSApplication.getInstance().getPrinter());
    }

    /**
     * The printer's own rules: a command sent while another is writing is dropped, also after that
     * drop, and a light green picture prints white, as green counts most in brightness.
     */
    @Test
    public void printerSendsOneCommandAtATimeAndPrintsLightColoursWhite() throws Exception {
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Only the output stream matters here; the connection methods do nothing.
        final Printer printer = new Printer() {
            public void connect() { }
            public void close() { }
            public boolean isConnected() { return true; }
            protected OutputStream getOutputStream() { return sent; }
        };
        printer.sendCommand(new Printer.ActionSendCommand() {
            @Override
            public void send(OutputStream outputStream) throws IOException {
                // These two are sent while byte 1's command is still writing, so both are dropped
                // and only byte 1 arrives.
                printer.sendCommand(Arrays.asList(new byte[]{2}), null);
                printer.sendCommand(Arrays.asList(new byte[]{3}), null);
                outputStream.write(1);
            }
        }, null);
        assertEquals("[1]", Arrays.toString(sent.toByteArray()));

        sent.reset();
        // A 24-dot width and a 24 × 24 picture give 24 columns of 24 / 8 = 3 bytes: 72 bytes after
        // the 5-byte header.
        printer.setPaperWidth(24);
        Bitmap green = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        green.eraseColor(0xFF90EE90);
        printer.outputBitmapData(sent, green);
        // After the 5-byte header, 24 columns of 3 bytes hold no black dot.
        assertArrayEquals(new byte[72], Arrays.copyOfRange(sent.toByteArray(), 5, 77));
    }

    @Test
    public void bluetoothPrinterListsPairedDevicesConnectsAndPrints() throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("POS-58");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Two bonded devices exist, but only the named one is expected to be listed.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device,
                ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"))));
        openPrinter();
        View bluetooth = screen(activity).findViewById(R.id.frg_printerBluetooth);
        Spinner devices = bluetooth.findViewById(R.id.sp_devices);
        assertEquals(1, devices.getCount());
        assertEquals("POS-58", devices.getSelectedItem().toString());

        click(bluetooth, R.id.btn_connect);
        // The status names the device once the Bluetooth connection succeeds.
        waitFor(bluetooth, text(R.string.txt_connection_succeed) + ": POS-58" + text(R.string.txt_device_active));
        assertTrue(CSApplication.getInstance().getPrinter() instanceof BluetoothPrinter);
        click(bluetooth, R.id.btn_test);
        // The shadow socket's output sink holds what the printer wrote to the device.
        final InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(null)).getOutputStreamSink();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return sink.available() > 0;
            }
        });
        byte[] sent = new byte[sink.available()];
        sink.read(sent);
        assertEquals(latin(Printer.Commands.INITIALIZE, text(R.string.txt_printer_test).getBytes(),
                Printer.Commands.FEED_LINE, Printer.Commands.END), latin(sent));

        // Pressing connect again disconnects and clears the application's printer.
        click(bluetooth, R.id.btn_connect);
        assertNull(CSApplication.getInstance().getPrinter());
        assertEquals(text(R.string.txt_connect), text(bluetooth, R.id.btn_connect));
    }

    @Test
    public void patternItemsUpdateThePreviewAndAreSaved() throws Exception {
        openPrinter();
        click(screen(activity), R.id.ll_pattern);
        View screen = screen(activity);
        // With logo, store name, tax id, phone and address all off, the store name and the info
        // line are hidden; turning store name back on shows the line again.
        for (int id : new int[]{R.id.cb_logo, R.id.cb_storeName, R.id.cb_taxIdNumber, R.id.cb_phone, R.id.cb_address})
            click(screen, id);
        assertEquals(View.GONE, screen.findViewById(R.id.tv_storeName).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.vi_infoLine).getVisibility());
        click(screen, R.id.cb_storeName);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.vi_infoLine).getVisibility());
        // Turning off order id, content, all tax and both web sites hides their parts of the
        // preview.
        for (int id : new int[]{R.id.cb_orderId, R.id.cb_content, R.id.cb_allTax, R.id.cb_url, R.id.cb_url2})
            click(screen, id);
        assertEquals(View.GONE, screen.findViewById(R.id.tv_orderId).getVisibility());
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.rv_list)).getAdapter().getItemCount());
        assertEquals(View.GONE, screen.findViewById(R.id.tv_allTax).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.view_qr_code_to_print).getVisibility());
        type(screen, R.id.et_conclusion, "Thank you");
        assertEquals("Thank you", text(screen, R.id.tv_conclusion));
        // Saving goes through the toolbar action and reports success in a toast.
        menu(activity, R.id.action_save);
        assertEquals(text(R.string.msg_save_successfully), latestToast());

        PrinterPattern pattern = prefs().getData(Key.PRINTER_PATTERN, PrinterPattern.class);
        // The saved pattern keeps store name, which was turned back on, and the order offers and
        // charges, which were never touched.
        assertTrue(pattern.isEnabled(PrinterPattern.Item.STORE_NAME) && pattern.isEnabled(PrinterPattern.Item.ORDER_OFFER_CHARGE));
        assertFalse(pattern.isEnabled(PrinterPattern.Item.PHONE) || pattern.isEnabled(PrinterPattern.Item.ORDER_CONTENT)
                || pattern.isEnabled(PrinterPattern.Item.ORDER_TAX) || pattern.isEnabled(PrinterPattern.Item.WEB_SITE_2));
        assertEquals("Thank you", pattern.getSummary());
        // Leaving and returning reloads the screen from the saved pattern.
        nav(activity, R.id.nav_order_manage);
        nav(activity, R.id.nav_printer);
        assertFalse(checked(R.id.cb_phone));
        assertEquals(View.GONE, screen(activity).findViewById(R.id.tv_phone).getVisibility());
    }

    @Test
    public void checkoutPrintsTheReceiptAsTheSettingsAsk() throws Exception {
        FakePrinter printer = new FakePrinter();
        openPrinter();
        // The pattern is edited in preferences directly, turning phone and order status off before
        // checkout.
        PrinterPattern pattern = prefs().getData(Key.PRINTER_PATTERN, PrinterPattern.class);
        pattern.setEnabled(PrinterPattern.Item.PHONE, false);
        pattern.setEnabled(PrinterPattern.Item.ORDER_STATUS, false);
        prefs().saveData(Key.PRINTER_PATTERN, pattern);
        // With the cash drawer on, the receipt ends with END followed by the drawer command.
        click(screen(activity), R.id.cb_cash_drawer);
        connect(printer.port());
        nav(activity, R.id.nav_order_manage);
        checkout();

        String receipt = printer.await(latin(Printer.Commands.END, Printer.Commands.OPEN_CASH_DRAWER));
        OrderManager orders = new OrderManager();
        // The date range is wide enough to include every order, so the one checked out is found.
        orders.filter(new Date(0), new Date(Long.MAX_VALUE / 2));
        String serialNo = orders.getOrderList(Order.Status.CHECKED).get(0).getSerialNo();
        for (String part : new String[]{latin(Printer.Commands.INITIALIZE), "Sample Store", "12345678", serialNo,
                "Black tea", "Ice(Regular ice)", "Member discount", text(R.string.printPatternLayout_demoAllTaxTitle),
                text(R.string.printPatternLayout_demoAllTotalTitle)})
            assertTrue(part, receipt.contains(part));
        // The parts turned off in the pattern are left out of the receipt.
        assertFalse(receipt.contains("02-1234-5678") || receipt.contains(text(R.string.order_checked)));

        // Picture mode on 58 mm paper without the drawer: the receipt goes as one 410-dot image
        // with black dots in it.
        nav(activity, R.id.nav_printer);
        click(screen(activity), R.id.rb_58mm);
        // The second click on the cash drawer turns it off again.
        click(screen(activity), R.id.cb_cash_drawer);
        nav(activity, R.id.nav_order_manage);
        checkout();
        receipt = printer.await(END);
        // A picture receipt starts with INITIALIZE, a line spacing of 6, then the 410-dot image
        // header.
        assertTrue(receipt.startsWith(latin(Printer.Commands.INITIALIZE, Printer.Commands.getLineSpacing((byte) 6),
                new byte[]{0x1b, 0x2a, 0x21, (byte) 154, 1})));
        assertTrue(receipt.contains("\u00ff"));
        // The store name is drawn into the picture rather than sent as text, and the drawer is not
        // opened.
        assertFalse(receipt.contains("Sample Store") || receipt.contains(latin(Printer.Commands.OPEN_CASH_DRAWER)));

        // Recreating the screen (a language change) closes the printer and lets it go.
        activity.recreate();
        settle();
        // After recreation the application no longer holds a printer.
        assertNull(CSApplication.getInstance().getPrinter());
    }

    /**
     * Adds the first product, picks the first order offer/charge row, checks out as fully paid and
     * confirms.
     */
    private void checkout() throws Exception {
        click(activity.findViewById(R.id.btn_orderAdd));
        menu(activity, R.id.action_add);
        click(((RecyclerView) screen(activity).findViewById(R.id.rv_productList)).getChildAt(0));
        press(DialogInterface.BUTTON_POSITIVE);
        click(screen(activity), R.id.btn_offerCharge);
        click(((RecyclerView) latestDialog().findViewById(R.id.rv_orderOfferCharge)).getChildAt(0));
        press(DialogInterface.BUTTON_POSITIVE);
        click(screen(activity), R.id.btn_checkout);
        click(latestDialog().findViewById(R.id.btn_fully_paid));
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private void openPrinter() throws Exception {
        // Each test starts from a first run, logged in as "boss" with password "pw1".
        activity = firstRun(Language.ENGLISH, "boss", "pw1");
        nav(activity, R.id.nav_printer);
    }

    private void connect(int port) throws Exception {
        View wifi = screen(activity).findViewById(R.id.frg_printerWifi);
        type(wifi, R.id.et_port, String.valueOf(port));
        click(wifi, R.id.btn_connect);
        // Returns only after the status reads connection succeeded.
        waitFor(wifi, text(R.string.txt_connection_succeed));
    }

    private static void waitFor(final View root, final String status) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polled until the status text equals the expected one exactly.
                return status.equals(text(root, R.id.tv_status));
            }
        });
    }

    private boolean checked(int id) {
        return ((CompoundButton) screen(activity).findViewById(id)).isChecked();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Preferences prefs() {
        return CSApplication.getInstance().getPreferences();
    }

    private static String latin(byte[]... parts) {
        StringBuilder text = new StringBuilder();
        // ISO-8859-1 maps each byte 0–255 to one character, so a byte sequence survives unchanged
        // in the string.
        for (byte[] part : parts) text.append(new String(part, StandardCharsets.ISO_8859_1));
        return text.toString();
    }

    /**
     * Plays a network printer on 127.0.0.1: takes one connection and keeps what it receives.
     */
    private static class FakePrinter extends Thread {
        /**
         * Port 0 lets the system choose a free port; the backlog is 1 and only the loopback
         * address is bound.
         */
        private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        /**
         * Volatile so the test thread sees the value written by this reader thread.
         */
        private volatile boolean closed;

        FakePrinter() throws IOException {
            // Started here so the accept is already waiting when the screen connects.
            start();
        }

        int port() {
            return server.getLocalPort();
        }

        @Override
        public void run() {
            try (Socket socket = server.accept()) {
                // Closing the server socket right after the one accept makes any later connection
                // to this port fail.
                server.close();
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[4096];
                // Reads until the app closes its end; writes are locked because the test thread
                // reads and resets the same buffer.
                for (int n; (n = in.read(buffer)) >= 0; )
                    synchronized (received) {
                        received.write(buffer, 0, n);
                    }
            } catch (IOException ignored) {
            }
            // Set once the stream ends or reading fails, whichever happens first.
            closed = true;
        }

        /**
         * Waits until what came since the last call ends with the tail, then returns it.
         */
        String await(final String tail) throws Exception {
            // Polls until the buffer ends with the tail; bytes that arrive before the lock below
            // is taken are returned and cleared along with it.
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return received().endsWith(tail);
                }
            });
            synchronized (received) {
                String text = received();
                received.reset();
                return text;
            }
        }

        private String received() throws Exception {
            synchronized (received) {
                // Under the same lock as the writer, so a partly written chunk is never read.
                return received.toString("ISO-8859-1");
            }
        }
    }
}
