/*
 * Feeds hand-built frames straight into SessionController.processInputData and checks what each
 * one leaves in DISTIData. ControllerStandIn.frame lays a frame out as two sync bytes 0xBD 0xDB, a
 * length byte counting the whole frame, the command byte, the payload and 0xFE, so a six-byte
 * payload gives an eleven-byte frame. ControllerStandIn.bytes packs 16-bit words high byte first.
 * The first test relies on DISTIData starting from its defaults (slider 0, "-NA-", "Port 1111"),
 * and the other tests read back the fields that each reply layout fills.
 */
package valdazo.com.neutrinoelementplusx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static valdazo.com.neutrinoelementplusx.ControllerStandIn.bytes;
import static valdazo.com.neutrinoelementplusx.ControllerStandIn.frame;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The rules of SessionController.processInputData: frame checks and each reply layout. */
public class ProtocolTest extends AppTest {

    /**
     * Appends the 16-bit fault word to the ASCII text, high byte first; for example, faults 0xB001
     * add the bytes 0xB0 then 0x01.
     */
    private static byte[] status(String text, int faults) {
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        byte[] p = Arrays.copyOf(t, t.length + 2);
        p[t.length] = (byte) (faults >> 8);
        p[t.length + 1] = (byte) faults;
        return frame(0xA1, p);
    }

    /**
     * The text has fixed-width fields: a seven-character voltage, a ten-character temperature
     * field padded with spaces, then six currents of seven characters each. That makes 59
     * characters, so a status frame is 66 bytes.
     */
    private static final String STATUS = "12.60V 72.5 F    04.00A 01.50A 00.00A 00.00A 00.00A 10.25A ";

    @Test
    public void framesWithBadSyncUnknownCommandOrTooShortChangeNothing() {
        byte[] levels = frame(0xA0, new byte[] {10, 20, 30, 40, 50, 60});
        // Zeroing the second sync byte makes an otherwise valid levels frame fail the sync check.
        levels[1] = 0;
        SessionController.processInputData(levels);
        SessionController.processInputData(frame(0xA3, new byte[] {1}));
        // Cutting a 66-byte status frame to 15 bytes, and a 129-byte names frame to 100, leaves
        // each frame shorter than its own length byte and its command needs; a null frame must
        // also pass without effect.
        SessionController.processInputData(Arrays.copyOf(status(STATUS, 0), 15));
        SessionController.processInputData(Arrays.copyOf(frame(0xA2, new byte[124]), 100));
        SessionController.processInputData(null);
        // None of the six inputs above may touch a slider, the voltage, a circuit name or any
        // received flag.
        assertEquals(0, DISTIData.getSliderValue(0));
        assertEquals("-NA-", DISTIData.getVoltageValueString());
        assertEquals("Port 1111", DISTIData.getCircuitNameSettingString(0));
        assertFalse(DISTIData.isUpdateReceivedFlag() || DISTIData.isStatusReceivedFlag() || DISTIData.isSendNameReceivedFlag());

        // A valid levels frame maps its six payload bytes to sliders 0-5 in order, resets
        // allReadySentCnt from 10 to 0 and sets the update flag.
        DISTIData.allReadySentCnt = 10;
        SessionController.processInputData(frame(0xA0, new byte[] {10, 20, 30, 40, 50, 60}));
        assertEquals(60, DISTIData.getSliderValue(5));
        assertEquals(0, DISTIData.allReadySentCnt);
        assertTrue(DISTIData.isUpdateReceivedFlag());
    }

    @Test
    public void statusGivesVoltageTemperatureCurrentsAndFaultFlags() {
        // The fault word 0xB001 is stored as 0x3001, so the top bit 0x8000 is not kept in the
        // fault status, while the vstat and battery-fault flags are set from this word.
        SessionController.processInputData(status(STATUS, 0xB001));
        assertEquals("12.60V", DISTIData.getVoltageValueString());
        assertEquals("72.5 F    ", DISTIData.getTemperatureValueString());
        // The digits of "72.5" are packed as BCD 0x725; for the Celsius reading "-3.5 C" the test
        // expects 0.
        assertEquals(0x725, DISTIData.temperatureBCD);
        // Each current keeps its five characters and gains a space before the unit, so "04.00A" is
        // shown as "04.00 A".
        assertEquals("04.00 A", DISTIData.getCircuitCurrentValuesString(0));
        assertEquals("10.25 A", DISTIData.getCircuitCurrentValuesString(5));
        assertTrue(DISTIData.isVstatFlag());
        assertEquals(0x3001, DISTIData.getFaultStatus());
        assertTrue(DISTIData.isBatteryFaultFlag() && DISTIData.isStatusReceivedFlag());

        // A fault word of 0x1000 alone still sets the battery fault, and the following word of 0
        // clears it, so the flag follows each status frame.
        SessionController.processInputData(status(STATUS.replace("72.5 F", "-3.5 C"), 0x1000));
        assertEquals(0, DISTIData.temperatureBCD);
        assertEquals("-3.5 C    ", DISTIData.getTemperatureValueString());
        assertTrue(DISTIData.isBatteryFaultFlag());
        SessionController.processInputData(status(STATUS, 0));
        assertFalse(DISTIData.isBatteryFaultFlag());
    }

    @Test
    public void namesReplyGivesNamesSettingsFlagsAndAlarm() {
        // The names payload is six 20-byte blocks, each a 16-byte space-padded name, a level, two
        // current-limit bytes high first and a delay index. Four tail bytes follow at offset 120,
        // making 124 bytes.
        byte[] p = new byte[124];
        for (int i = 0; i < 6; i++) {
            byte[] name = String.format("%-16s", "Circuit " + (i + 1)).getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(name, 0, p, 20 * i, 16);
            // Level 10*i and delay index i give each block distinct values, so circuit 6 (index 5)
            // must come back with level 50 and delay 5.
            p[20 * i + 16] = (byte) (10 * i);
            p[20 * i + 17] = 0x12;
            p[20 * i + 18] = 0x50;
            p[20 * i + 19] = (byte) i;
        }
        // 0xA1 sets bits 0 and 5 and 0x60 sets bit 5, matching the memory flags asserted for
        // circuits 1 and 6 and the PWM flag asserted for circuit 6 alone. The mode and alarm
        // assertions below are read from this same tail.
        byte[] tail = {(byte) 0xA1, 0x60, 0x08, 0x75};
        System.arraycopy(tail, 0, p, 120, 4);
        SessionController.processInputData(frame(0xA2, p));
        assertEquals("Circuit 6       ", DISTIData.getCircuitNameSettingString(5));
        assertEquals(50, DISTIData.getSliderValue(5));
        // The two limit bytes 0x12 and 0x50 come back as one BCD word, 0x1250.
        assertEquals(0x1250, DISTIData.getCurrentLimitBCD(5));
        assertEquals(5, DISTIData.getDelayValueIndex(5));
        assertTrue(DISTIData.isCircuitMemoryFlag(0) && DISTIData.isCircuitMemoryFlag(5) && !DISTIData.isCircuitMemoryFlag(1));
        assertTrue(DISTIData.isCircuitPWMFlag(5) && !DISTIData.isCircuitPWMFlag(0));
        assertTrue(!DISTIData.isClock24mode() && !DISTIData.istempFahrenheit());
        assertTrue(DISTIData.isElevationMode() && !DISTIData.isMilesPerHour());
        assertEquals(20, DISTIData.getalarmVoltageIndex());
        // The alarm and shutdown strings are both read from index 20 of their own tables.
        assertEquals(DISTIData.alarmVoltString[20], DISTIData.getAlarmVoltageString());
        assertEquals(DISTIData.shutDownVoltString[20], DISTIData.getShutdownVoltageString());
        assertTrue(DISTIData.isSendNameReceivedFlag());
    }

    @Test
    public void versionSetPointsAndStoresAreRead() {
        // The four-character version is shown with a "DISTI " prefix, and the reply sets both
        // version flags.
        SessionController.processInputData(frame(0xA7, "4.10".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("DISTI 4.10", DISTIData.getDISTIVersion());
        assertTrue(DISTIData.isVersionElementFlag() && DISTIData.isVersionReceivedFlag());

        // Set point 1 is preset to 7. The first word, 0x7000 | 19 << 7 = 0x7980, gives circuit 1
        // pwmValuesArray[19], while the second word, 0x7C80, leaves circuit 2 at 7. The sixth
        // word, 0x0123, is stored unchanged.
        DISTIData.setTemperaturePwmSetPoint(1, (byte) 7);
        SessionController.processInputData(frame(0xA9, bytes(0x7000 | 19 << 7, 0x7000 | 25 << 7, 0, 0, 0, 0x0123)));
        assertEquals(0x0123, DISTIData.getTemperatureIndexSetPoint(5));
        assertEquals(DISTIData.pwmValuesArray[19], DISTIData.getTemperaturePwmSetPoint(0));
        assertEquals(7, DISTIData.getTemperaturePwmSetPoint(1));
        assertTrue(DISTIData.isTemperatureReceivedFlag());

        // The three general stores each take six words; 0xF802 reads back as a negative short, so
        // the stores hold signed 16-bit values.
        SessionController.processInputData(frame(0xAB, bytes(0xF802, 1, 2, 3, 4, 0x0105)));
        SessionController.processInputData(frame(0xAD, bytes(6, 7, 8, 9, 10, 11)));
        SessionController.processInputData(frame(0xAF, bytes(12, 13, 14, 15, 16, 0x7FFF)));
        assertEquals((short) 0xF802, DISTIData.generalStore1[0]);
        assertEquals(0x0105, DISTIData.generalStore1[5]);
        assertArrayEquals(new short[] {6, 7, 8, 9, 10, 11}, DISTIData.generalStore2);
        assertEquals(0x7FFF, DISTIData.generalStore3[5]);
    }

    /** After PROGRELAYSENDCMD, circuits whose relay byte does not fit their set point are cleared once. */
    @Test
    public void relayDatabaseCheckClearsMismatchedCircuitsOnce() {
        // Circuits 1, 2, 4 and 6 start with set point 0x7000, and circuits 3 and 5 with 0.
        SessionController.processInputData(frame(0xA9, bytes(0x7000, 0x7000, 0, 0x7000, 0, 0x7000)));
        // The relay bytes are 5, 4, 1, 101, 0 and 77: bit 0 plus a value from bit 2 up. Circuits 1
        // and 6 keep both relay byte and set point, circuits 2, 3 and 4 have both cleared, and
        // circuit 5 was empty already.
        byte[] relays = {1 | 1 << 2, 1 << 2, 1, 1 | 25 << 2, 0, 1 | 19 << 2};
        SessionController.processInputData(frame(0xB7, relays));
        short[] setPoints = new short[6];
        byte[] kept = new byte[6];
        for (int i = 0; i < 6; i++) {
            setPoints[i] = DISTIData.getTemperatureIndexSetPoint(i);
            kept[i] = DISTIData.getProgRelay(i);
        }
        assertArrayEquals(new short[] {0x7000, 0, 0, 0, 0, 0x7000}, setPoints);
        assertArrayEquals(new byte[] {5, 0, 0, 0, 0, 1 | 19 << 2}, kept);
        assertTrue(DISTIData.isTemperatureSetPointFlag() && DISTIData.isProgRelaySaveFlag() && DISTIData.isProgRelayReceivedFlag());

        // Sending the same relay bytes again keeps circuit 2's byte of 4, so the check is not
        // applied a second time.
        SessionController.processInputData(frame(0xB7, relays));
        assertEquals(1 << 2, DISTIData.getProgRelay(1));
    }
}
