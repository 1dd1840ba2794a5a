/*
 * Lets the user page through saved devices, rename them, mark them connectable and delete them,
 * editing DISTIData.nbbArray in place. The list is flat: entry 0 is left alone, and each device
 * takes the next three entries for its name, ID and connectable string, so devices start at 1, 4,
 * 7 and so on. Edits set listModified, and onPause writes the whole list as JSON to the app's
 * private file when that flag is set.
 */
package valdazo.com.neutrinoelementplusx;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class NbbListActivity extends Activity {

    private static final String TAG = "NBB List";
    /**
     * Static, like index, so these values are shared by every instance of this screen.
     */
    private static int nbbCount, listSize;
    private boolean listModified = false, listEmpty = false, locationAccepted = false;
    /**
     * Position of the current device's name entry. Its ID is at index+1 and its connectable string
     * at index+2.
     */
    private static int index;
    private TextView deviceString, listCount;
    private EditText nbbNameEditText;
    private Button nextNBBbutton, deleteButton;
    private Switch connectableSW;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nbb_list);
        nbbNameEditText = findViewById(R.id.NBB_Name);
        nextNBBbutton = findViewById(R.id.NextButton);
        deleteButton = findViewById(R.id.DeleteButton);
        listCount = findViewById(R.id.ListCount);
        deviceString = findViewById(R.id.ID_String);
        connectableSW = findViewById(R.id.ConnectableSW);

        nbbNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s){
                setNbbNameOnChange();
            }
        });

        connectableSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Stores a resource string, not a boolean, in the current device's third entry;
                // setConnectable compares against connYES when it reads it back.
                if(connectableSW.isChecked())
                    DISTIData.nbbArray.set(index+2,getResources().getString(R.string.connYES));
                else
                    DISTIData.nbbArray.set(index+2,getResources().getString(R.string.connNO));
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        // Each visit starts again at the first device.
        index = 1;
        listModified = false;
        checkDelete();
        calculateArray();
        setName();
        setID();
        setConnectable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(listModified){
            fileWrite();
            listModified = false;
        }
    }

    /**
     * Size 1 means no devices. Size 7 gives nbbCount 7/3 = 2, and index 4 shows 4/3+1, which is "2
     * of 2". Size 4 holds a single device, so Next is disabled. Sizes 2 and 3 match neither branch
     * and change nothing.
     */
    private void calculateArray(){
        listSize = DISTIData.nbbArray.size();

        if(listSize == 1)
            setEmptyList();
        else if(DISTIData.nbbArray.size() >= 4){
            listEmpty = false;
            nbbCount = listSize/3;
            if(DISTIData.nbbArray.size() == 4){
                nextNBBbutton.setClickable(false);
                nextNBBbutton.setAlpha(0.5f);
            }

            listCount.setText(String.format("%s of %s",Integer.toString(index/3+1),Integer.toString(nbbCount)));
        }
    }

    private void setID(){
        if(!listEmpty)
            deviceString.setText(DISTIData.nbbArray.get(index+1));
    }

    private void setName(){
        if(!listEmpty)
            nbbNameEditText.setText(DISTIData.nbbArray.get(index));
    }

    private void setConnectable(){
        if(!listEmpty){
            if(DISTIData.nbbArray.get(index+2).equals(getResources().getString(R.string.connYES)))
                connectableSW.setChecked(true);
            else connectableSW.setChecked(false);
        }
    }

    private void setNbbNameOnChange(){
        if(!listEmpty){
            // Names longer than 21 characters turn red and are not stored, so the list keeps the
            // last name that fit. listModified is set either way.
            if(nbbNameEditText.getText().toString().length() > 21){
                nbbNameEditText.setTextColor(getResources().getColor(R.color.Red));
            }else{
                nbbNameEditText.setTextColor(getResources().getColor(R.color.Gold));
                DISTIData.nbbArray.set(index, nbbNameEditText.getText().toString());
            }
            listModified = true;
        }
    }

    public void clickDelete(View view){
        if(DISTIData.nbbArray.size() >= 4){
            // Each removal shifts the later entries down, so removing at index three times drops
            // one device's name, ID and flag.
            for(int i = 0; i < 3; i++)
                DISTIData.nbbArray.remove(index);
            // Steps back to the last device when the removed one was at the end: size 10 with
            // index 7 becomes size 7 with index 4. When the last device is removed, calculateArray
            // finds size 1 and empties the screen, which sets nbbCount to 0 and skips the refresh.
            if(index >= DISTIData.nbbArray.size() && index >= 4)
                index = DISTIData.nbbArray.size() - 3;
            listModified = true;
            calculateArray();
            if(nbbCount >= 1){
                setName();
                setID();
                setConnectable();
            }
        }
    }

    public void clickNextNBB(View view){
        // Wraps from the last device to the first; for example, size 7 with index 4 goes back to
        // 1.
        if((index+3) >= listSize)
            index = 1;
        else index += 3;

        calculateArray();
        checkDelete();
        setID();
        setName();
        setConnectable();
    }

    private void checkDelete(){
        // Deletion is blocked while the BLE ready flag is set and the list has devices.
        if(DISTIData.isBleReadyFlag() && !listEmpty){
            deleteButton.setClickable(false);
            deleteButton.setAlpha(0.5f);
        }else{
            deleteButton.setClickable(true);
            deleteButton.setAlpha(1.0f);
        }
    }

    private void setEmptyList(){
        // With listEmpty set, the field setters and the name watcher leave the list untouched.
        listEmpty = true;
        index = 0;
        nbbCount = 0;
        listCount.setText(getResources().getString(R.string.emptyList));
        deviceString.setText(getResources().getString(R.string.emptyList));
        nbbNameEditText.setText(getResources().getString(R.string.emptyList));
        nextNBBbutton.setClickable(false);
        nextNBBbutton.setAlpha(0.5f);
        deleteButton.setClickable(false);
        deleteButton.setAlpha(0.5f);
        connectableSW.setClickable(false);
    }

    private void fileWrite(){
        if(DISTIData.nbbArray != null){
            try {
                Gson gsonWrite = new Gson();
                // Serialises the whole list with Gson and overwrites the private file named by
                // DISTIData.fileName. Any exception is printed and not rethrown.
                String saveJSONString = gsonWrite.toJson(DISTIData.nbbArray);
                try (FileOutputStream jsonOutputStream = openFileOutput(DISTIData.fileName, Context.MODE_PRIVATE)) {
                    jsonOutputStream.write(saveJSONString.getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }


}
