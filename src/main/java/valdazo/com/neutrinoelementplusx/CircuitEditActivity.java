/*
 * Shows the selected circuit's settings and lets the user rename it, with buttons leading to the
 * breaker, timer, auto and environment screens. Each resume reloads the circuit from
 * getSwitchState, fills the name hint and button texts from DISTIData, and greys out the timer and
 * auto controls while the breaker limit is zero. The name field's watcher writes every edit of at
 * most 16 characters straight into DISTIData and raises the name flag.
 */
package valdazo.com.neutrinoelementplusx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CircuitEditActivity extends Activity {

    //variables
    private int ckt;
    /**
     * Delay labels from delay_array, used to show the circuit's delay setting.
     */
    private String[] stringArray;

    //constants
    private static final String TAG = "Circuit Edit";

    //Views
    private EditText circuitNameEditText;
    private Button
            circuitBreakerButton,
            circuitTimerButton,
            autoCircuitButton;
    private LinearLayout
            autoCircuit,
            offTimer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circuit_edit);

        circuitBreakerButton = findViewById(R.id.circuitBreakerSettingButton);
        circuitTimerButton = findViewById(R.id.OffTimerSettingButton);
        autoCircuitButton = findViewById(R.id.autoCircuitButton);
        circuitNameEditText = findViewById(R.id.circuitNameEditText);
        autoCircuit = findViewById(R.id.autoCircuit);
        offTimer = findViewById(R.id.offTimer);
        // A recreated activity restores the name field before onResume, and the watcher below
        // then already stores it for this circuit.
        ckt = DISTIData.getSwitchState();

        circuitNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setCircuitNameOnChange();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        setCircuitNameOnStart();
        breakerCheck();
    }

    /**
     * Reads ckt again on each resume, so the texts and later name edits follow the circuit
     * selected at that time.
     */
    private void setCircuitNameOnStart() {
        ckt = DISTIData.getSwitchState();
        // The delay index picks a label from delay_array, except the last index, which shows the
        // shutdown voltage text instead.
        short delayTimerIndex = DISTIData.getDelayValueIndex(ckt - 1);

        //get the delay array
        stringArray = getResources().getStringArray(R.array.delay_array);

        circuitNameEditText.setHint(DISTIData.getCircuitNameSettingString(ckt - 1));
        // Uses the shared BCD formatter, so a zero limit reads OFF.
        circuitBreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(DISTIData.getCurrentLimitBCD(ckt - 1)));
        if (delayTimerIndex == stringArray.length - 1) {
            circuitTimerButton.setText(DISTIData.getShutdownVoltageString());
        } else {
            circuitTimerButton.setText(stringArray[delayTimerIndex]);
        }
        // Bits 12 to 15 of the stored set point hold the mode; only CktRELAY shows the on text.
        if(((DISTIData.getTemperatureIndexSetPoint(ckt-1) & DISTIData.AUTOMODEMASK) >>12)==DISTIData.CktRELAY){
            autoCircuitButton.setText(getResources().getText(R.string.onText));
        } else {
            autoCircuitButton.setText(getResources().getText(R.string.offText));
        }

    }           //setCircuitNameOnStart

    /**
     * Runs after every edit. A name over 16 characters turns red and is not stored, so the last
     * accepted one stays. Anything shorter, including an empty field, is stored at once, becomes
     * the hint and raises the name flag.
     */
    private void setCircuitNameOnChange(){
        String inputString = circuitNameEditText.getText().toString();
        if (inputString.length() > 16) {
            circuitNameEditText.setTextColor(getResources().getColor(R.color.Red));
        } else {
            circuitNameEditText.setTextColor(getResources().getColor(R.color.Gold));
            //save name
            DISTIData.setCircuitNameSettingString(ckt - 1, inputString);
            // update circuit name label
            circuitNameEditText.setHint(DISTIData.getCircuitNameSettingString(ckt - 1));
            DISTIData.setCircuitNameFlag(true);
        }
    }           //setCircuitNameOnChange

    /**
     * A zero limit is the off breaker setting: the auto and timer rows and their buttons stop
     * taking clicks and are dimmed to half alpha; any other limit restores them.
     */
    private void breakerCheck(){
        if(DISTIData.getCurrentLimitBCD(ckt-1)==0){
            autoCircuitButton.setClickable(false);
            autoCircuit.setClickable(false);
            autoCircuit.setAlpha(0.5f);
            circuitTimerButton.setClickable(false);
            offTimer.setClickable(false);
            offTimer.setAlpha(0.5f);
        } else {
            autoCircuitButton.setClickable(true);
            autoCircuit.setClickable(true);
            autoCircuit.setAlpha(1.0f);
            circuitTimerButton.setClickable(true);
            offTimer.setClickable(true);
            offTimer.setAlpha(1.0f);
        }
    }           //breakerCheck

    /**
     * These public handlers take a View to fit a layout click-handler signature and start their
     * screen without extras; the target screens shown here find the circuit through
     * getSwitchState.
     */
    public void goToAppPreferences(View view){
        Intent goToAppPrefs = new Intent(this, EnvironmentalSettingsActivity.class);
        startActivity(goToAppPrefs);
    }

    public void goToCircuitBreakerSettingView(View view) {
        Intent goToCircuitBreakerSetIntent = new Intent(this, CircuitBreakerSetActivity.class);
        startActivity(goToCircuitBreakerSetIntent);
    }

    public void goToCircuitTimerSettingView(View view) {
        Intent goToCircuitTimerSettingIntent = new Intent(this, CircuitTimerDelaySetActivity.class);
        startActivity(goToCircuitTimerSettingIntent);
    }

    public void goToAutoSettingView(View view) {
        Intent goToAutoSetIntent = new Intent(this, AutoSetActivity.class);
        startActivity(goToAutoSetIntent);
    }
}       //activity
