/*
 * Each case feeds a scripted device reply through a ByteArrayInputStream, runs the command with
 * CommandRunner.runAndWait and checks only the string it returns. Whatever the command writes goes
 * to a ByteArrayOutputStream that no case inspects.
 */
package com.al.obdroad.command;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;

/** Classic-link commands run over in-memory streams: how each reads the device's reply. */
public class ObdCommandTest {

    private static ByteArrayInputStream device(String reply) {
        return new ByteArrayInputStream(reply.getBytes());
    }

    private static String run(ObdCommand command) throws InterruptedException {
        return new CommandRunner().runAndWait(command);
    }

    /**
     * The reply ends without the '>' prompt, so the stream runs dry mid-read and the expected
     * result is empty. If the read never stops, the timeout fails the case instead of letting it
     * hang.
     */
    @Test(timeout = 10000)
    public void aReplyCutOffBeforeThePromptEndsTheRead() throws InterruptedException {
        assertEquals("", run(new ObdCommand("atz", "", "", "", device("ELM327 v1.5\r"), new ByteArrayOutputStream())));
    }

    @Test
    public void troubleCodesComeFromAMarkedReplyAndOtherRepliesPassThrough() throws InterruptedException {
        // 0x58 is 0x18 + 0x40, a positive reply to a 0x18 request. The code bytes 01 23 come back
        // as P0123 with a leading 1. NO DATA passes through with its space dropped.
        assertEquals("1P0123", run(new DtcResponseReader("1800ff00", "", "", "", device("58 01 01 23 A0\r\r>"), new ByteArrayOutputStream())));
        assertEquals("NODATA", run(new DtcResponseReader("1800ff00", "", "", "", device("NO DATA\r\r>"), new ByteArrayOutputStream())));
    }

    @Test
    public void scaledReadersKeepTheFraction() throws InterruptedException {
        // The expected values fit the last two reply bytes divided by each reader's factor: 0x0007
        // = 7 / 2 = 3.5, 0x001B = 27 / 5 = 5.4, 0x00C9 = 201 / 50 = 4.02, and 0x01F5 = 501 / 100 =
        // 5.01 for both percent readers.
        assertEquals("3.5", run(new Div2Reader("0321005E", "", "", "", device("62 00 5E 00 07\r\r>"), new ByteArrayOutputStream())));
        assertEquals("5.4", run(new Div5Reader("03210007", "", "", "", device("62 00 07 00 1B\r\r>"), new ByteArrayOutputStream())));
        assertEquals("4.02", run(new Div50Reader("03210094", "", "", "", device("62 00 94 00 C9\r\r>"), new ByteArrayOutputStream())));
        assertEquals("5.01", run(new PercentReader("03210026", "", "", "", device("62 00 26 01 F5\r\r>"), new ByteArrayOutputStream())));
        assertEquals("5.01", run(new IntPercentReader("0321011D", "", "", "", device("62 01 1D 01 F5\r\r>"), new ByteArrayOutputStream())));
    }
}
