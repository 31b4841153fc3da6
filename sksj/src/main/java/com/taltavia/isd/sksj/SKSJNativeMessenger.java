/*
 * Serves JSON method calls over standard input and output. loop reads frames made of a 4-byte
 * native-order length and then that many UTF-8 bytes. handle turns each frame into an SKSJMethod,
 * invokes it on the shared static SKSJObject, and sends back the result or an error in the same
 * framing. Each step's success is judged by the global SKSJError code. main runs init, then loop
 * until stdin ends, then destroy.
 */
package com.taltavia.isd.sksj;

import cft.isd.sksj.base.SKSJLogger;
import cft.isd.tools.json.Converter;
import cft.isd.tools.json.SKSJMethod;
import cft.isd.tools.json.SKSJResult;
import cft.isd.tools.logging.SystemIO;

import com.taltavia.isd.sksj.core.SKSJError;
import com.taltavia.isd.sksj.core.SKSJException;
import com.taltavia.isd.sksj.core.SKSJObject;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.xml.bind.JAXBException;

public class SKSJNativeMessenger {
    private static final SKSJLogger logger = new SKSJLogger(SKSJNativeMessenger.class);

    /**
     * Created in init; handle and destroy use it, so init must run first.
     */
    private static SKSJObject sksj;
    /**
     * Used both to decode requests and to encode replies; the length prefix counts these encoded
     * bytes, not Java chars.
     */
    private static final String NATIVE_MESSAGING_ENCODING = "UTF-8";
    private static final int NATIVE_MESSAGING_PRECEDED_BYTES = 4;

    public static void init() {
        SystemIO.redirect();

        sksj = new SKSJObject();
        sksj.init();

        // An initialisation error is sent as an unprompted message before any request is read; the
        // loop starts either way.
        if (SKSJError.getCode() != 0) {
            sendMessage(Converter.toJSON(new SKSJError()));
        }
    }

    public static void destroy() {
        sksj.destroy();
    }

    /**
     * Failures are recorded in SKSJError and not rethrown, so a failed write sends no reply and
     * leaves the error code set.
     */
    private static void sendMessage(String json) {
        if (logger.isTraceEnabled()) {
            logger.trace("JSON >>> " + json);
        }

        try {
            byte[] data = json.getBytes(NATIVE_MESSAGING_ENCODING);
            // For "{}" the data is 2 bytes, so on a little-endian machine the prefix is 02 00 00
            // 00.
            byte[] data_length = ByteBuffer.allocate(NATIVE_MESSAGING_PRECEDED_BYTES).order(ByteOrder.nativeOrder()).putInt(data.length).array();

            System.out.write(data_length);
            System.out.write(data);
            System.out.flush();
        } catch (Throwable t) {
            SKSJError.set(new SKSJException.NativeMessagingException("Exception while send json message", t));
        }
    }

    private static void handle(String json) {
        if (logger.isTraceEnabled()) {
            logger.trace("JSON <<< " + json);
        }

        try {
            SKSJMethod sksjMethod = Converter.toSKSJMethod(json);

            Object result = sksjMethod.invoke(sksj);
            // A call counts as failed when it leaves a nonzero SKSJError code, even if it returned
            // normally; its return value is then dropped.
            if (SKSJError.getCode() == 0) {
                sendMessage(Converter.toJSON(new SKSJResult(result)));
            } else {
                sendMessage(Converter.toJSON(new SKSJError()));
            }
        } catch (JAXBException t) {
            SKSJError.set(new SKSJException.NativeMessagingException("Exception while handle message", t));
            sendMessage(Converter.toJSON(new SKSJError()));
        } catch (NoSuchMethodException t) {
            SKSJError.set(new SKSJException.NativeMessagingException("NoSuchMethodException", t));
            sendMessage(Converter.toJSON(new SKSJError()));
        } catch (InvocationTargetException t) {
            SKSJError.set(new SKSJException.NativeMessagingException("InvocationTargetException", t));
            sendMessage(Converter.toJSON(new SKSJError()));
        } catch (IllegalAccessException t) {
            SKSJError.set(new SKSJException.NativeMessagingException("IllegalAccessException", t));
            sendMessage(Converter.toJSON(new SKSJError()));
        } catch (Throwable t) {
            // Only the direct cause is checked: an InitFailedAtRuntime one level down is reported
            // as InitFailed, and anything else as an unexpected error.
            if (t.getCause() instanceof SKSJException.InitFailedAtRuntime) {
                SKSJError.set(new SKSJException.InitFailed());
            } else {
                SKSJError.set(new SKSJException.UnexpectedErrorException(t));
            }
            sendMessage(Converter.toJSON(new SKSJError()));
        }
    }

    private static void loop() {
        byte[] text_length_bytes = new byte[NATIVE_MESSAGING_PRECEDED_BYTES];

        while (true) {
            try {
                // readNBytes returns fewer than 4 only at end of stream, and that is the only way
                // out of this loop.
                int l = System.in.readNBytes(text_length_bytes, 0, NATIVE_MESSAGING_PRECEDED_BYTES);
                if (l < NATIVE_MESSAGING_PRECEDED_BYTES) {
                    break;
                }

                int text_length = ByteBuffer.wrap(text_length_bytes).order(ByteOrder.nativeOrder()).getInt();
                // Caught below and only recorded; the loop then reads the next 4 bytes as a new
                // prefix.
                if (text_length < 0) {
                    throw new Exception(String.format("Invalid message length %d", text_length));
                }
                // The cap avoids allocating a large declared length up front: 20000 bytes are read
                // as 8192, 8192 and 3616. A zero length skips the reads and yields an empty
                // string.
                byte[] chunk = new byte[Math.min(text_length, 8192)];
                ByteArrayOutputStream text_bytes = new ByteArrayOutputStream(chunk.length);

                // a single read may return only part of a large message
                l = 0;
                while (l < text_length) {
                    int n = System.in.read(chunk, 0, Math.min(chunk.length, text_length - l));
                    if (n == -1) {
                        break;
                    }
                    text_bytes.write(chunk, 0, n);
                    l += n;
                }
                // Reached when read returned -1 before the full length arrived.
                if (l != text_length) {
                    throw new Exception(String.format("Get %d bytes, but expected %d bytes", l, text_length));
                }

                String json = new String(text_bytes.toByteArray(), NATIVE_MESSAGING_ENCODING);

                handle(json);
            } catch (Throwable t) {
                // Errors in reading a frame send no reply; they only set the error code.
                SKSJError.set(new SKSJException.NativeMessagingException("Exception while received message", t));
            }
        }
    }

    public static void main(String[] args) {
        init();
        loop();

        destroy();

        System.exit(0);
    }
}
