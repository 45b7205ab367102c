/*
 * Runs a watch screen that pairs with a gate server, downloads the user's gates and opens the one
 * nearest the wearer. onCreate calls DoLogin: with no stored token it shows a six-digit pairing
 * code and posts it to the server, then saves the returned token; with a token it calls GetLocks,
 * whose JSON GetLocksDone flattens into mLocks with a trailing Settings entry. Fused location
 * updates write into loc, and two one-second handler loops turn that and the login flags into
 * status text and call DecideLock until a nearest visible gate is on the button. Tapping the
 * button runs ChooseLock, which posts that gate to the server and ends the process on a successful
 * reply; vertical swipes cycle the entries.
 */
package com.evvenix.gdopi_wear;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.activity.WearableActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

/**
 * The activity is its own callback target for permission results, Play services connection events
 * and location updates.
 */
public class MainActivity extends WearableActivity implements EasyPermissions.PermissionCallbacks, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Built and first connected in onCreate, reconnected in onResume and after a permission grant,
     * and disconnected in onPause.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Only indexes below count hold entries, and the last of them is always the Settings entry
     * added by GetLocksDone; capacity is fixed at 1000 slots.
     */
    public Locks[] mLocks =new Locks[1000];
    /**
     * Bearer token from the "token" setting; an empty value means the watch is unpaired and sends
     * DoLogin into pairing.
     */
    public String userid;
    /**
     * Base address of the gate server, read in DoLogin from the "server" setting.
     */
    public String server;
    /**
     * count is the number of filled mLocks slots, Settings included; ci is the index whose name
     * the button shows, moved by swipes and by DecideLock.
     */
    public Integer count=0,ci=0;
    /**
     * hascoords and haslogged together pick the status text in statusPoll. hasdecided stops
     * DecideLock once a nearest gate has been chosen.
     */
    public Boolean hascoords=false,hasdecided=false,haslogged=false,pairingmode=false,lchanged=false,automode=false;
    private TextView mTitleText,mStatusText;
    private Button mButton;

    /**
     * Set by onResume and cleared by onPause; locationPoll leaves hascoords untouched while it is
     * false.
     */
    private boolean mIsInForegroundMode;
    /**
     * Both intervals are 5000 ms, so the fused provider is asked for a fix every five seconds and
     * no faster.
     */
    private static final long UPDATE_INTERVAL = 5000;
    private static final long FASTEST_INTERVAL = 5000;
    private LocationRequest locationRequest;
    /**
     * Latitude 0.0 serves as the "no fix yet" marker checked in locationPoll, so this starts at
     * 0,0.
     */
    Location loc=new Location("");
    /**
     * Created during field initialisation on the main thread, so its runnables run on the main
     * looper and may touch views.
     */
    Handler statusHandler = new Handler();

    /**
     * One gate of one device: name is the device name plus the gate label and is what the button
     * shows, pi is the device name sent as "pi", and gate is the slot number 1 to 4 as text.
     */
    public static class Locks
    {
        public Double latitude;
        public Double longitude;
        public String name;
        public String pi;
        public String gate;
        public Boolean wearvisible;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsInForegroundMode = false;
        // removeLocationUpdates needs a connected client, hence the isConnected guard; updates
        // stop before the disconnect.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }
    }

    /**
     * Reschedules itself every second for the life of the activity. In pairing mode only the
     * button, which carries the pairing code, is shown.
     */
    private Runnable statusPoll = new Runnable() {
        @Override
        public void run() {

            if(pairingmode) {
                mTitleText.setVisibility(View.GONE);
                mStatusText.setVisibility(View.GONE);
                mButton.setVisibility(View.VISIBLE);
                statusHandler.postDelayed(this, 1000);
                return;
            }

            // Without a server login the text is "Waiting for server..." whether or not a fix
            // exists; once logged in it waits for GPS, and with both it hides the text so the
            // button is alone.
            if(hascoords==false && haslogged==false)
            {
                mTitleText.setVisibility(View.VISIBLE);
                mStatusText.setVisibility(View.VISIBLE);
                mStatusText.setText("Waiting for server...");
            }

            if(hascoords==true && haslogged==false)
            {
                mTitleText.setVisibility(View.VISIBLE);
                mStatusText.setVisibility(View.VISIBLE);
                mStatusText.setText("Waiting for server...");
            }

            if(hascoords==false && haslogged==true)
            {
                mTitleText.setVisibility(View.VISIBLE);
                mStatusText.setVisibility(View.VISIBLE);
                mStatusText.setText("Waiting for GPS...");
            }

            if(hascoords==true && haslogged==true)
            {
                mTitleText.setVisibility(View.GONE);
                mStatusText.setVisibility(View.GONE);
            }



            // DecideLock is retried on each tick until it has placed a gate on the button.
            if(hasdecided==false)
            {
                DecideLock();
            }

            statusHandler.postDelayed(this, 1000);
        }
    };

    Handler locationHandler = new Handler();
    /**
     * Derives hascoords from loc each second; a real fix lying exactly on latitude 0.0 also counts
     * as no fix.
     */
    private Runnable locationPoll = new Runnable() {
        @Override
        public void run() {

            if (!mIsInForegroundMode) {
                locationHandler.postDelayed(this, 1000);
                return;
            }

            if(loc.getLatitude()==0.0)
            {
                hascoords=false;
                Log.d("TCT", "location is still 0.0 x 0.0");
            }
            else
            {
                hascoords=true;
            }

            locationHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        mIsInForegroundMode = true;
        // onPause disconnects the client, so it connects again here; connect() does nothing while
        // the client is connected or connecting.
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both loops reschedule themselves forever, so they are removed here to stop them running
        // after the activity is gone.
        locationHandler.removeCallbacks(locationPoll);
        statusHandler.removeCallbacks(statusPoll);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mStatusText = findViewById(R.id.text1);
        mTitleText = findViewById(R.id.text);
        mButton = findViewById(R.id.button);

        // Enables Always-on
        setAmbientEnabled();

        // Sets the 0,0 "no fix" marker explicitly before any location arrives.
        loc.setLongitude(0.0);
        loc.setLatitude(0.0);

        Log.d("TCT", "initializing...");

        // Permissions are requested only when neither fine nor coarse location is granted; each is
        // requested separately with request code 100.
        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (EasyPermissions.hasPermissions(this, ACCESS_FINE_LOCATION)) {
                Log.d("TCT", "has fine location permission already...");
            } else {
                EasyPermissions.requestPermissions(MainActivity.this, "Please allow the app access to gps location...", 100, ACCESS_FINE_LOCATION);
            }

            if (EasyPermissions.hasPermissions(this, ACCESS_COARSE_LOCATION)) {
                Log.d("TCT", "has coarse location permission already...");
            } else {
                EasyPermissions.requestPermissions(MainActivity.this, "Please allow the app access to network location...", 100, ACCESS_COARSE_LOCATION);
            }
        }

        // Connection and failure callbacks go to this activity; onConnected starts location
        // updates.
        googleApiClient = new GoogleApiClient.Builder(MainActivity.this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        if (googleApiClient != null) {
            googleApiClient.connect();
        }

        mStatusText.setText("Waiting for server...");
        // Login starts before the loops; the status loop's first tick comes after 100 ms, the
        // location loop's after one second.
        DoLogin();

        locationHandler.postDelayed(locationPoll, 1000);
        // The status loop's first tick comes 100 ms after onCreate, so the status text and buttons
        // update almost at once.
        statusHandler.postDelayed(statusPoll, 100);

    }

    @Override
    public void onStart()
    {
        super.onStart();
    }


    /**
     * Picks the nearest entry with wearvisible true. shortest starts at 10,000,000 metres, so a
     * gate farther than 10,000 km is never chosen. Example: visible gates at 500 m then 200 m put
     * the first name on the button, then replace it with the second, leaving ci on the second.
     */
    public void DecideLock()
    {
        if(hascoords==false) return;

        float shortest=10000000;
        Location lockloc=new Location("");

        for (int i = 0; i < count; i++)
        {

            // A missing flag is stored as false, so such an entry is skipped now and later.
            if(mLocks[i].wearvisible==null) mLocks[i].wearvisible=false;

            if(mLocks[i].wearvisible==true) {
                lockloc.setLatitude(mLocks[i].latitude);
                lockloc.setLongitude(mLocks[i].longitude);

                // distanceTo returns metres between the wearer's position and the gate's stored
                // coordinates.
                if(shortest>loc.distanceTo(lockloc))
                {
                    shortest=loc.distanceTo(lockloc);
                    mButton.setText(mLocks[i].name);
                    // Swipes step on from the entry shown.
                    ci=i;
                    Log.d("TCT", "shortest: "+mLocks[i].name);

                    // Each improvement in automode posts its own click 1.5 s later; every such
                    // click acts on whatever text the button shows when it fires.
                    if(automode==true)
                    {
                        // delay
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mButton.performClick();
                            }
                        }, 1500);

                    }
                    // hasdecided is set only when at least one visible gate was found; otherwise
                    // statusPoll retries every second.
                    hasdecided=true;

                }
            }

        }
    }

    @Override
    public void onConnected(Bundle bundle) {

        // keep the placeholder location when no last known location exists
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        // loc becomes the provider's last known fix object; later updates are copied into that
        // object by onLocationChanged.
        if (lastLocation != null) {
            loc = lastLocation;
        }

        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(UPDATE_INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);

        // Any exception here, such as one from missing location permission, is swallowed, leaving
        // loc at the last known fix or the 0,0 marker.
        try{
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }
        catch (Exception e)
        {}

    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("TCT", "location changed: "+ location.getLatitude() + "," + location.getLongitude());

        // Coordinates are copied into the existing loc rather than replacing it, so loc always
        // stays the same object.
        loc.setLatitude(location.getLatitude());
        loc.setLongitude(location.getLongitude());

    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Matches the button text against entry names without regard to case. "Settings" is tested
     * first and opens PrefsActivity. The text is read again on each pass, so after the first match
     * sets "Opening ..." later entries with the same name no longer match, and a tap while
     * "Opening ..." is shown matches nothing.
     */
    public void ChooseLock()
    {
        if(mButton.getText().toString().equalsIgnoreCase("Settings"))
        {

            Intent myIntent = new Intent(MainActivity.this, PrefsActivity.class);
            MainActivity.this.startActivity(myIntent);
            return;

        }
        for(int i=0; i<count; i++)
        {
            if(mLocks[i].name.equalsIgnoreCase(mButton.getText().toString()))
            {
                Log.d("TCT", mLocks[i].name);
                try {
                    mButton.setText("Opening " + mLocks[i].name);
                    OpenGate(userid, mLocks[i].pi, mLocks[i].gate);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.d("TCT", e.toString());
                }
            }
        }

    }
    /**
     * Posts pi and gate as a form to /generatecommand with the token as a bearer header, on a
     * background task. A successful reply ends the whole process through System.exit; a failed one
     * returns null, nothing happens, and the button keeps its "Opening ..." text.
     */
    public void OpenGate(String token, String pi, String gate)
    {
        Log.d("TCT", "token: [redacted]");
        Log.d("TCT", "pi: "+pi);
        Log.d("TCT", "gate: "+gate);

        final OkHttpClient client = new OkHttpClient();

        RequestBody formBody = new FormBody.Builder().add("pi",pi).add("gate",gate).build();

        final Request request = new Request.Builder().header("Authorization", "Bearer " + token).url(server + "/generatecommand").post(formBody)
                .build();

        AsyncTask<Void, Void, String> openTask = new AsyncTask<Void, Void, String>() {

            @Nullable
            @WorkerThread
            @Override
            protected String doInBackground(Void... params) {
                try {
                    Response response = client.newCall(request).execute();

                    if (response.isSuccessful()) {
                        return response.body()
                                .string();
                    }
                    // A non-success response is closed here and the task falls through to return
                    // null.
                    response.close();

                } catch (final Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(final String json) {
                super.onPostExecute(json);
                if (json != null) {
                    System.exit(1);
                }
            }
        };
        openTask.execute();

    }
    /**
     * Example: a draw of 42 is padded to "000042", so the code always shows six digits.
     */
    public static String getRandomNumberString() {
        // It will generate 6 digit random Number.
        // from 0 to 999998
        SecureRandom rnd = new SecureRandom();
        int number = rnd.nextInt(999999);

        // this will convert any number sequence into 6 character.
        return String.format("%06d", number);
    }
    /**
     * Reads the token, server address and automode flag from default preferences. An empty token
     * starts pairing; the click listener is cleared so tapping the code does nothing while the
     * server is asked.
     */
    public void DoLogin()
    {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        userid = prefs.getString("token", "");
        server = prefs.getString("server", "https://server.example");
        Boolean _automode = prefs.getBoolean("automode", false);

        if(_automode)
        {
            automode=true;
            Log.d("TCT", "automode: TRUE");
        }
        else
        {
            automode=false;
            Log.d("TCT", "automode: FALSE");
        }

        Log.d("TCT", "loaded userid: "+ (userid.isEmpty() ? "none" : "[redacted]"));

        if(userid.equalsIgnoreCase("")) {
            pairingmode = true;
            mButton.setVisibility(View.VISIBLE);

            String pairingCode = getRandomNumberString();

            mButton.setText("Pairing code: " + pairingCode);
            mButton.setOnClickListener(null);
            DoPairing(pairingCode);
        }
        else
        {
            GetLocks();
        }

    }

    /**
     * Posts the code to /paircommand. The 60-second read timeout lets the server take up to a
     * minute to reply. A success body is the token; a non-success status or any exception becomes
     * the string "failed", so a body that is literally "failed" is also treated as failure.
     */
    public void DoPairing(final String pairingCode)
    {

        Log.d("TCT", "pairing code: "+pairingCode);

        final OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        RequestBody formBody = new FormBody.Builder().add("pcode",pairingCode).build();
        final Request request = new Request.Builder().url(server + "/paircommand").post(formBody)
                .build();
        AsyncTask<Void, Void, String> pairingTask = new AsyncTask<Void, Void, String>() {

            @Nullable
            @WorkerThread
            @Override
            protected String doInBackground(Void... params) {
                try {
                    Response response = client.newCall(request).execute();

                    if (response.isSuccessful()) {
                        return response.body()
                                .string();
                    }
                    else {
                        response.close();
                        return "failed";
                    }

                } catch (final Exception e) {
                    e.printStackTrace();
                }

                return "failed";
            }

            @Override
            protected void onPostExecute(final String json) {
                super.onPostExecute(json);
                ContinuePairing(json);
            }
        };
        pairingTask.execute();




    }

    /**
     * Runs on the main thread from onPostExecute. On failure the button becomes a retry control
     * that draws a fresh code each time it is pressed.
     */
    public void ContinuePairing(String token)
    {
        if(token.equalsIgnoreCase("failed"))
        {
            Log.d("TCT", "pairing failed...");
            mButton.setText("Pairing failed. Press to retry...");
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    pairingmode = true;
                    mButton.setVisibility(View.VISIBLE);
                    String pairingCode = getRandomNumberString();
                    mButton.setText("Pairing code: " + pairingCode);
                    DoPairing(pairingCode);
                }
            });
            return;
        }

        Log.d("TCT", "pairing succeeded");
        // Clearing pairingmode lets statusPoll show the login status text again on its next tick.
        pairingmode=false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("token", token);
        // commit writes synchronously, so the token is on disk before GetLocks uses it.
        editor.commit();

        userid=token;
        mButton.setVisibility(View.GONE);

        GetLocks();
    }

    /**
     * GETs /getpis with the bearer token. A non-success status becomes "failed" and is handled as
     * an unpaired watch, starting a new pairing without clearing the stored token. An exception
     * returns null, nothing more happens, and the status stays "Waiting for server...".
     */
    public void GetLocks()
    {
        final OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                .header("Authorization", "Bearer "+userid)
                .url(server + "/getpis")
                .get()
                .build();


        AsyncTask<Void, Void, String> locksTask = new AsyncTask<Void, Void, String>() {

            @Nullable
            @WorkerThread
            @Override
            protected String doInBackground(Void... params) {
                try {
                    Response response = client.newCall(request).execute();

                    if (response.isSuccessful()) {
                        return response.body()
                                .string();
                    }
                    else {
                        response.close();
                        return "failed";
                    }

                } catch (final Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(final String json) {
                super.onPostExecute(json);
                if (json != null) {
                    if(json.equalsIgnoreCase("failed"))
                    {
                        pairingmode = true;
                        mButton.setVisibility(View.VISIBLE);
                        String pairingCode = getRandomNumberString();
                        mButton.setText("pairing code: " + pairingCode);
                        DoPairing(pairingCode);

                    }
                    else {
                        GetLocksDone(json);
                    }
                }
            }
        };
        locksTask.execute();

    }

    /**
     * Expects a JSON array of device objects with name, gate1 to gate4, latitude, longitude and
     * wear_visible. Each non-empty gateK becomes one entry. Example:
     * {"name":"north","gate1":"A","gate2":""} gives one entry named "north A" with pi "north" and
     * gate "1".
     */
    public void GetLocksDone(String locks_resp)
    {
        Log.d("TCT", locks_resp);

        JSONArray json = null;
        try {
            json = new JSONArray(locks_resp);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // The list is rebuilt from slot 0 on each successful fetch.
        count = 0;
        for(int i=0; i<json.length(); i++)
        {
            JSONObject device = null;

            try {
                device = json.getJSONObject(i);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            // Slots 1 to 4 are tried; getString throws for a missing key, and the catch below
            // skips that slot.
            for(int k=1; k<5; k++)
            {
                try {

                    String g = device.getString("gate"+k);

                    if (g == null) continue;
                    if (g.isEmpty()) continue;

                    mLocks[count]=new Locks();
                    mLocks[count].name=device.getString("name")+" "+g;
                    mLocks[count].pi=device.getString("name");
                    mLocks[count].gate=Integer.toString(k);

                    // Missing or bad coordinates become 0,0 so the entry is still listed.
                    try {
                        mLocks[count].latitude = device.getDouble("latitude");
                        mLocks[count].longitude = device.getDouble("longitude");
                    } catch (Exception ex) {
                        mLocks[count].latitude = 0.0;
                        mLocks[count].longitude = 0.0;
                        Log.d("TCT", "exception getting coords for " + mLocks[count].name);
                    }

                    try {
                        // A missing or non-boolean wear_visible hides the entry from DecideLock
                        // but keeps it in the swipe list.
                        mLocks[count].wearvisible = device.getBoolean("wear_visible");
                    } catch (Exception ex) {
                        mLocks[count].wearvisible = false;
                    }

                    count++;

                } catch (Exception ex) {
                    Log.d("TCT", "exception reading json at i="+i);
                }
            }

        }

        // Settings is appended even when no gate was read, so the button always has an entry. Its
        // wearvisible is false, so DecideLock never picks it.
        // settings button
        mLocks[count] = new Locks();
        mLocks[count].name = "Settings";
        mLocks[count].latitude = 0.0;
        mLocks[count].longitude = 0.0;
        mLocks[count].wearvisible = false;
        count++;

        // Marks the login done so statusPoll stops showing "Waiting for server...".
        haslogged=true;
        mButton.setVisibility(View.VISIBLE);
        // The button starts on the first entry, which is the Settings entry when no gate was read.
        mButton.setText(mLocks[0].name);

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                ChooseLock();

            }
        });

        // Up swipes step forward and down swipes step back through the count entries, wrapping at
        // both ends. Example with count 3: up from ci 2 goes to 0, and down from ci 0 goes to 2.
        // Left and right swipes are only logged.
        mButton.setOnTouchListener(new OnSwipeTouchListener() {
            public boolean onSwipeTop() {
                Log.d("TCT", "swipe top");

                if (ci == count - 1) {
                    ci = 0;
                } else {
                    ci++;
                }

                mButton.setText(mLocks[ci].name);

                return true;
            }
            public boolean onSwipeRight() {
                Log.d("TCT", "swipe right");
                return true;
            }
            public boolean onSwipeLeft() {
                Log.d("TCT", "swipe left");
                return true;
            }
            public boolean onSwipeBottom() {
                Log.d("TCT", "swipe bottom");

                if (ci == 0) {
                    ci = count - 1;
                } else {
                    ci--;
                }

                mButton.setText(mLocks[ci].name);

                return true;
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw result into calls to onPermissionsGranted or
        // onPermissionsDenied below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d("TCT", "Permission has been granted");
        // Updates requested in onConnected before the grant failed, so the client connects anew to
        // request them again.
        if (googleApiClient != null) {
            googleApiClient.reconnect();
        }
    }

    /**
     * A denial is only logged; without updates hascoords stays false and a logged-in watch keeps
     * showing "Waiting for GPS...".
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d("TCT", "Permission has been denied");
    }


}
