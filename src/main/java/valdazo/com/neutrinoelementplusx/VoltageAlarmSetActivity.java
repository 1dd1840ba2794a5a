/*
 * Lets the user pick an alarm voltage from a spinner and shows the matching alarm and shutdown
 * voltages. Each selection is written to DISTIData, and onResume rebuilds the spinner and restores
 * the stored texts and position from there.
 */
package valdazo.com.neutrinoelementplusx;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class VoltageAlarmSetActivity extends Activity {

    private Spinner alarmVoltageSpinner;

    private TextView alarmVoltage;
    private TextView shutDownVoltage;
    /**
     * The two arrays are parallel, so one spinner position indexes both, and shutdown_array needs
     * an entry for every alarm_array item.
     */
    private String[] alarmArray;
    private String[] shutdownArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voltage_alarm_set);


        alarmVoltageSpinner = findViewById(R.id.voltageAlarmSpinner);
        alarmVoltage = findViewById(R.id.alarmVoltageTextView);
        shutDownVoltage = findViewById(R.id.shutdownVoltageTextView);


        alarmVoltageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                alarmVoltage.setText(alarmArray[position]);
                shutDownVoltage.setText(shutdownArray[position]);
                DISTIData.setAlarmVoltageString(alarmArray[position]);
                DISTIData.setShutdownVoltageString(shutdownArray[position]);
                // The position is stored as well, so onResume can restore the same spinner item.
                DISTIData.setAlarmValueBCD(DISTIData.getAlarmValBCD(position));
                DISTIData.setalarmVoltageIndex(position);

                // Before BLE is ready the selection is only stored and the flag stays unchanged.
                if(DISTIData.isBleReadyFlag())
                    DISTIData.setAlarmValueFlag(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

    }


    private void populateSpinner() {

        // Prepare alarm voltage array for unpacking into spinner objects


        alarmArray = getResources().getStringArray(R.array.alarm_array);
        // Both arrays are filled before the adapter is set, because a selection event reads them
        // by position.
        shutdownArray = getResources().getStringArray(R.array.shutdown_array);

        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.alarm_array, R.layout.spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
        alarmVoltageSpinner.setAdapter(spinnerAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The arrays and adapter are rebuilt on every resume, before the stored index is applied,
        // so setSelection always finds a populated adapter.
        populateSpinner();

        alarmVoltage.setText(DISTIData.getAlarmVoltageString());
        shutDownVoltage.setText(DISTIData.getShutdownVoltageString());
        alarmVoltageSpinner.setSelection(DISTIData.getalarmVoltageIndex());

    }

}
