/*
 * Lets the user pick a breaker current limit for the selected circuit. The limit is stored only
 * while the six circuits' limits, summed through DISTIData.getBreakerVal, stay at or under 60.
 * Limits are BCD shorts; the static helpers map a BCD value to its spinner index or to display
 * text, and CircuitEditActivity uses the text helper too. onResume copies all six stored limits
 * into the local array, fills the spinner, shows the name and limit, then selects the stored
 * limit. That selection runs updateLabels and the total check.
 */
package valdazo.com.neutrinoelementplusx;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

@SuppressWarnings("FieldCanBeLocal")
public class CircuitBreakerSetActivity extends Activity {

    //variables
    private int ckt;
    /**
     * Entries follow the order of the amperage_array25 spinner, so position i maps to
     * currentValuesBCD[i]; the final 0x0000 entry is the off setting.
     */
    public static final short[] currentValuesBCD = new short[]{// BCD values
            0x2500, 0x2450, 0x2400, 0x2350, 0x2300, 0x2250, 0x2200, 0x2150, 0x2100, 0x2050,
            0x2000, 0x1950, 0x1900, 0x1850, 0x1800, 0x1750, 0x1700, 0x1650, 0x1600, 0x1550,
            0x1500, 0x1450, 0x1400, 0x1350, 0x1300, 0x1250, 0x1200, 0x1150, 0x1100, 0x1050,
            0x1000, 0x0950, 0x0900, 0x0850, 0x0800, 0x0750, 0x0700, 0x0650, 0x0600, 0x0550,
            0x0500, 0x0450, 0x0400, 0x0350, 0x0300, 0x0250, 0x0200, 0x0000
    };

    /**
     * Result of the last calcCurrentTotal: true while the summed limits exceed 60.
     */
    boolean overCurrent = false;

    private static final String TAG= "Neutrino Circuit Breaker Set";

    private String[] amperageArray;

    //Views
    private Spinner
            circuitBreakerSpinner;
    private TextView
            circuitNameTextView,
            circuitAmperageTextView,
            overCurrentTV;

    /**
     * Linear search for an exact match; a value not in the table yields the last index, 47, which
     * holds the 0x0000 entry.
     */
    public static int getBreakerValBCDindex(short currentVal){
        for (int i=0; i< currentValuesBCD.length; i++){
            if(currentVal==currentValuesBCD[i]) return i;
        }
        //error if reaches here returns OFF
        return currentValuesBCD.length - 1;
    }

    /**
     * Splits the four nibbles into decimal digits and ORs each into a digit byte of a fixed ASCII
     * template; e.g. 0x1250 gives the digits 1, 2, 5 and 0 in the tens, ones, tenths and
     * hundredths places. Zero returns OFF.
     */
    public static String breakerBCD2String(short breakerBCD){
        if (breakerBCD!=0) {
            int tens = (breakerBCD >> 12) &0xF;
            int ones = (breakerBCD >> 8) & 0xF;
            int tenths = (breakerBCD >> 4) &0xF;
            int hundredths =breakerBCD & 0xF;
            byte[] asciiBytes = {0x30, 0x30, 0x2E,  0x30, 0x30, 0x20, 0x41};
            asciiBytes[0] |= tens;
            asciiBytes[1] |= ones;
            asciiBytes[3] |= tenths;
            asciiBytes[4] |= hundredths;
            return new String(asciiBytes, StandardCharsets.US_ASCII);
        } else {
            return "OFF";
        }
    }

    //config variables
    private static final short[] localBreakerBCD = new short[6];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circuit_breaker_set);

        circuitBreakerSpinner = findViewById(R.id.amperageSpinner);
        circuitNameTextView = findViewById(R.id.circuitNameTextView);
        circuitAmperageTextView = findViewById(R.id.circuitAmperageTextView);
        overCurrentTV = findViewById(R.id.OverCurrentWarningTV);

        circuitBreakerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                updateLabels(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    //variables
    private ArrayAdapter<CharSequence> spinnerArrayAdapter;

    /**
     * Also refreshes ckt from getSwitchState, which setName and updateLabels rely on, so it has to
     * run before them.
     */
    private void populateSpinner(){
        ckt = DISTIData.getSwitchState();
        amperageArray = getResources().getStringArray(R.array.amperage_array25);

        spinnerArrayAdapter = ArrayAdapter.createFromResource(this,
                R.array.amperage_array25, R.layout.spinner_item);
        // Specify the layout to use when the list of choices appears
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);

        // Apply the adapter to the spinner
        circuitBreakerSpinner.setAdapter(spinnerArrayAdapter);
    }

    private void setName(){
        circuitNameTextView.setText(DISTIData.getCircuitNameSettingString(ckt - 1));
        circuitAmperageTextView.setText(breakerBCD2String(getLocalBreakerBCD(ckt-1)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // grabBreakerSetting runs first so setName shows the stored limit; setSpinner runs last
        // because its selection triggers updateLabels, which needs the adapter data and ckt.
        grabBreakerSetting();
        populateSpinner();
        setName();
        setSpinner();
    }

    /**
     * Runs for every selection, including the one setSpinner makes on resume; the label and local
     * copy follow the choice even when it is refused.
     */
    private void updateLabels(int i) {
        circuitAmperageTextView.setText(amperageArray[i]);
        setLocalBreakerBCD(ckt - 1, currentValuesBCD[i]);
        // A changed limit is stored only if the six circuits together stay at or under 60;
        // a refused one is not stored and leaves an earlier pending change to be sent.
        if(getLocalBreakerBCD(ckt - 1)!=DISTIData.getCurrentLimitBCD((ckt-1))){
            // The local copy already holds the new value here, so the total is checked after the
            // change; e.g. if the other five sum to 55, a choice adding 5 makes exactly 60 and is
            // stored, while one adding 5.5 is refused.
            calcCurrentTotal();
            if(!overCurrent) {
                //sets current limit changed flag
                DISTIData.setCurrentLimitBCD(ckt - 1, getLocalBreakerBCD(ckt - 1));
                // The change flag is raised only while the BLE link reports ready; otherwise only
                // the stored value changes.
                if (DISTIData.isBleReadyFlag())
                    DISTIData.setCurrentLimitFlag(true);
            }
        }
        // Runs again so the colour and warning match the current selection, also when the value
        // was unchanged and the first check was skipped.
        calcCurrentTotal();
    }

    /**
     * Adds the six local limits, each looked up by its table index, so an unknown BCD counts as
     * the off entry. A total over 60 turns the text red and shows the warning; otherwise the text
     * is gold and the warning hidden.
     */
    private void calcCurrentTotal() {
        double sum = DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(0)))+
                DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(1)))+
                DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(2)))+
                DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(3)))+
                DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(4)))+
                DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(5)));
        if(sum>60) {
            circuitAmperageTextView.setTextColor(getResources().getColor(R.color.Red));
            overCurrentTV.setVisibility(View.VISIBLE);
            overCurrent = true;
        } else {
            circuitAmperageTextView.setTextColor(getResources().getColor(R.color.Gold));
            overCurrentTV.setVisibility(View.INVISIBLE);
            overCurrent = false;
        }
    }

    private void setSpinner(){
        // Selects from the stored limit, not the local copy; an unknown stored value selects the
        // last, off, entry.
        circuitBreakerSpinner.setSelection((getBreakerValBCDindex(DISTIData.getCurrentLimitBCD(ckt-1))));
    }

    //getter methods
    private static void grabBreakerSetting() {
        // Refreshing the shared static copy on each resume drops local changes that were refused
        // and never stored.
        for (int i = 0; i < 6; i++) {
            localBreakerBCD[i] = DISTIData.getCurrentLimitBCD(i);
        }
    }

    private static short getLocalBreakerBCD(int cktNum) {
        return localBreakerBCD[cktNum];
    }

    //setter methods
    private static void setLocalBreakerBCD(int cktNum, short breaker) {
        localBreakerBCD[cktNum] = breaker;
    }
}       //activity
