package valdazo.com.neutrinoelementplusx;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Splash screen that walks a polled state machine: load or create the stored file, show the
 * permission notice and disclaimer when the disclaimer is not yet accepted, then request fine and
 * background location before opening HomeActivity. State 7 is final and stops the polling.
 */
public class SplashActivity extends FragmentActivity implements DisclaimerDialogFragment.NoticeDialogListener,
        PermissionDialogFragment.NoticeDialogListener{

    private static final int REQUEST_CODE_GPS = 123;
    private static final int REQUEST_CODE_BACKGROUND_LOCATION = 124;
    private static final String TAG = "Neutrino Splash";

    private boolean disclaimerAcceptance;
    private AnimationDrawable neutrinoAnimation;

    /**
     * Both dialog fragments report back through this activity, so it must implement both
     * NoticeDialogListener interfaces.
     */
    private final FragmentManager fragMan = getSupportFragmentManager();
    private boolean locationIntent;
    private boolean intentOkay;
    private boolean getPermission;
    private Handler handler, pollHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        ImageView neutrinoSplashImageView = findViewById(R.id.imageViewSplash);
        neutrinoSplashImageView.setBackgroundResource(R.drawable.splash);


        // Initialize DISTI array
        if (DISTIData.nbbArray == null) {

            // Index 0 holds the disclaimer answer; later code overwrites it with set(0, ...), so
            // the list must never be empty.
            DISTIData.nbbArray = new ArrayList<>(); // No stored data yet, create ArrayList
            DISTIData.nbbArray.add(0, getResources().getString(R.string.disclaimerNO));

        }

        neutrinoAnimation = (AnimationDrawable) neutrinoSplashImageView.getBackground();
        neutrinoAnimation.start();

        handler = new Handler(Looper.getMainLooper());
        // After 4 seconds the animation stops and state 1 starts the flow. Until then the poller
        // finds state 0 and does nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkTimeout();
            }
        }, 4000);

        // Poll the splash state machine until it reaches the final state
        DISTIData.setSplashState(DISTIData.StateHold);
        pollHandler = new Handler(Looper.getMainLooper());
        pollHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                checkSplashState();
                // Polling every 500 ms continues until some path sets state 7 or the activity is
                // destroyed, including while a dialog is waiting on the user.
                if (DISTIData.getSplashState() != DISTIData.StateStop) {
                    pollHandler.postDelayed(this, 500);
                }

            }
        }, 500  );
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash left before state 7 stops its timeout and poller.
        handler.removeCallbacksAndMessages(null);
        pollHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting here clears answers from before a pause. fileCheck reloads
        // disclaimerAcceptance when state 1 runs.
        disclaimerAcceptance = false;
        locationIntent = false;
        intentOkay = false;
    }

    private void checkTimeout(){

        neutrinoAnimation.stop();
        DISTIData.setSplashState(DISTIData.StateInit);

        checkSplashState();
        // The file and a granted permission may already have been seen in state 1, so HomeActivity
        // can open without waiting for the poller.
        if(DISTIData.isPermissionFlag() && disclaimerAcceptance)
            goHome();

    }
    private void showPermission(){
        DialogFragment permdialog = new PermissionDialogFragment();
        permdialog.show(fragMan ,"Permission Dialog Fragment" );
    }

    private void showDisclaimer(){

        DialogFragment dialog = new DisclaimerDialogFragment();
        dialog.show(fragMan, "Disclaimer Dialog Fragment");

    }

    private void goHome(){

        // State 7 stops the poller before the activity finishes.
        DISTIData.setSplashState(DISTIData.StateStop);
        startActivity(new Intent(this, HomeActivity.class));
        finish();   // No returning to SplashActivity

    }

    private void locationCheck(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and above a denial triggers a request, and the flag is then set in
            // onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_GPS);
            }
            else{
                DISTIData.setPermissionFlag(true);
            }
        }
        else{
            // Below API 23 the permission is granted at install; the flag is set only if it is held.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED) {
                DISTIData.setPermissionFlag(true);
            }
        }
    }

    private void backgroundCheck(){
        // ACCESS_BACKGROUND_LOCATION exists from API 29, so only those versions request it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_CODE_BACKGROUND_LOCATION);
            }
            else{
                DISTIData.setBackgroundFlag(true);
            }
        }
        else{
            // Below API 29 there is no background permission: fine location covers it.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED) {
                DISTIData.setBackgroundFlag(true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults){

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch(requestCode){

            case REQUEST_CODE_GPS:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DISTIData.setPermissionFlag(true);
                    Toast.makeText(this, "Permission Fine Location Granted", Toast.LENGTH_LONG).show();
                }
                else {
                    DISTIData.setPermissionFlag(false);
                    Toast.makeText(this, "Permission Fine Location NOT Granted, Speed and Auto functions may not work correctly", Toast.LENGTH_LONG).show();
                    if(!DISTIData.isPermissionFlag())
                        showPermission();
                }
                break;

            case REQUEST_CODE_BACKGROUND_LOCATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DISTIData.setBackgroundFlag(true);
                    Toast.makeText(this, "Permission Background Location Granted", Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(this, "Permission Background Location NOT Granted", Toast.LENGTH_LONG).show();
                    // The app works without it, so state 5 goes on to HomeActivity.
                    DISTIData.setSplashState(DISTIData.StateExit);
                }
        }
    }

    private void fileCheck () {

        boolean createJSONFile = true;

        try (FileInputStream fis = openFileInput(DISTIData.fileName)) {
            if (fis != null) {
                // Unpack from file input stream and pass to distiFile Array
                byte[] buffer = new byte[fis.available()];
                // available() is taken as the full file size, so one read loads the whole file.
                fis.read(buffer);

                String files = new String(buffer, StandardCharsets.UTF_8);

                // The stored list replaces the default one once it has parsed; an empty file gives
                // null and keeps the default. Its index 0 is the disclaimer answer.
                ArrayList<String> storedArray = new Gson().fromJson(files, ArrayList.class);
                if (storedArray != null)
                    DISTIData.nbbArray = storedArray;

                if (DISTIData.nbbArray.contains(getResources().getString(R.string.disclaimerYES)))
                    disclaimerAcceptance = true;
                else
                    disclaimerAcceptance = false;

            } else
                Log.i(TAG, "File Empty");

            // Reached only if the file opened and parsed without throwing. Any exception leaves
            // createJSONFile true, and the current list is written instead.
            createJSONFile = false;

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (createJSONFile) {
            Log.i(TAG, "No such file, Create.");
            fileWrite();
        }
    }
    private void fileWrite(){

        // A null list would serialize as JSON "null", so nothing is written.
        if (DISTIData.nbbArray != null) {
            try {
                String jSONString = new Gson().toJson(DISTIData.nbbArray);

                try (FileOutputStream fos = openFileOutput(DISTIData.fileName, MODE_PRIVATE)) {
                    fos.write(jSONString.getBytes(StandardCharsets.UTF_8));
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    private void checkSplashState(){

        // While the activity is stopped no dialog can be shown, so the flow waits; the poller runs
        // it again once the activity is back.
        if (fragMan.isStateSaved())
            return;
        switch (DISTIData.getSplashState()) {

            case DISTIData.StateInit: //Entry

                fileCheck();
                if(!disclaimerAcceptance){
                    // locationIntent tells onDialogPositiveClick that the positive click belongs
                    // to the permission notice and not to the disclaimer.
                    locationIntent = true;
                    showPermission();
                    DISTIData.setSplashState(DISTIData.StateIntent);
                }
                else{
                    // With getPermission true, dialog clicks are treated as permission responses
                    // and not as disclaimer answers.
                    getPermission = true;
                    locationCheck();
                    DISTIData.setSplashState(DISTIData.StateLocFine);
                }


                break;

            case DISTIData.StateIntent: // Permission notice acknowledged, show the disclaimer

                if (intentOkay) {
                    locationIntent = false;
                    showDisclaimer();

                    DISTIData.setSplashState(DISTIData.StateDisclaimer);
                }

                break;

            case DISTIData.StateDisclaimer: // Disclaimer accepted, get location permission
                if(disclaimerAcceptance){
                    locationIntent = false;
                    getPermission = true;

                    locationCheck();

                    DISTIData.setSplashState(DISTIData.StateLocFine);

                }
                break;

            case DISTIData.StateLocFine: // Fine location granted, check background location
                // The state waits here until fine location is granted, possibly after the
                // permission dialog is shown again.
                if(DISTIData.isPermissionFlag()) {
                    backgroundCheck();
                    DISTIData.setSplashState(DISTIData.StateLocBack);
                }
                break;

            case DISTIData.StateLocBack: // if background permission is granted.
                if(DISTIData.isBackgroundFlag()) {
                    getPermission = false;
                    DISTIData.setSplashState(DISTIData.StateExit);

                }
                break;

            // Background permission is not rechecked here, because state 5 advances only when it
            // is set or has been declined.
            case DISTIData.StateExit: // should have fine location, and background location unless declined
                DISTIData.setSplashState(DISTIData.StateStop);
                startActivity(new Intent(this, HomeActivity.class));
                finish();

                break;

            default:
                break;
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // User touched the dialog's positive button

        if(getPermission) {
            Toast.makeText(this, "Positive Click", Toast.LENGTH_LONG).show();
            // The notice shown again after a fine-location denial: ask again.
            locationCheck();
        } else {
            if(locationIntent)
                intentOkay = true;
            else {
                // Index 0 is overwritten and saved, so the next launch goes straight to the
                // permission check.
                DISTIData.nbbArray.set(0, getResources().getString(R.string.disclaimerYES));
                disclaimerAcceptance = true;
                Toast.makeText(this, "Disclaimer Accepted", Toast.LENGTH_LONG).show();
                fileWrite();
            }
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // User touched the dialog's negative button

        if(getPermission) {
            DISTIData.setBackgroundFlag(false);
            locationCheck();
        }
        else {
            // Declining saves "NO" and shows the disclaimer again. The flow stays in state 3 until
            // it is accepted.
            DISTIData.nbbArray.set(0, getResources().getString(R.string.disclaimerNO)); // Default
            disclaimerAcceptance = false;
            fileWrite();
            Toast.makeText(this, getResources().getString(R.string.mustAccept), Toast.LENGTH_LONG).show();
            showDisclaimer();
        }
    }

}
