/*
 * Shows a settings screen that sends sound settings to the stick over Bluetooth and edits the SOS
 * setup: up to five receiver phone numbers, two checkbox flags and a message, all held in the
 * app's local key-value store. onCreate binds the views, attaches listeners and then loads stored
 * values into them. Receivers are saved to the store on every add or delete, kept as one
 * comma-joined value under "SosBaseReceiver" and mirrored in listSosReceivers, which
 * UpdateSosReceiver redraws as rows. The checkbox flags and message are written only by the save
 * button, which then closes the screen.
 */
package com.ixlero.smartstick;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.bluetoothlegatt.PacketBluetooth;
import com.ixlero.common.MyApplication;
import com.ixlero.smartstickonkr.R;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class ActivitySetting extends Activity implements View.OnClickListener {

            // Button - sound
            Button btnSound1, btnSound2, btnSound3, btnSound4;

            /**
             * Slider positions 0 to 4 are turned into a sound value by the btnSound4 branch of
             * onClick.
             */
            SeekBar seekBar;
            /**
             * Last position reported by the slider; it starts at 0, so pressing btnSound4 before
             * moving the slider sends 0.
             */
            int seekbarValue = 0;
            // Linear - phone
            LinearLayout linearLayoutSosReceivers;
            /**
             * edtSosBaseReceiver is read only for the log line in the save branch; its text is
             * never stored.
             */
            EditText edtSosReceiver, edtSosBaseReceiver;
            // Button - phone
            Button btnAddSosReceiver, btnSosMessageSave;
            // 체크박스 - 112, 119
            CheckBox chk112, chk119;
            // 작성한 메모
            EditText edtSosMessage;

            /**
             * In-memory copy of the stored receiver numbers, newest first because AddSosReceiver
             * inserts at index 0.
             */
            ArrayList<String> listSosReceivers = new ArrayList<String>();

            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_setting);
                // app must be set before UiLoadData, which reads every stored value through
                // app.localDb.
                app = (MyApplication) getApplication();

                // Views have to be bound before listeners are attached and before stored values
                // are put into them.
                UiInit();
                UiListener();
                UiLoadData();

            }

            MyApplication app;

            private void UiInit() {
                btnSound1 = (Button) findViewById(R.id.btnSound1);
                btnSound2 = (Button) findViewById(R.id.btnSound2);
                btnSound3 = (Button) findViewById(R.id.btnSound3);
                seekBar = (SeekBar) findViewById(R.id.seekBar);
                btnSound4 = (Button) findViewById(R.id.btnSound4);

                linearLayoutSosReceivers = (LinearLayout) findViewById(R.id.linearLayoutSosReceivers);
                edtSosReceiver = (EditText) findViewById(R.id.edtSosReceiver);
                btnAddSosReceiver = (Button) findViewById(R.id.btnAddSosReceiver);

                btnSosMessageSave = (Button) findViewById(R.id.btnSosMessageSave);
                edtSosBaseReceiver = (EditText) findViewById(R.id.edtSosBaseReceiver);
                chk112 = (CheckBox) findViewById(R.id.chk112);
                chk119 = (CheckBox) findViewById(R.id.chk119);
                edtSosMessage = (EditText) findViewById(R.id.edtSosMessage);
            }

            private void UiListener() {
                btnSound1.setOnClickListener(this);
                btnSound2.setOnClickListener(this);
                btnSound3.setOnClickListener(this);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The value is only stored here; nothing is sent until btnSound4 is
                        // pressed.
                        seekbarValue = progress;
                        Log.d("DEV3 ActivitySetting", "onClick: 166 seekbarValue " + seekbarValue);

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                btnSound4.setOnClickListener(this);
                btnAddSosReceiver.setOnClickListener(this);
                btnSosMessageSave.setOnClickListener(this);

            }

            private void UiLoadData() {
                // Each checkbox is ticked only when its stored string is exactly "true"; any other
                // value leaves it unticked.
                String dbChk112 = app.localDb.GetEnvironmentValue("chk112");
                String dbChk119 = app.localDb.GetEnvironmentValue("chk119");
                String dbSosMessage = app.localDb.GetEnvironmentValue("SosMessage");

                // Loading must come before the redraw, which builds one row per entry in
                // listSosReceivers.
                LoadSosReceiver();
                UpdateSosReceiver();

                if (dbChk112.equals("true")) {
                    chk112.setChecked(true);
                } else {
                    chk112.setChecked(false);
                }

                if (dbChk119.equals("true")) {
                    chk119.setChecked(true);
                } else {
                    chk119.setChecked(false);
                }

                // A stored empty message leaves the field with its layout text instead of clearing
                // it.
                if (!dbSosMessage.isEmpty()) {
                    edtSosMessage.setText(dbSosMessage);
                }

            }

            @Override
            public void onClick(View v) {

                if (v.getId() == btnSound1.getId()) {
                    // Body is 17 bytes with the sound value first and zeros after, the same layout
                    // SendSoundSetting builds.
                    ByteBuffer buffer1 = ByteBuffer.wrap(new byte[17]);
                    buffer1.put((byte) 11);
                    PacketBluetooth aPacketBluetooth = new PacketBluetooth().CommandAndBody(new byte[]{33}, buffer1.array());

                    // The text and hex dump are for logging only. SendSoundSetting builds the
                    // same packet again for sending.
                    byte[] packet = aPacketBluetooth.Packet();
                    String aString = "";
                    final StringBuilder stringBuilder = new StringBuilder(packet.length);
                    for (byte byteChar : packet) {
                        // Each byte is cast straight to a char, so non-printing bytes show up
                        // unreadable in the log line.
                        aString += (char) byteChar;
                        stringBuilder.append(String.format("%02X ", byteChar));
                    }

                    aString += "\n";
                    aString += stringBuilder.toString();
                    aString += "\n";

                    Log.d("DEV3BLE", "aPacketBluetooth " + aString);

                    SendSoundSetting(11);
                } else if (v.getId() == btnSound2.getId()) {
                    SendSoundSetting(21);
                } else if (v.getId() == btnSound3.getId()) {
                    SendSoundSetting(31);
                } else if (v.getId() == btnSound4.getId()) {
                    // Slider steps map to 0, 15, 21, 26 and 31; for example position 3 sends 26.
                    // Any other position sends nothing.
                    if (seekbarValue == 0) {
                        SendSoundSetting(0);
                    } else if (seekbarValue == 1) {
                        SendSoundSetting(15);
                    } else if (seekbarValue == 2) {
                        SendSoundSetting(21);
                    } else if (seekbarValue == 3) {
                        SendSoundSetting(26);
                    } else if (seekbarValue == 4) {
                        SendSoundSetting(31);
                    }
                } else if (v.getId() == btnAddSosReceiver.getId()) {
                    String phoneNumber = edtSosReceiver.getText().toString();

                    if (phoneNumber.isEmpty()) {
                        Toast.makeText(this, R.string.settingEmptyPhoneNumber, Toast.LENGTH_SHORT).show();
                    } else {
                        // The field is cleared even when the add is refused for the limit, so the
                        // typed number is lost.
                        edtSosReceiver.setText("");
                        // The limit is checked before adding, so a sixth number is refused;
                        // duplicates are not checked and count toward it.
                        if (listSosReceivers.size() >= 5) {
                            Toast.makeText(this, "수신자는 5명이 최대입니다.", Toast.LENGTH_SHORT).show();
                        } else if (AddSosReceiver(phoneNumber)) {
                            UpdateSosReceiver();
                            Toast.makeText(this, "저장되었습니다", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, "자시 저장하세요", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (v.getId() == btnSosMessageSave.getId()) {
                    // Receivers are not written here because each add or delete has already saved
                    // them.
                    if (chk112.isChecked()) {
                        app.localDb.SetEnvironmentValue("chk112", "true");
                    } else {
                        app.localDb.SetEnvironmentValue("chk112", "false");
                    }

                    if (chk119.isChecked()) {
                        app.localDb.SetEnvironmentValue("chk119", "true");
                    } else {
                        app.localDb.SetEnvironmentValue("chk119", "false");
                    }

                    app.localDb.SetEnvironmentValue("SosMessage", edtSosMessage.getText().toString());

                    Log.d("DEV3sossms", "sos to " + edtSosBaseReceiver.getText().toString() + " / 112 " + chk112.isChecked() + " / 119 " + chk119.isChecked() + " / memo to" + edtSosMessage.getText().toString());
                    Log.d("DEV3sossms", "[[ Load Data ]] sos to " + app.localDb.GetEnvironmentValue("SosBaseReceiver") + " // 112 " + app.localDb.GetEnvironmentValue("chk112") + " // 119 " + app.localDb.GetEnvironmentValue("chk119") + " // memo to" + app.localDb.GetEnvironmentValue("SosMessage"));

                    // Closing the screen right after saving; the values are read again from the
                    // store on the next onCreate.
                    finish();


                }
            }

            void SendSoundSetting(int vSound) {
                // The cast keeps only the low 8 bits of vSound; every value passed in the shown
                // code fits in one byte.
                ByteBuffer buffer1 = ByteBuffer.wrap(new byte[17]);
                buffer1.put((byte) vSound);
                PacketBluetooth aPacketBluetooth = new PacketBluetooth().CommandAndBody(new byte[]{33}, buffer1.array());

                // With no connected stick the packet is built but dropped without any message to
                // the user.
                if (app.SmartStick() != null)
                    app.SmartStick().SendData(aPacketBluetooth.Packet());
            }


            boolean AddSosReceiver(String vPhoneNumber) {
                // The list changes before the save, so its return value only decides whether the
                // caller redraws and which toast it shows.
                listSosReceivers.add(0, vPhoneNumber);
                // Numbers are joined with commas, so a number that itself contains a comma comes
                // back as two entries on the next load.
                String SaveDBData = TextUtils.join(",", listSosReceivers);
                Log.d("DEV3 ActivitySetting", "AddSosReceiver: 250 SaveDBData " + SaveDBData);
                boolean ret = app.localDb.SetEnvironmentValue("SosBaseReceiver", SaveDBData);
                return ret;
            }

            boolean RemoveSosReceiver(String vPhoneNumber) {
                // ArrayList.remove drops only the first equal entry, so if a number was added
                // twice one copy remains.
                listSosReceivers.remove(vPhoneNumber);
                String SaveDBData = TextUtils.join(",", listSosReceivers);
                boolean ret = app.localDb.SetEnvironmentValue("SosBaseReceiver", SaveDBData);
                return ret;
            }

            void LoadSosReceiver() {
                // Entries are appended to whatever is already in listSosReceivers, so this is
                // meant to run once per screen.
                String loadDBData = app.localDb.GetEnvironmentValue("SosBaseReceiver");
                Log.d("DEV3 ActivitySetting", "LoadSosReceiver: 266 loadDBData " + loadDBData);
                // An empty stored value splits into a single empty string, which the check below
                // skips.
                String[] storedReceivers = loadDBData.split(",");
                for (String item : storedReceivers) {
                    // empty entries would count against the receiver limit
                    if (!item.isEmpty()) {
                        listSosReceivers.add(item);
                    }
                }
            }

            void UpdateSosReceiver() {
                // Every row is rebuilt from the list on each call, so the rows always match
                // listSosReceivers.
                linearLayoutSosReceivers.removeAllViews();
                LayoutInflater vi = getLayoutInflater();
                for (String listSosReceiver : listSosReceivers) {
                    if (listSosReceiver.length() > 0) {
                        View v = vi.inflate(R.layout.listitem_phonenumber, linearLayoutSosReceivers, false);
                        TextView textView = (TextView) v.findViewById(R.id.phoneNumber);
                        Button button = (Button) v.findViewById(R.id.btnDelete);
                        textView.setText(listSosReceiver);
                        // The tag carries the number so the shared delete handler knows which
                        // entry to remove.
                        button.setTag(listSosReceiver);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String tag = (String) v.getTag();
                                if (RemoveSosReceiver(tag)) {
                                    // The rows are redrawn only when the store reports the save
                                    // succeeded.
                                    UpdateSosReceiver();
                                }
                            }
                        });
                        linearLayoutSosReceivers.addView(v);
                    }
                }
            }

            /**
             * Clears the list and its rows and stores "false" for both flags; the stored
             * "SosBaseReceiver" value is left as it was.
             */
            void ClearSosReceiver() {
                listSosReceivers.clear();
                linearLayoutSosReceivers.removeAllViews();
                app.localDb.SetEnvironmentValue("chk112", "false");
                app.localDb.SetEnvironmentValue("chk119", "false");
            }

        }
