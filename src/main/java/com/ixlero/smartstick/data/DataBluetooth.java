/*
 * Holds one status reading from the stick: temperature with its level, walking count with its
 * level, battery, an SOS value and a sound value. A reading comes from a raw Bluetooth packet,
 * from JSON written earlier by ToJSON, or as a copy of another reading. The getters return every
 * field widened to long. Sound is read only from raw packets; it is not copied, not read from or
 * written to JSON, and has no getter.
 */
package com.ixlero.smartstick.data;

import android.util.Log;

import com.google.gson.annotations.Expose;

import org.json.JSONException;
import org.json.JSONObject;

public class DataBluetooth {
    @Expose
    int temperature;
    @Expose
    int temperatureLevel;
    @Expose
    int walking;
    @Expose
    int walkingLevel;
    @Expose
    int battery;
    @Expose
    int sos;
    /**
     * Set only by the byte-array constructor; the other constructors leave it at the int default
     * of 0.
     */
    @Expose
    int sound;

    /**
     * Shared by ToJSON and the JSON constructor so a written object can be read back with the same
     * keys.
     */
    final String KEY_TEMPERATURE = "temperature";
    final String KEY_TEMPERATURE_LV = "temperatureLevel";
    final String KEY_WALKING = "walking";
    final String KEY_WALKING_LV = "walkingLevel";
    final String KEY_BATTERY = "battery";
    final String KEY_SOS = "sos";
    final String KEY_SOUND = "sound";

    public DataBluetooth(){
        temperature = 0;
        temperatureLevel = 0;
        walking = 0;
        walkingLevel = 0;
        battery = 0;
        sos = 0;
    }

    public DataBluetooth(DataBluetooth aCopy) {
        temperature = aCopy.temperature;
        temperatureLevel = aCopy.temperatureLevel;
        walking = aCopy.walking;
        walkingLevel = aCopy.walkingLevel;
        battery = aCopy.battery;
        sos = aCopy.sos;
    }

    public DataBluetooth(JSONObject object) {
        temperature = 0;
        temperatureLevel = 0;
        walking = 0;
        walkingLevel = 0;
        battery = 0;
        sos = 0;

        // Each key is optional: a missing key or a value getInt rejects leaves that field at 0 and
        // parsing goes on with the next key.
        if (object.has(KEY_TEMPERATURE)) {
            try {
                temperature = object.getInt(KEY_TEMPERATURE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (object.has(KEY_TEMPERATURE_LV)) {
            try {
                temperatureLevel = object.getInt(KEY_TEMPERATURE_LV);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (object.has(KEY_WALKING)) {
            try {
                walking = object.getInt(KEY_WALKING);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (object.has(KEY_WALKING_LV)) {
            try {
                walkingLevel = object.getInt(KEY_WALKING_LV);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (object.has(KEY_BATTERY)) {
            try {
                battery = object.getInt(KEY_BATTERY);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (object.has(KEY_SOS)) {
            try {
                sos = object.getInt(KEY_SOS);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public DataBluetooth(byte[] data){
        Log.d("DEV3data", "bb length " + data.length);
        // A packet shorter than 10 bytes cannot hold bytes 2 to 9, so every field is zero.
        if (data.length < 10) {
            temperature = 0;
            temperatureLevel = 0;
            walking = 0;
            walkingLevel = 0;
            battery = 0;
            sos = 0;
            return;
        }
        byte signByte = data[2];
        byte[] dataSign = new byte[] {signByte};
        String s = new String(dataSign);
        Log.d("DEV3data", "dataSign " + dataSign + " / " + s);
        // Only a "+" byte gives a positive temperature; any other byte makes it negative. For
        // example '-' with data[3] = 0x14 gives -20.
        boolean bSign = s.equals("+");
        Log.d("DEV3data", "bSign " + bSign);
        // The mask reads the byte as unsigned, so the magnitude is 0 to 255 rather than -128 to
        // 127.
        temperature = data[3] & 0xff;
        if (!bSign) temperature *= -1;
        Log.d("DEV3data", "temperature " + temperature);

        temperatureLevel = data[4];
        // A byte sign-extends when assigned to int, so 0xF0 becomes -16 and the mask turns it back
        // into 240.
        temperatureLevel = temperatureLevel & 0xff;
        Log.d("DEV3data", "temperatureLevel " + temperatureLevel);

        int walkingHigh = data[5] & 0xff;
        int walkingLow = data[6] & 0xff;
        // Bytes 5 and 6 form a big-endian count; for example 0x01 and 0x2C give 1 * 256 + 44 =
        // 300.
        walking = walkingHigh * 256 + walkingLow;
        Log.d("DEV3data", "walking " + walking);

        walkingLevel = data[7];
        walkingLevel = walkingLevel & 0xff;
        Log.d("DEV3data", "walkingLevel " + walkingLevel);

        battery = data[8];
        battery = battery & 0xff;
        Log.d("DEV3data", "battery " + battery);

        sos = data[9];
        sos = sos & 0xff;
        Log.d("DEV3data", "sos " + sos);

        // Index 18 exists only when the packet has at least 19 bytes; shorter packets keep sound
        // at 0.
        if (data.length > 18) {
            sound = data[18];
            sound = sound & 0xff;
        }
        Log.d("DEV3data", "sound " + sound);
    }

    public JSONObject ToJSON(){
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_TEMPERATURE, temperature);
            json.put(KEY_TEMPERATURE_LV, temperatureLevel);
            json.put(KEY_WALKING, walking);
            json.put(KEY_WALKING_LV, walkingLevel);
            json.put(KEY_BATTERY, battery);
            json.put(KEY_SOS, sos);
        } catch (JSONException e) {
            e.printStackTrace();

            // Callers receive null instead of a partly filled object when any put fails.
            return null;
        }
        return json;
    }

    public long Temperature() { return temperature; }

    public long TemperatureLevel() { return temperatureLevel; }

    public long Walking() { return walking; }

    public long WalkingLevel() { return walkingLevel; }

    public long Battery() {
        return battery;
    }

    public long SOS() {
        return sos;
    }
}
