/*
 * Drives NbbListActivity over the device list in DISTIData.nbbArray, where entry 0 holds the
 * disclaimer answer and each device then takes three entries: name, address and connectable text.
 * The test pages with Next, which wraps from the last page to the first. It checks that edits
 * reach the array as they are typed and that pausing writes the list to DISTIData.fileName. Delete
 * is not clickable while the BLE-ready flag is set, and becomes clickable once the flag is cleared
 * and the screen resumes.
 */
package valdazo.com.neutrinoelementplusx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The device list pages, renames, marks connectable, guards Delete and saves on leaving. */
public class DeviceListTest extends AppTest {

    @Test
    public void devicesArePagedEditedAndSavedOnLeaving() throws Exception {
        // Entry 0 is the disclaimer answer, so the two devices fill indices 1-3 and 4-6, and the
        // second device's name is at index 4.
        DISTIData.nbbArray = new ArrayList<>(Arrays.asList(string(R.string.disclaimerYES),
                "Van", "00:00:00:00:00:01", string(R.string.connNO),
                "Boat", ControllerStandIn.ADDRESS, string(R.string.connNO)));
        DISTIData.setBleReadyFlag(true);
        ActivityController<NbbListActivity> screen = Robolectric.buildActivity(NbbListActivity.class).setup();
        NbbListActivity list = screen.get();
        TextView count = list.findViewById(R.id.ListCount);
        EditText name = list.findViewById(R.id.NBB_Name);
        assertEquals("1 of 2", count.getText().toString());
        assertFalse(list.findViewById(R.id.DeleteButton).isClickable());

        list.findViewById(R.id.NextButton).performClick();
        assertEquals("2 of 2", count.getText().toString());
        assertEquals(ControllerStandIn.ADDRESS, ((TextView) list.findViewById(R.id.ID_String)).getText().toString());
        // The name is twenty-two characters long, so the field turns red and the array keeps
        // "Boat", as the next two assertions show.
        name.setText("A name of twenty-two c");
        assertEquals(list.getResources().getColor(R.color.Red), name.getCurrentTextColor());
        assertEquals("Boat", DISTIData.nbbArray.get(4));
        // A shorter name that holds a non-ASCII letter is accepted, and the switch replaces the
        // third entry with the connYES text.
        name.setText("Bateau Zoë");
        ((Switch) list.findViewById(R.id.ConnectableSW)).setChecked(true);
        assertEquals(Arrays.asList("Bateau Zoë", ControllerStandIn.ADDRESS, string(R.string.connYES)),
                DISTIData.nbbArray.subList(4, 7));

        list.findViewById(R.id.NextButton).performClick();
        assertEquals("1 of 2", count.getText().toString());
        // The file holds the entries as quoted, comma-separated strings, so the renamed device
        // appears as three adjacent quoted values; reading it as UTF-8 keeps the ë intact.
        screen.pause();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), DISTIData.fileName);
        String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("\"Bateau Zoë\",\"" + ControllerStandIn.ADDRESS + "\",\"" + string(R.string.connYES)));

        DISTIData.setBleReadyFlag(false);
        screen.resume();
        assertTrue(list.findViewById(R.id.DeleteButton).isClickable());
        // Deleting the first device leaves one page, which now shows the renamed device.
        list.findViewById(R.id.DeleteButton).performClick();
        assertEquals("1 of 1", count.getText().toString());
        assertEquals("Bateau Zoë", name.getText().toString());
    }
}
