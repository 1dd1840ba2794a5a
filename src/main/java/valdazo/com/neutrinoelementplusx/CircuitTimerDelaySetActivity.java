/*
 * Lets the user pick a delay for one circuit from a spinner filled from the delay_array resource.
 * The circuit number comes from DISTIData's switch state and is one-based, so every DISTIData call
 * uses ckt-1 as its slot. onResume reloads the circuit and its saved index, fills the name and
 * delay labels, then rebuilds the spinner and selects the saved entry. Each selection writes the
 * new index back to DISTIData and raises the delay time flag.
 */
package valdazo.com.neutrinoelementplusx;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class CircuitTimerDelaySetActivity extends Activity {

    private Spinner circuitTimerSpinner;
    private TextView circuitNameTextView, circuitDelayTextView;
    /**
     * ckt is the one-based circuit taken from the switch state, and index is that circuit's saved
     * delay position; for example, ckt 3 reads and writes slot 2.
     */
    private int ckt, index;
    private String [] delayArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circuit_timer_delay_set);
        circuitTimerSpinner = findViewById(R.id.delaySpinner);
        circuitNameTextView = findViewById(R.id.circuitNameTextView);
        circuitDelayTextView = findViewById(R.id.circuitDelayTextView);
        // Loaded here as well as in onResume, so ckt and delayArray are set before any selection
        // callback can use them.
        getIndex();

        circuitTimerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                saveSelection(position);
                updateLabels(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();

        // Write Current Index To Spinner
        getIndex();
        // Must come after getIndex, because setName passes index to updateLabels, which reads
        // delayArray.
        setName();
        populateSpinner();
        // The adapter has to be set first, or there is no entry to select.
        circuitTimerSpinner.setSelection(index);
    }

    private void setName(){

        // Set Circuit Names
        String name = DISTIData.getCircuitNameSettingString(ckt-1);
        circuitNameTextView.setText(name);

        // Manually Update Labels
        updateLabels(index);
    }

    private void getIndex(){
        ckt = DISTIData.getSwitchState();
        index = DISTIData.getDelayValueIndex(ckt-1);
        delayArray = getResources().getStringArray(R.array.delay_array);
    }

    private void populateSpinner(){
        // Populate Spinner
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.delay_array, R.layout.spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
        circuitTimerSpinner.setAdapter(spinnerAdapter);
    }

    private void saveSelection(int position){
        // Stored as a byte, so spinner positions must fit that type's range.
        DISTIData.setDelayValueIndex((ckt-1),(byte)position);
        DISTIData.setDelayTimeFlag(true);
    }

    private void updateLabels(int position){
        // Every other position indexes delayArray directly, so it must stay within the length of
        // the resource array.
        if(position == 26) // Shutdown
            circuitDelayTextView.setText(DISTIData.getShutdownVoltageString());
        else
            circuitDelayTextView.setText(delayArray[position]);
    }

}
