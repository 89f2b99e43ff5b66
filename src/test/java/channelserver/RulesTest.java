/*
 * Unit checks, with no running server, of the rules for device start-line fields, when a command
 * applies to a device, ATM settings parsing, firmware paging and how EncMessage assembles and
 * reads frames.
 */
package channelserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import service.ATMCommand;
import service.FirmUpdate;
import utils.Validation;

/**
 * The rules of device start lines, commands, ATM settings, firmware pages and frames.
 */
public class RulesTest {

    @Test
    void startLineFieldsAreValidated() {
        // Sixteen ASCII letters and digits pass; an empty password, 17 characters or Cyrillic
        // letters fail.
        assertTrue(Validation.isDevicePass("abcDEF0123456789"));
        assertFalse(Validation.isDevicePass(""));
        assertFalse(Validation.isDevicePass("abcDEF01234567890"));
        assertFalse(Validation.isDevicePass("пароль"));
        // An empty timetable is allowed; otherwise it is HH:MM-HH:MM ranges joined by semicolons.
        assertTrue(Validation.isTimetable(""));
        assertTrue(Validation.isTimetable("08:00-20:00;21:00-22:00"));
        assertFalse(Validation.isTimetable("8am"));
        // A signed amount with a dot passes, a comma decimal does not; an encapsulation version
        // may not be negative.
        assertTrue(Validation.isBalance("-12.50"));
        assertFalse(Validation.isBalance("12,50"));
        assertTrue(Validation.isEncapsVer("1.0"));
        assertFalse(Validation.isEncapsVer("-1.0"));
    }

    @Test
    void commandIsApplicableToItsKindFromTheMinimumVersion() {
        // The assertions make firmware 105 with revision 3 the threshold: revision 2 on 105 fails,
        // 106 passes even with revision 0, and a device flagged tc65 fails whatever its numbers.
        CommandEntry ce = new CommandEntry("GETINFO", 105, 3, 200, 0, true, false, true, false, 1);
        Device atm = new Device("1", "", "", 0, 0, true, 105, true, "", "", "", "", "", false, false, "", false, 3, "", "", "", false, null);
        Device oldRevision = new Device("1", "", "", 0, 0, true, 105, true, "", "", "", "", "", false, false, "", false, 2, "", "", "", false, null);
        Device newerFirmware = new Device("1", "", "", 0, 0, true, 106, true, "", "", "", "", "", false, false, "", false, 0, "", "", "", false, null);
        Device tc65 = new Device("1", "", "", 0, 0, true, 300, true, "", "", "", "", "", true, false, "", false, 9, "", "", "", false, null);
        assertTrue(ce.isApplicable(atm));
        assertFalse(ce.isApplicable(oldRevision));
        assertTrue(ce.isApplicable(newerFirmware));
        assertFalse(ce.isApplicable(tc65));
    }

    @Test
    void atmSettingsNeedAnAnswerForEachCommand() throws IOException {
        // Each line splits at %%% into the command and the answer expected; the blank line is
        // skipped, so two commands result.
        ArrayList<ATMCommand> cs = ATMCommand.getCommandsFromString("AT+A=1%%%OK\r\n\nAT+B%%%DONE\n");
        assertEquals(2, cs.size());
        assertEquals("AT+B", cs.get(1).command);
        assertEquals("DONE", cs.get(1).okAnswer);
        // A line with no %%% has no expected answer and fails the whole parse.
        IOException e = assertThrows(IOException.class, () -> ATMCommand.getCommandsFromString("AT+A=1\n"));
        assertTrue(e.getMessage().contains("ATMCommand: wrong format"));
    }

    @Test
    void firmwareIsCutIntoPagesOf1024Bytes() {
        // 2049 bytes give pages of 1024, 1024 and 1; an empty array gives no pages at all.
        ArrayList<byte[]> pages = FirmUpdate.cutToPages(new byte[2049]);
        assertEquals(3, pages.size());
        assertEquals(1024, pages.get(1).length);
        assertEquals(1, pages.get(2).length);
        assertEquals(0, FirmUpdate.cutToPages(new byte[0]).size());
    }

    @Test
    void framesArrivingInPiecesOrTogetherAreTakenOneByOne() throws IOException {
        byte[] a = new EncMessage("first".getBytes()).getData(), b = new EncMessage(EncMessage.DISPCOMMAND, "\1C!x".getBytes()).getData();
        EncMessage em = new EncMessage();
        em.addData(java.util.Arrays.copyOf(a, 4));
        // Four bytes are not a whole frame yet.
        assertFalse(em.isWhole());
        byte[] rest = new byte[a.length - 4 + b.length];
        System.arraycopy(a, 4, rest, 0, a.length - 4);
        System.arraycopy(b, 0, rest, a.length - 4, b.length);
        // The rest of a and all of b come in one piece; each isValid call then takes out one
        // frame, a's content first and then b's, leaving the buffer empty.
        em.addData(rest);
        assertEquals("first", new String(em.isValid()));
        assertEquals(EncMessage.DISPCOMMAND, em.type);
        // b's content is \1C!x: a leading byte 1 marks the last answer packet, and the text splits
        // at ! into command C and answer x.
        EncMessage answer = new EncMessage(em.type, em.isValid());
        assertTrue(answer.isLastAnswerPacket());
        assertEquals("C", answer.getCommandText());
        assertEquals("x", answer.getCommandAnswer());
        assertTrue(em.isEmpty());
        // a command frame reads back whole, its interrupt byte first in the content
        em.addData(EncMessage.getCommandMessage("GETINFO", "99", true, false).getData());
        assertTrue(em.isWhole());
        // With the interrupt flag true, byte 1 comes before the password and the command.
        assertEquals("\1" + "99 GETINFO", new String(em.isValid()));
    }
}
