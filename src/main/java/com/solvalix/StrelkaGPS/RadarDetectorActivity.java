/*
 * Settings screen for a Bluetooth alert device. It lists bonded devices whose names match four
 * supported names, lets the user select one by tapping it, and shows the option panel for that
 * device's kind. The selected MAC address, a no-signal checkbox, an alert color and two slider
 * values are read from the default shared preferences in onCreate and written back as they change.
 * onResume and an OK result for request code 573 both call updateDeviceList, which redraws the
 * list from the bonded set and currentMac, so every selection change goes through that method.
 */
package com.solvalix.StrelkaGPS;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Set;

public class RadarDetectorActivity extends Activity {

    /**
     * A new adapter is created on each updateDeviceList call that finds Bluetooth on, so rows from
     * an earlier listing never carry over.
     */
    private ArrayAdapter<SpannableString> deviceAdapter;
    CheckBox noBtSignalBox;
    Button colorButton;
    Button noDevButton;
    TextView noDevText;
    public static String macKey = "mac";
    /**
     * An empty string means no device is selected. The same value is stored under "currentBTmac"
     * and compared with each bonded device's address.
     */
    String currentMac = "";

    /**
     * Compared with bonded device names. A match on this pair shows rdOptions, and a match on the
     * lr pair shows lrOptions. All four are set in onCreate, before onResume first lists devices.
     */
    String rdDeviceOne;
    String rdDeviceTwo;

    String lrDeviceOne;
    String lrDeviceTwo;

    SharedPreferences prefs;
    boolean noBtSignal = false;
    /**
     * Opaque red in ARGB, the same as the "#FF0000" default read from prefs.
     */
    int color = 0XFFFF0000;
    /**
     * Makes repeated refreshes while Bluetooth is off launch the enable prompt only once. It is
     * reset as soon as the adapter reports STATE_ON.
     */
    boolean btEnableRequested = false;

    LinearLayout  lrOptions;
    LinearLayout  rdOptions;
    TextView      lrFreqText;
    TextView      lrIntensiveText;
    SeekBar       lrFreqSeekBar;
    SeekBar       lrIntensiveSeekBar;
    /**
     * Field defaults. onCreate replaces them with stored values, using 1 and 75 when nothing is
     * stored.
     */
    int           lrFreq = 1;
    int           lrIntensive = 100;

    public RadarDetectorActivity() {
    }


    /**
     * Tapping the selected row clears currentMac, and tapping any other row selects it. The new
     * value is persisted and the list is redrawn so the marker and option panel follow.
     */
    private AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
            try {
                // Get the device MAC address, which is the last 17 chars in the View
                String info = ((TextView) view).getText().toString();
                // Each row ends with the 17-character address plus ")", so the last 18 characters
                // are taken and the ")" is dropped. For example, "Name (AA:BB:CC:DD:EE:FF)" yields
                // "AA:BB:CC:DD:EE:FF".
                info = info.substring(info.length() - 18);
                info = info.substring(0, info.length() - 1);
                if(currentMac != null && currentMac.equals(info)){ currentMac = ""; }else{ currentMac = info; }
                if (prefs != null) {
                    prefs.edit().putString("currentBTmac", currentMac).commit();
                }
                updateDeviceList();
            } catch (Exception exception) {
                // A row shorter than 18 characters makes substring throw; the exception is logged
                // and the selection stays as it was.
                AppLogger.logException(exception);
            }
        }
    };

    /**
     * Rebuilds the paired-device list. Only bonded devices whose name matches one of the four
     * supported names are listed. The option panel for the selected device's type is shown, and
     * both panels stay hidden if nothing is selected. If Bluetooth is not on, it asks the user once
     * to enable it, and sCount stays 0.
     */
    void updateDeviceList(){
        // Both panels are hidden first so that a panel from a previous selection does not stay
        // visible; the loop re-shows only the one that matches.
        if(rdOptions != null)
            rdOptions.setVisibility(View.GONE);
        if(lrOptions != null)
            lrOptions.setVisibility(View.GONE);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        int state = bluetooth.getState();
            // Counts the rows added. At the end it decides whether the list or the no-device
            // button and text are shown.
            int sCount = 0;
        ListView v = (ListView)this.findViewById(R.id.paired_devices);
        if(state == BluetoothAdapter.STATE_ON) {
        btEnableRequested = false;
        Set<BluetoothDevice> pairedDevices = bluetooth.getBondedDevices();
        // The adapter and click listener are attached on every refresh, so a tap always acts on
        // the current rows.
        deviceAdapter = new ArrayAdapter<SpannableString>(this, R.layout.rdlistitem);
        v.setAdapter(deviceAdapter); v.setOnItemClickListener(deviceClickListener);
        // If there are paired devices, add each supported one to the ArrayAdapter
        if (pairedDevices.size() > 0) {
            // The device list container is made visible here when any device is bonded, but this
            // method never hides it.
            final View devLayout = (View) findViewById(R.id.devlist);
            devLayout.setVisibility(View.VISIBLE);
            String deviceName;
            SpannableString itemString;
            for (BluetoothDevice device : pairedDevices) {
                deviceName = device.getName();
                if (device != null && deviceName != null && (deviceName.equals(rdDeviceOne) || deviceName.equals(rdDeviceTwo) ||
                                       deviceName.equals(lrDeviceOne) || deviceName.equals(lrDeviceTwo))) {
                    String ad = device.getAddress();
                    String itemText = deviceName + " (" + ad + ")";
                    // Only the row whose address equals currentMac gets the marker and reveals its
                    // device kind's option panel.
                    if(currentMac != null && currentMac.equals(ad)) {
                        itemText = "\u25ba " + itemText;
                        if((deviceName.equals(rdDeviceOne) || deviceName.equals(rdDeviceTwo)) && rdOptions != null){
                            rdOptions.setVisibility(View.VISIBLE);
                        }
                        if((deviceName.equals(lrDeviceOne) || deviceName.equals(lrDeviceTwo)) && lrOptions != null){
                            lrOptions.setVisibility(View.VISIBLE);
                        }
                    }else {
                        // Two spaces match the two-character marker prefix, so the name always
                        // starts at index 2 for the spans below.
                        itemText = "  ".concat(itemText);
                    }
                    itemString = new SpannableString(itemText);
                    // The spans cover only the name, from index 2 to length + 2. For example, a
                    // 6-character name spans 2..8, leaving the address at normal size and weight.
                    itemString.setSpan(new RelativeSizeSpan(1.35f), 2, deviceName.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    itemString.setSpan(new StyleSpan(Typeface.BOLD), 2, deviceName.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    deviceAdapter.add(itemString);
                    ++sCount;
                }
            }
            // When no bonded device matched, the stored selection cannot refer to a listed row, so
            // it is cleared and persisted.
            if(sCount < 1){
                currentMac = "";
                if (prefs != null) {
                    prefs.edit().putString("currentBTmac", currentMac).commit();
                }
            }
        }
        }else{
            // Bluetooth is not on. The enable request is sent once, and its result returns to
            // onActivityResult with code 573.
            if(!btEnableRequested) {
                btEnableRequested = true;
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 573);
            }
        }
        if(v != null){
            // When Bluetooth is off, sCount stays 0, so the no-device button and text replace the
            // list.
            v.setVisibility((sCount > 0) ? View.VISIBLE : View.GONE );
        }
        if(noDevButton != null){
            noDevButton.setVisibility((sCount < 1) ? View.VISIBLE : View.GONE);
        }
        if(noDevText != null){
            noDevText.setVisibility((sCount < 1) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK refreshes here. Code 573 is shared by the enable request and the
        // Bluetooth settings screen, and onResume refreshes the list on return anyway.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 573:
                    updateDeviceList();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rdactivity);
        setTitle(R.string.settings_RD);
        // These arrays become rdDeviceOne and rdDeviceTwo after the increments further down.
        byte[] w = new byte[]{74, 104, 60, 115, 116};
        byte[] w2 = new byte[]{72, 116, 79, 110, 101};
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if(prefs != null) {
            // One try covers all the reads. If one fails, for example when a stored color cannot
            // be parsed by Color.parseColor, the error is logged and the later fields keep their
            // field defaults.
            try {
                currentMac = prefs.getString("currentBTmac", "");
                noBtSignal = prefs.getInt("rdIsNoBTSignal", 0) == 1;
                color = Color.parseColor(prefs.getString("rdColor", "#FF0000"));
                lrFreq      = prefs.getInt("lrFreq", 1);
                lrIntensive = prefs.getInt("lrIntensive", 75);
            }catch (Exception e){
                AppLogger.logException(e);
            }
        }
        // The names are built here in onCreate, so they exist before onResume calls
        // updateDeviceList.
        w[0]+=45;
        w[2]+=45;
        rdDeviceOne = new String(w);
        w2[0]+=11;
        rdDeviceTwo = new String(w2);
        lrDeviceOne = "BC04-B";
        lrDeviceTwo = "Taganai SmartAlarm";
        noBtSignalBox = (CheckBox) findViewById(R.id.cbNoBTSignal);
        colorButton   = (Button)   findViewById(R.id.bColor);
        noDevButton   = (Button)   findViewById(R.id.btnNoDev);
        noDevText     = (TextView) findViewById(R.id.twNoDev);
        lrOptions     = (LinearLayout) findViewById(R.id.optionsLR);
        rdOptions     = (LinearLayout) findViewById(R.id.optionsRD);
        lrFreqText    = (TextView) findViewById(R.id.twLrFreq);
        lrIntensiveText= (TextView) findViewById(R.id.twLrIntensive);
        lrFreqSeekBar   = (SeekBar) findViewById(R.id.sbLrFreq);
        lrIntensiveSeekBar= (SeekBar) findViewById(R.id.sbLrIntensive);
        if(lrFreqText != null){
            lrFreqText.setText(String.format(getString(R.string.lr_Freq), lrFreq));
        }
        // The bar is set before its listener is attached, so restoring the stored value writes
        // nothing back.
        lrFreqSeekBar.setProgress(lrFreq);
        lrFreqSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the value. Progress 0 is raised to 1 and the bar is moved
                // back, so lrFreq stays at least 1. The nested setProgress calls back with
                // fromUser false and is ignored.
                if(fromUser) {
                    lrFreq = progress;
                    if (lrFreq < 1) {
                        lrFreq = 1;
                        if (lrFreqSeekBar != null) {
                            lrFreqSeekBar.setProgress(lrFreq);
                        }
                    }
                    if (lrFreqText != null) {
                        lrFreqText.setText(String.format(getString(R.string.lr_Freq), lrFreq));
                    }
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {  }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is persisted only when the drag ends, not on every step.
                PreferenceManager.getDefaultSharedPreferences(RadarDetectorActivity.this).edit().putInt("lrFreq", lrFreq).commit();
            }
        });
        if(lrIntensiveText != null){
            lrIntensiveText.setText(String.format(getString(R.string.lr_Intensive), lrIntensive));
        }
        lrIntensiveSeekBar.setProgress(lrIntensive);
        lrIntensiveSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    lrIntensive = progress;
                    // Intensity gets the same minimum of 1 as frequency. Only the lower end is
                    // clamped here; the upper end is whatever the bar allows.
                    if (lrIntensive < 1) {
                        lrIntensive = 1;
                        if (lrIntensiveSeekBar != null) {
                            lrIntensiveSeekBar.setProgress(lrIntensive);
                        }
                    }
                    if(lrIntensiveText != null){
                        lrIntensiveText.setText(String.format(getString(R.string.lr_Intensive), lrIntensive));
                    }
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {  }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                PreferenceManager.getDefaultSharedPreferences(RadarDetectorActivity.this).edit().putInt("lrIntensive", lrIntensive).commit();
            }
        });
        // The box is checked before the listener is attached, so restoring the state does not
        // rewrite prefs.
        noBtSignalBox.setChecked(noBtSignal);
        noBtSignalBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                noBtSignal = isChecked;
                // Stored as 1 or 0 to match the == 1 test in onCreate.
                prefs.edit().putInt("rdIsNoBTSignal", isChecked ? 1 : 0).commit();
            }
        });
        colorButton.setBackgroundColor(color);
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RadarDetectorActivity.this);
                builder.setTitle(R.string.rd_Color);
                final ColorPickerView picker = new ColorPickerView(RadarDetectorActivity.this);
                picker.setColor(color);
                builder.setView(picker);
                builder.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The string form is saved under "rdColor" and parsed on the next
                            // onCreate, while the int form updates the field and button
                            // immediately. The negative button leaves everything unchanged.
                            String scol = picker.getColorString();
                            PreferenceManager.getDefaultSharedPreferences(RadarDetectorActivity.this).edit().putString("rdColor", scol).commit();
                            color = picker.getColor();
                            colorButton.setBackgroundColor(color);
                        }catch (Exception e){ AppLogger.logException(e); }
                    }
                });
                builder.setNegativeButton(R.string.st_No, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                });
                builder.show();
            }
        });
        // Opens the system Bluetooth settings so the user can pair a device. Request code 573
        // makes an OK result refresh the list.
        noDevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent btSettingsIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivityForResult(btSettingsIntent, 573);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume picks up devices paired, or Bluetooth turned on, while this
        // screen was in the background.
        updateDeviceList();
    }
}
