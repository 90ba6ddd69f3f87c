/*
 * Base class for receipt printers: it turns text, command bytes and bitmaps into bytes sent over
 * the OutputStream a subclass supplies once connected. Every send goes through sendCommand, which
 * buffers the stream, lets one send run at a time and reports through a CallBack. The print
 * variants wrap their content between an initialize command and a trailing feed and end command,
 * while sendCommand sends bytes as given. Bitmaps are scaled to the width set by setPaperWidth,
 * reduced to black and white, and sent in bands 24 dots high.
 */
package lansalor.android.pos.printer;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

public abstract class Printer {

    public static class Commands {
        public static final byte[] FEED_LINE = new byte[]{0x0A};
        public static final byte[] HORIZONTAL_TAB = new byte[]{0x09};
        public static final byte[] ALIGN_LEFT = new byte[]{0x1b, 0x61, 0x00};
        public static final byte[] ALIGN_CENTER = new byte[]{0x1b, 0x61, 0x01};
        public static final byte[] ALIGN_RIGHT = new byte[]{0x1b, 0x61, 0x02};
        public static final byte[] OPEN_CASH_DRAWER = new byte[]{0x1b, 0x70, 0x30, 0x37, 0x79};

        static final byte[] INITIALIZE = new byte[]{0x1b, 0x40};
        static final byte[] END = new byte[]{0x1d, 0x56, 0x41, 0x32};

        /**
         * Wraps the positions between the two fixed prefix bytes and a closing zero, so positions
         * 8 and 16 give five bytes.
         */
        public static byte[] getHorizontalTabPosition(byte... positions) {
            byte[] tab = new byte[positions.length + 3];
            tab[0] = 0x1b;
            tab[1] = 0x44;
            System.arraycopy(positions, 0, tab, 2, positions.length);
            tab[tab.length - 1] = 0x00;
            return tab;
        }

        public static byte[] getLineSpacing(byte value) {
            return new byte[]{0x1b, 0x33, value};
        }
    }

    public static final byte[] SEPARATOR = "------------------------------------------------".getBytes();

    /**
     * A platform without the Big5 charset turns the checked exception into a RuntimeException.
     */
    public static byte[] createBig5Data(String text) {
        try {
            return text.getBytes("big5");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static final int PAPER_WIDTH_58_MM = 410;
    public static final int PAPER_WIDTH_80_MM = 570;
    /**
     * Line width in bytes that PrintOrderHandler pads the subtotal line to.
     */
    public static final int LENGTH_WIDTH = 48;

    private int mPaperWidth;
    /**
     * Set while a send runs; sendCommand tests and sets it under the object lock.
     */
    private boolean isSending;

    public abstract void connect() throws IOException;

    public abstract void close() throws IOException;

    public abstract boolean isConnected();

    protected abstract OutputStream getOutputStream() throws IOException;

    public void outputBitmapData(OutputStream outputStream, Bitmap bitmap) throws IOException {
        int width = mPaperWidth;
        // Keeps the aspect ratio at paper width: a 200 x 100 bitmap on 570 dots becomes 570 x 285.
        // setPaperWidth must be called first, as the width comes only from mPaperWidth.
        int height = (int) (width * (bitmap.getHeight() * 1.0 / bitmap.getWidth() * 1.0));
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        bitmap = createBlackAndWhite(bitmap);

        // The last two bytes are the width's low and high byte, so 570 gives 58 and 2.
        final byte[] BITMAP_FORMAT_HEADER =
                {0x1b, 0x2a, 0x21, (byte) (bitmap.getWidth() - bitmap.getWidth() / 256 * 256), (byte) (bitmap.getWidth() / 256)};

        // Each pass sends one 24-dot band: three bytes per column, each holding eight stacked dots
        // with the top dot in the highest bit.
        for (int top = 0; top < bitmap.getHeight(); top += 24) {
            outputStream.write(BITMAP_FORMAT_HEADER);
            for (int left = 0; left < bitmap.getWidth(); left++) {
                for (int line = 0; line < 3; line++) {
                    int value = 0;
                    for (int shift = 0; shift < 8; shift++) {
                        int y = top / 8 * 8 + shift + line * 8;
                        // After createBlackAndWhite, each pixel is white (-1 as a signed int) or
                        // opaque black, so below -1 means a black dot; rows past the bottom stay
                        // zero.
                        value |= ((y < height && bitmap.getPixel(left, y) < -1) ? 1 : 0) << (7 - shift);
                    }
                    outputStream.write(value);
                }
            }
            outputStream.write(Commands.FEED_LINE);
        }
    }

    /**
     * A call made while another send is running returns at once and invokes neither callback
     * method.
     */
    public void sendCommand(ActionSendCommand action, CallBack callBack) {
        synchronized (this) {
            if (isSending)
                return;
            else
                isSending = true;
        }
        try {
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(getOutputStream());
            action.send(bufferedOutputStream);
            bufferedOutputStream.flush();
        } catch (IOException e) {
            if (callBack != null)
                callBack.failedToPrint(e);
        } finally {
            // Cleared even when a runtime exception escapes. didPrint runs here, so after an
            // IOException it follows failedToPrint.
            isSending = false;
            if (callBack != null)
                callBack.didPrint();
        }
    }

    public void sendCommand(final List<byte[]> dataList, CallBack callBack) {
        sendCommand(new ActionSendCommand() {
            @Override
            public void send(OutputStream outputStream) throws IOException {
                for (byte[] data : dataList) {
                    outputStream.write(data);
                }
            }
        }, callBack);
    }

    /**
     * Frames the action with INITIALIZE before it and a line feed plus END after it, all in one
     * send.
     */
    public void print(final ActionSendCommand action, CallBack callBack) {
        sendCommand(new ActionSendCommand() {
            @Override
            public void send(OutputStream outputStream) throws IOException {
                outputStream.write(Commands.INITIALIZE);
                action.send(outputStream);
                outputStream.write(Commands.FEED_LINE);
                outputStream.write(Commands.END);
            }
        }, callBack);
    }

    public void print(final List<byte[]> dataList, CallBack callBack) {
        print(new ActionSendCommand() {
            @Override
            public void send(OutputStream outputStream) throws IOException {
                for (byte[] data : dataList) {
                    outputStream.write(data);
                }
            }
        }, callBack);
    }

    public void print(final Bitmap bitmap, CallBack callBack) {
        print(new ActionSendCommand() {

            @Override
            public void send(OutputStream outputStream) throws IOException {
                // The flush sends the spacing command ahead of the raster bands.
                outputStream.write(Commands.getLineSpacing((byte) 6));
                outputStream.flush();
                outputBitmapData(outputStream, bitmap);
            }
        }, callBack);
    }

    public void setPaperWidth(int paperWidth) {
        mPaperWidth = paperWidth;
    }

    public boolean isSending() {
        return isSending;
    }

    private static Bitmap createBlackAndWhite(Bitmap src) {
        int width = src.getWidth();
        int height = src.getHeight();
        // Create destination bitmap
        Bitmap bmpResult = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Fetch each pixel from source bitmap and calculate luminance, based on it set destination bmp pixels
        int size = width * height;
        int[] srcPixelArr = new int[size];     // Source pixel colors
        int[] destPixelArr = new int[size];   // Destination pixel colors
        // Read complete pixel data to pixel color array
        src.getPixels(srcPixelArr, 0, width, 0, 0, width, height);
        // Process the source image to black and white
        int index = 0;
        for (int srcColor : srcPixelArr) {
            // Separate color components from pixel
            final int R = (srcColor >> 16) & 0xFF;    // Extract RED component
            final int G = (srcColor >> 8) & 0xFF;     // Extract GREEN component
            final int B = (srcColor >> 0) & 0xFF;     // Extract BLUE component
            // Calculate luminance using color components
            float lum = (0.2126f * R / 255) + (0.7152f * G / 255) + (0.0722f * B / 255);
            // Alpha is ignored, so a fully transparent pixel counts as black. Pure red gives
            // 0.2126 and turns black; pure green gives 0.7152 and turns white.
            if (lum > 0.4) {
                destPixelArr[index++] = 0xFFFFFFFF;   // WHITE dot
            } else {
                destPixelArr[index++] = 0xFF000000;   // BLACK dot
            }
        }
        // Write converted pixel colors to destination bitmap
        bmpResult.setPixels(destPixelArr, 0, width, 0, 0, width, height);
        // Return destination black and white bitmap
        return bmpResult;
    }

    /**
     * Writes one job's bytes to the buffered stream from sendCommand, which flushes it afterwards.
     */
    public interface ActionSendCommand {
        void send(OutputStream outputStream) throws IOException;
    }

    public interface CallBack {
        void didPrint();

        void failedToPrint(Exception e);
    }
}
