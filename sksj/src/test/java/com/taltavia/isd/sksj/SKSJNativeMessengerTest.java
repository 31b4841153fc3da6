/*
 * Tests the host's message channel in two ways. The first starts SKSJNativeMessenger as a child
 * java process with the same class path and a temporary HOME. It sends four length-prefixed UTF-8
 * JSON requests, reads each framed answer, then closes the pipes and expects exit code 0. The
 * second swaps SystemIO's saved stdout for a buffer and redirects. It then prints through
 * System.out and expects only the raw bytes written to reach the buffer.
 */
package com.taltavia.isd.sksj;

import cft.isd.tools.logging.SystemIO;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.*;

/** runs the host as the browser does: a process talking framed JSON over stdin/stdout */
public class SKSJNativeMessengerTest {

    /** the pipe may hand the length over in parts: half of it, a pause, then the rest with the message */
    private static void send(OutputStream out, String json) throws Exception {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        // The prefix is the byte count of the UTF-8 text, not its char count, in native byte
        // order, the same order receive uses.
        byte[] length = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(data.length).array();
        out.write(length, 0, 2);
        out.flush();
        Thread.sleep(200);
        out.write(length, 2, 2);
        out.write(data);
        out.flush();
    }

    private static String receive(DataInputStream in) throws Exception {
        byte[] len = new byte[4];
        in.readFully(len);
        byte[] data = new byte[ByteBuffer.wrap(len).order(ByteOrder.nativeOrder()).getInt()];
        in.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    @Test(timeout = 60000)
    public void answersFramedMessagesUntilStdinCloses() throws Exception {
        File home = Files.createTempDirectory("sksj-nm").toFile();
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), SKSJNativeMessenger.class.getName());
        pb.environment().put("HOME", home.getPath());
        // Discarding stderr leaves no error pipe for the child to fill, so its own output cannot
        // stall it while stdout is read.
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process p = pb.start();
        try (OutputStream out = p.getOutputStream(); DataInputStream in = new DataInputStream(p.getInputStream())) {
            send(out, "{\"method\":{\"name\":\"getProviderAttr\",\"types\":[\"int\",\"int\"],\"args\":[\"4\",\"0\"]}}");
            assertEquals("{\"value\":\"11\"}", receive(in));
            send(out, "{\"method\":{\"name\":\"noSuchMethod\"}}");
            // An unknown method answers an error object with code 1038 and does not end the host,
            // as the later requests still get answers.
            assertTrue(receive(in).startsWith("{\"error\":{\"code\":1038,"));
            send(out, "{\"method\":{\"name\":\"resetError\"}}");
            assertEquals("{}", receive(in));
            send(out, "{\"method\":{\"name\":\"getCardsInfo\"}}");
            String cards = receive(in);
            assertTrue(cards, cards.startsWith("{\"array\":[{\"serialNumber\":"));
        }
        // Leaving the try block closes stdin, which must end the host with exit code 0.
        assertEquals(0, p.waitFor());
    }

    /** once redirected, only the host's own writes reach stdout: whatever is printed goes to the log */
    @Test
    public void printedValuesStayOutOfTheMessageChannel() throws Exception {
        // stdOut is a private static field of SystemIO, reached by reflection so a buffer can take
        // the place of the real output stream.
        Field stdOut = SystemIO.class.getDeclaredField("stdOut");
        stdOut.setAccessible(true);
        PrintStream saved = (PrintStream) stdOut.get(null);
        ByteArrayOutputStream channel = new ByteArrayOutputStream();
        stdOut.set(null, new PrintStream(channel));
        try {
            SystemIO.redirect();
            System.out.println(42);
            System.out.print(new StringBuilder("object"));
            System.out.println();
            System.out.write(new byte[] {1, 2});
            System.out.flush();
        } finally {
            // The saved stream is put back before reset, so once this test ends SystemIO again
            // holds the original stdout.
            stdOut.set(null, saved);
            SystemIO.reset();
        }
        assertArrayEquals(new byte[] {1, 2}, channel.toByteArray());
    }
}
