/*
 * Edits one circuit's automatic relay settings: a control choice, a PWM level and, for momentary
 * circuits, a momentary option, kept as packed bit fields in DISTIData. onResume finds the circuit
 * through getSwitchState, copies its values into local fields (setView), loads the spinners and
 * their lengths (populateSpinners), then selects entries decoded from those values (setSpinner),
 * each step using what the one before set. Spinner and switch listeners rewrite the local copies
 * and raise saveFlag. onPause writes setPoint and progRelay back with their change flags only when
 * saveFlag is set. Momentary changes go to generalStore1 straight away.
 */
package valdazo.com.neutrinoelementplusx;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

@SuppressWarnings("FieldCanBeLocal")
public class AutoSetActivity extends Activity {

    //constants
    private static final String TAG = "Auto Circuit";

    //variables
    private short cktMode, setPoint;
    /**
     * pwm_ptr is the PWM spinner index in force. temp_length, pwm_length and mom_length are the
     * entry counts that setSpinner checks decoded indexes against; they stay zero until
     * populateSpinners runs.
     */
    private int ckt, mom_length, temp_length, pwm_ptr, pwm_length;

    /**
     * switched comes from the circuit's PWM flag; when true, a non-zero control choice pins the
     * PWM to the last pwmValuesArray entry. saveFlag is cleared on each resume and set by edits;
     * onPause stores only when it is true.
     */
    private boolean
            momentary, switched, saveFlag;

    /**
     * Mode nibble from bits 12 to 15 of setPoint; it is compared with DISTIData.CktOFF and
     * CktRELAY to decide how each edit is applied.
     */
    private byte
            autoMode = 0;

    /**
     * pwmArray holds the PWM labels in pwmSetSpinner order, indexed by pwm_ptr or a PWM value.
     */
    private String[] pwmArray;
    /**
     * Control labels shown in autoValueTextView, indexed by the autoControlSpinner position.
     */
    private String[] altArray;

    //Multifunction Views
    private Spinner
            autoControlSpinner,
            pwmSetSpinner,
            momentarySpinner;
    private TextView
            circuitNameTextView,
            autoValueTextView,
            circuitPWM;
    private Switch
            relayEnableSW;

    //Relay Variables
    private byte
        progRelay;

    /**
     * relayEnabled is true only once relay data has been received; while false, progRelay is held
     * at 0 and the switch is greyed out.
     */
    private boolean
        relayEnabled,
        blockUpdate;            //blocks updates to pwmSetSpinner when entered from Momentary control, works around the auto set to max behavior

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_set);

        //screen setup
        autoControlSpinner = findViewById(R.id.autoSpinner);
        pwmSetSpinner = findViewById(R.id.pwmSpinner);
        momentarySpinner = findViewById(R.id.momSpinner);
        circuitNameTextView = findViewById(R.id.circuitNameTextView);
        autoValueTextView = findViewById(R.id.autoSelectionTextView);
        circuitPWM = findViewById(R.id.PWMsettingTextView);
        relayEnableSW = findViewById(R.id.relayEnable);

        // Every control selection runs updateTEMP, including selections made from code in
        // setSpinner and updateTEMP itself.
        autoControlSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                updateTEMP(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        pwmSetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A set blockUpdate swallows exactly one callback and then clears itself, so it
                // may only be set when a selection change, and so a callback, is sure to follow.
                if (blockUpdate) {
                    blockUpdate = false;
                } else {
                    updatePWM(i);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        momentarySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                updateMOM(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        relayEnableSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // setChecked calls in setSpinner and updateTEMP also reach this listener when they
                // change the switch state, so they raise saveFlag too.
                if (relayEnableSW.isChecked()) {
                    autoMode = DISTIData.CktRELAY;
                } else {
                    // Turning the relay off clears both packed values and reruns setSpinner, which
                    // in CktOFF selects entry 0 in the control and PWM spinners.
                    autoMode = DISTIData.CktOFF;
                    progRelay = 0;
                    setPoint = 0;
                    circuitPWM.setText(pwmArray[0]);
                    setSpinner();
                }
                saveFlag = true;
            }       //onCheckedChanged
        });         //setOnCheckedChangeListener

    }

    @Override
    protected void onPause(){
        super.onPause();
        // Only the low 12 bits of setPoint count as a setting; if they are zero and there is no
        // relay byte, the circuit is stored as all zero even without edits. Otherwise the mode
        // nibble is ORed into bits 12 to 15.
        if((setPoint & (short)0x0FFF)==0 && progRelay==0){
            setPoint = 0;
            saveFlag = true;
        } else {
            setPoint |= (short) (autoMode << 12);
        }
        if(saveFlag){
            // DISTIData indexes circuits from 0 while getSwitchState gives them from 1, hence
            // ckt-1 throughout.
            DISTIData.setTemperatureIndexSetPoint(ckt-1, setPoint);
            DISTIData.setTemperatureSetPointFlag(true);
            DISTIData.setProgRelay(ckt-1, progRelay);
            DISTIData.setProgRelaySaveFlag(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before the widgets are filled, so onPause writes only for changes made from here
        // on, including those that setSpinner's own selections trigger.
        saveFlag = false;
        // setView must run first: populateSpinners uses momentary, and setSpinner needs both the
        // spinner lengths and the decoded fields.
        setView();
        populateSpinners();
        setSpinner();
    }

    private void setView(){

        ckt = DISTIData.getSwitchState();
        switched = DISTIData.isCircuitPWMFlag(ckt-1);
        circuitNameTextView.setText(DISTIData.getCircuitNameSettingString(ckt-1));

        setPoint = DISTIData.getTemperatureIndexSetPoint(ckt-1);
        // Bits 12 to 15 of setPoint hold the mode; the INDEXMASK bits hold the control index used
        // outside relay mode.
        autoMode= (byte)((setPoint & DISTIData.AUTOMODEMASK) >>12);

        cktMode = DISTIData.generalStore1[ckt-1];
        // The low nibble of the circuit's generalStore1 word is its control type; bits 8 to 11
        // hold the momentary option index read by setSpinner and written by updateMOM.
        momentary = (cktMode & 0x0F) == CircuitControlActivity.Momentary;
        // Without received relay data, progRelay is forced to 0, which decodes to control 0 and
        // PWM 0.
        if(DISTIData.isProgRelayReceivedFlag()){
            relayEnabled = true;
            progRelay = DISTIData.getProgRelay(ckt-1);
            relayEnableSW.setClickable(true);
            relayEnableSW.setAlpha(1.0f);
        } else {
            relayEnabled = false;
            progRelay = 0;
            relayEnableSW.setClickable(false);
            relayEnableSW.setAlpha(0.5f);
        }
    }            //setView

    private void populateSpinners() {
        //populate temp control spinner
        updateAutoControlSpinner();

        //show momentary spinner only for momentary circuits
        if(momentary) {
            momentarySpinner.setVisibility(View.VISIBLE);
        } else {
            momentarySpinner.setVisibility(View.GONE);
        }

        //get control mode array and save to pwmArray
        pwmArray = getResources().getStringArray(R.array.pwm_set_array);
        // pwm_length bounds the PWM index that setSpinner decodes from progRelay.
        pwm_length = pwmArray.length;

        //populate pwm spinner
        ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(this,
                R.array.pwm_set_array, R.layout.spinner_item);
        // Specify the layout to use when the list of choices appears
        arrayAdapter.setDropDownViewResource(R.layout.spinner_item);

        // Apply the adapter to the spinner
        pwmSetSpinner.setAdapter(arrayAdapter);

        //populate momentary spinner
        arrayAdapter = ArrayAdapter.createFromResource(this,
                R.array.momArray, R.layout.spinner_item);
        // mom_length bounds the momentary index read from bits 8 to 11 of cktMode.
        mom_length = arrayAdapter.getCount();
        arrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        momentarySpinner.setAdapter(arrayAdapter);
    }       //populateSpinners

    private void updateAutoControlSpinner(){
        // updateTEMP indexes altArray by the position in the relayArray spinner, so the two arrays
        // have to match in order and length.
        altArray = getResources().getStringArray(R.array.relayArrayL);
        temp_length = altArray.length;
        ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(this,
                R.array.relayArray, R.layout.spinner_item);

        // Specify the layout to use when the list of choices appears
        arrayAdapter.setDropDownViewResource(R.layout.spinner_item);

        // Apply the adapter to the spinner
        autoControlSpinner.setAdapter(arrayAdapter);
    }

    private void setSpinner(){
        int
                index;
        boolean error = false;


        if(autoMode == DISTIData.CktRELAY) {
            // progRelay packs the control index in bits 0 and 1 and the PWM index in bits 2 to 6;
            // e.g. 0x0E gives index 2 and pwm_ptr 3.
            index = progRelay & (byte) 0x03;
            pwm_ptr = (progRelay & (byte)0x7C)>>2;
            relayEnableSW.setChecked(true);
        } else {
            index = 0;
            pwm_ptr = 0;
            relayEnableSW.setChecked(false);
        }

        //update widgets; the PWM callback comes only when the selection changes
        blockUpdate = pwmSetSpinner.getSelectedItemPosition() != pwm_ptr;
        // An out-of-range value only shows a toast and sets error; that spinner keeps its current
        // entry.
        if (index <= (temp_length - 1)) {
            autoControlSpinner.setSelection(index, true);
        } else {
            Toast.makeText(this, "Temperature selection range error.", Toast.LENGTH_LONG).show();
            error = true;
        }
        if (pwm_ptr <= (pwm_length - 1)) {
            pwmSetSpinner.setSelection(pwm_ptr,true);
            circuitPWM.setText(pwmArray[pwm_ptr]);
        } else {
            Toast.makeText(this, "PWM selection range error.", Toast.LENGTH_LONG).show();
            error = true;
        }
        // A momentary index out of range resets the whole mode word to 0 and writes it to
        // generalStore1 at once, not through onPause.
        if(((cktMode & 0x0F00)>>8) <= mom_length -1){
            momentarySpinner.setSelection((cktMode & 0x0F00)>>8);
        }else{
            cktMode = 0;
            DISTIData.generalStore1[ckt - 1] = cktMode;
            DISTIData.setGeneralStore1Flag(true);
            Toast.makeText(this, "Momentary selection range error.", Toast.LENGTH_LONG).show();
        }
        // After any range error the local settings are zeroed and saveFlag set, so onPause
        // overwrites the stored values with zero.
        if(error){
            pwm_ptr = 0;
            setPoint = 0;
            progRelay = 0;
            saveFlag = true;
        }
    }                   //setSpinner

    /**
     * Applies a control choice. In CktOFF it forces the spinners back to entry 0 and unchecks the
     * switch. In relay mode the choice goes into bits 0 and 1 of progRelay, otherwise into the
     * INDEXMASK bits of setPoint. It then selects a PWM entry that suits the choice, which
     * normally reaches updatePWM through the PWM listener.
     */
    private void updateTEMP(int selection) {
        int value = 0;
        if (autoMode == DISTIData.CktOFF) {
            autoControlSpinner.setSelection(0, true);
            pwmSetSpinner.setSelection(0, true);
            relayEnableSW.setChecked(false);
        } else {
            if (autoMode == DISTIData.CktRELAY) {
                if (relayEnabled) {
                    // Keeps the PWM bits and replaces the two control bits; e.g. 0x0E with
                    // selection 1 becomes 0x0C | 0x01 = 0x0D.
                    progRelay &= (byte)0xFC;
                    progRelay |= (byte)(selection & 0x03);
                } else {
                    // Without relay data the choice snaps back to entry 0 and the relay byte stays
                    // empty.
                    progRelay = 0;
                    autoControlSpinner.setSelection(0, true);
                }
            } else {
                setPoint &= (short)~DISTIData.INDEXMASK;
                setPoint |= (short)(selection & DISTIData.INDEXMASK);
            }
            saveFlag = true;
            // Choice 0 keeps value 0, so the PWM goes to entry 0; outside relay mode it also
            // unchecks the switch.
            if (selection == 0) {
                if (autoMode != DISTIData.CktRELAY) relayEnableSW.setChecked(false);
            } else {
                // A non-zero choice needs a PWM above 0: switched circuits use the last entry,
                // others keep pwm_ptr or fall back to 1; e.g. pwm_ptr 0 gives 1, pwm_ptr 4 stays
                // 4.
                if(switched){
                    value = DISTIData.pwmValuesArray.length-1;
                } else {
                    value = pwm_ptr;
                    if (pwm_ptr == 0) value = 1;
                }
            }
            // Android calls no listener for the entry that a spinner already holds, so then the
            // PWM index is put into the relay byte here.
            if (pwmSetSpinner.getSelectedItemPosition() == value) updatePWM(value);
            pwmSetSpinner.setSelection(value,true);
        }
        autoValueTextView.setText(altArray[selection]);
    }       //updateTEMP

    /**
     * Applies a PWM entry. CktOFF resets the spinner to 0 and clears setPoint without touching
     * pwm_ptr. In relay mode, control bits of 0 or no relay data force 0, switched circuits force
     * the last pwmValuesArray entry, and others raise 0 to 1; the result goes into bits 2 and up
     * of progRelay. In other modes the value is taken as given.
     */
    private void updatePWM(int value) {
        if (autoMode == DISTIData.CktOFF) {
            pwmSetSpinner.setSelection(0, true);
            setPoint = 0;
        } else {
            if (autoMode == DISTIData.CktRELAY) {
                if ((progRelay & (byte)0x03) < 1 || !relayEnabled) {
                    value = 0;
                } else {
                    if(switched) {
                        if(value!=DISTIData.pwmValuesArray.length -1) value = DISTIData.pwmValuesArray.length -1;
                    } else {
                        if(value==0) value = 1;
                    }
                }
                // Keeps only the control bits before adding the PWM index; e.g. progRelay 0x02
                // with value 3 becomes 0x02 | 0x0C = 0x0E.
                progRelay &= (byte)0x03;
                progRelay |= (byte)((value & 0x003F)<<2);
            }
            // Kept, so a later control or momentary change shows and keeps this PWM.
            pwm_ptr = value;
            saveFlag = true;
            circuitPWM.setText(pwmArray[value]);
        }
    }       //updatePWM

    /**
     * Stores a momentary option in bits 8 to 11 of cktMode and keeps the low byte. On switched
     * circuits it also puts the last momArray index into bits 12 to 15 and forces pwm_ptr to the
     * last PWM entry. It writes generalStore1 and its flag itself instead of waiting for onPause.
     */
    private void updateMOM(int value) {
        cktMode&=(short)0x00FF;
        if(switched){
            cktMode |= (short)((getResources().getStringArray(R.array.momArray).length-1)<<12);
            pwm_ptr = DISTIData.pwmValuesArray.length-1;
        }
        // E.g. 0x0F21 with value 3 on a circuit that is not switched becomes 0x0021 | 0x0300 =
        // 0x0321.
        cktMode |= (short)((value & 0x000F) << 8);

        //update pwm display, set to max on switched circuits
        circuitPWM.setText(pwmArray[pwm_ptr]);
        // Suppresses the PWM callback this selection triggers, so the maximum value shown here is
        // not run through updatePWM. No callback comes when the spinner already holds it.
        blockUpdate = pwmSetSpinner.getSelectedItemPosition() != pwm_ptr;
        pwmSetSpinner.setSelection(pwm_ptr,true);
        DISTIData.generalStore1[ckt-1]=cktMode;
        DISTIData.setGeneralStore1Flag(true);
    }       //updateMOM

}           //AutoSetActivity
