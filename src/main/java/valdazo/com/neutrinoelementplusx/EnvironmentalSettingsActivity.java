/*
 * Shows four unit and format switches, the app and DISTI version strings, and an optional sunrise
 * and sunset panel, all backed by DISTIData. onResume sets each switch from the stored values.
 * Each switch listener writes its setting back and raises an update flag: the PWM flag for height
 * and speed, and the memory flag for temperature and clock. Two switches are inverted against
 * their stored booleans: a checked speed switch means not miles per hour, and a checked
 * temperature switch means not Fahrenheit.
 */
package valdazo.com.neutrinoelementplusx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

public class EnvironmentalSettingsActivity extends Activity {

    private Switch heightUnitSettingSwitch;
    private Switch speedUnitSettingSwitch;
    private Switch tempUnitSettingSwitch;
    private Switch clockTypeSettingSwitch;
    private TextView appVersionTextView, distiVersionTextView, sunRiseTextView, sunSetTextView, dateTextView;
    private RelativeLayout sunViewLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_environmental_settings);
        heightUnitSettingSwitch = findViewById(R.id.heightUnitSettingSwitch);
        speedUnitSettingSwitch = findViewById(R.id.speedUnitSettingSwitch);
        tempUnitSettingSwitch = findViewById(R.id.tempUnitSettingSwitch);
        clockTypeSettingSwitch = findViewById(R.id.clockTypeSettingSwitch);
        appVersionTextView = findViewById(R.id.Version_APP);
        distiVersionTextView = findViewById(R.id.Version_DISTI);
        sunRiseTextView = findViewById(R.id.sunriseTV);
        dateTextView = findViewById(R.id.dateTV);
        sunSetTextView = findViewById(R.id.sunsetTV);
        sunViewLayout = findViewById(R.id.sunViewLayout);

        // Reads isChecked instead of the callback argument; both carry the new state.
        heightUnitSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(heightUnitSettingSwitch.isChecked()){
                    DISTIData.setElevationMode(true);
                }else{
                    DISTIData.setElevationMode(false);
                }
                // Raised on every toggle, whichever way it went.
                DISTIData.setCktPWMUpdateFlag(true);
            }
        });

        speedUnitSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Inverted mapping: checked stores false for miles per hour, and unchecked stores
                // true.
                if(speedUnitSettingSwitch.isChecked()){
                    DISTIData.setMilesPerHour(false);
                }else{
                    // Setting false means wind speed measured in mph
                    DISTIData.setMilesPerHour(true);
                }
                DISTIData.setCktPWMUpdateFlag(true);
            }
        });

        tempUnitSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(tempUnitSettingSwitch.isChecked()){
                    // Setting true means temperature measured in Celsius
                    DISTIData.settempFahrenheit(false);
                }else{
                    // Setting false means temperature measured in Fahrenheit
                    DISTIData.settempFahrenheit(true);
                }
                // Unlike height and speed, temperature raises the memory update flag, not the PWM
                // flag.
                DISTIData.setCktMemoryUpdateFlag(true);
            }
        });

        clockTypeSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(clockTypeSettingSwitch.isChecked()){
                    // Setting true means clock mode is 24 hour
                    DISTIData.setClock24mode(true);
                }else{
                    // Setting false means clock mode is 12 hour
                    DISTIData.setClock24mode(false);
                }

                DISTIData.setCktMemoryUpdateFlag(true);
                // Redraws the sun panel after the clock mode is stored, so its strings are rebuilt
                // under the new mode.
                checkSunset();
            }
        });
    }

    @Override
    public void onResume(){

        super.onResume();

        // Runs on every return to the screen so the switches match the stored values. The speed
        // and temperature switches are set from the negated flags to match their inverted
        // listeners.
        switchInit();
        setVersions();
        checkSunset();

    }

    private void switchInit(){
        heightUnitSettingSwitch.setChecked(DISTIData.isElevationMode());

        // Checked means wind speed not measured in mph
        speedUnitSettingSwitch.setChecked(!DISTIData.isMilesPerHour());

        // Setting true means temperature measured in Celsius
        tempUnitSettingSwitch.setChecked(!DISTIData.istempFahrenheit());

        // Setting true means clock mode is 24 hour
        clockTypeSettingSwitch.setChecked(DISTIData.isClock24mode());

    }

    private void setVersions(){
        appVersionTextView.setText(DISTIData.getAPPVersion());
        distiVersionTextView.setText(DISTIData.getDISTIVersion());
    }

    /**
     * Only when the sunset flag is set does this call SessionController.setSunString and then read
     * strings 0, 1 and 2 into the sunrise, date and sunset views. Otherwise the panel is hidden
     * with INVISIBLE, which keeps its space in the layout.
     */
    private void checkSunset(){
        if(DISTIData.isSunSetFlag()){
            SessionController.setSunString();
            sunRiseTextView.setText(DISTIData.getSunRiseStrings(0));
            dateTextView.setText(DISTIData.getSunRiseStrings(1));
            sunSetTextView.setText(DISTIData.getSunRiseStrings(2));
            sunViewLayout.setVisibility(RelativeLayout.VISIBLE);
        }else
            sunViewLayout.setVisibility(RelativeLayout.INVISIBLE);
    }

    /**
     * Takes a View so it can serve as a click handler, and opens the device list screen.
     */
    public void goToNbbList(View v){
        Intent i = new Intent(this, NbbListActivity.class);
        startActivity(i);
    }
}
