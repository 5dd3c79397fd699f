/*
 * One activity class serves several screens, chosen by the "com.ralsaria.zecke.docName" extra and
 * defaulting to "mainscreen". On the main screen it builds a location client when Play services
 * are available, connects it in onStart and disconnects it in onStop. Once connected, it passes
 * the last known location to TickRiskMap and hands the resulting risk level to the fragment,
 * polling again each second while the level is negative. onCreate also copies two video assets
 * into internal storage once, guarded by a preference flag, and shows a health warning on a daily
 * or five-day schedule. Results from launched activities update the shared coordinate, zoom and
 * radius fields and ask the fragment to refresh, so fragment must already be set by onCreate.
 */
package com.ralsaria.zecke;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{

    /**
     * Built only in onCreate for the main screen when services are available; it stays null on
     * other screens, which is why onStart and onStop test it.
     */
    private GoogleApiClient locationClient = null;

    /**
     * Looked up from the inflated layout in onCreate; it receives risk updates, page loads and
     * refresh requests.
     */
    public MainActivityFragment fragment;
    public String docName = null;
    public String diaryEntry = null;
    public String zeckenId = null;

	/**
	 * Updated only by onActivityResult for result code 1, where the float zoom extra is truncated
	 * to int, so 12.7 becomes 12.
	 */
	public double latitude = 0;
	public double longitude = 0;
	public int zoomLevel = 0;
	public float radius;

    /**
     * Filled in onConnected and read by every updateDangerFromLocation attempt, including the
     * delayed retries.
     */
    Location mLastLocation;
    /**
     * Retries are counted before the increment, so values 0 through 5 each schedule another
     * attempt: six retries and seven lookups at most, after which polling stops until onResume
     * resets it to 0.
     */
    int retries = 0;

    /**
     * ConnectionResult.SUCCESS means the services are available. Any other code shows an error dialog with
     * request code 1 and returns false, so no location client is built.
     */
    private boolean servicesConnected()
    {
        // Check that Google Play services is available
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // If Google Play services is available
        if (resultCode == ConnectionResult.SUCCESS) {
            Log.i("blauzahn", GoogleApiAvailability.getInstance().getErrorString(resultCode));
            return true;
        } else {
            Log.e("blauzahn", GoogleApiAvailability.getInstance().getErrorString(resultCode));
            GoogleApiAvailability.getInstance().getErrorDialog(this, resultCode, 1).show();
            return false;
        }
    }

    /**
     * Streams assets/htmlassets/<f> into a file named f directly under getFilesDir(), 1024 bytes
     * per pass, then sets "copiedAsset2" so onCreate skips the copy afterwards.
     */
    private void copyAsset(String f) {
        String movie = "htmlassets/"+f;
        InputStream in = null;
        OutputStream out = null;

        try {
            in = getAssets().open(movie);
        } catch (IOException e) {
            Log.e("zecke","ERROR WITH in = getAssets().open: " + movie);
            e.printStackTrace();
        }

        File file = new File(getFilesDir(), f);
        try {
            out = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            Log.e("zecke","ERROR WITH out = new FileOutputStream(file);");
            e.printStackTrace();
        }
        byte[] buffer = new byte[1024];
        int read;
        try {
            // read returns -1 at end of stream, and each pass writes only the bytes actually read,
            // so a short final chunk is not padded.
            while((read = in.read(buffer)) != -1){
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e("zecke","Failed to copy asset file: ");
            // Returning here leaves "copiedAsset2" unset, so onCreate tries the copy again on the
            // next launch; the finally block still closes both streams first.
            return;
        } finally {
            try {
                in.close();
                out.close();
            } catch (IOException e) {
                Log.e("zecke","Failed to close asset file: " + f);
            }
        }
        Log.v("zecke","Successfully copied the movie to the disk: " + getFilesDir().getAbsolutePath()+"/"+f);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("copiedAsset2",true).apply();
    }

    /**
     * Asks TickRiskMap for the risk at mLastLocation; a negative level means the value is not
     * ready yet, so the method re-posts itself one second later instead of updating the screen.
     */
    private void updateDangerFromLocation() {

        Log.v("zecke", "Location retrieved, lets get the danger");
        int risk = TickRiskMap.getInstance(this).getRiskLevel(mLastLocation.getLatitude(), mLastLocation.getLongitude());
        if (risk<0) {
            if (retries > 5) {
                Log.v("zecke","Can't calculate local danger: no internetconnection?");
                return;
            }
            Log.v("zecke","The calculation of the local danger is not finished yet, lets try again:" + retries);
            retries++;
            // new Handler() binds to the looper of the calling thread, so creating it inside
            // runOnUiThread ties the delayed retry to the main thread whichever thread made this
            // call.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        updateDangerFromLocation();
                    }
                    }, 1000);
                }
            });
        }
        else {
            Log.v("zecke","Danger retrieved, lets update the screen");
            // Reached only with a level of zero or more; negative values never reach the fragment.
            fragment.updateRiskState(risk);
        }
    }

    public String getDocName() {
        return docName;
    }

    /*
     * Called once the location client is connected; reads the last known location.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.v("zecke","Location retrieved, lets update the screen");
        // getLastLocation can return null when no location is known yet; then no risk lookup is
        // started for this connection.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(locationClient);
        if (mLastLocation != null) {
            updateDangerFromLocation();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

	/**
	 * Branches on resultCode only; requestCode is not read. Code 1 stores the coordinates, radius
	 * and zoom extras, each defaulting to 0. Code 2 ends this activity with result 3. Code 3 only
	 * refreshes. Any other code returns without a refresh.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        if (resultCode == 1)
		{
			double lat = data.getDoubleExtra("latitude",0);
			double lng = data.getDoubleExtra("longitude",0);
			float radiusInMeters = data.getFloatExtra("radius",0);
			float zoomLevel = data.getFloatExtra("zoomLevel",0);
			Log.v("zecke","LatLng = " + lat + ";" + lng +"; radiusInMeters =" + radiusInMeters + " ; zoomLevel="+zoomLevel);
			latitude=lat;
			longitude=lng;
			this.zoomLevel = (int)zoomLevel;
			radius = radiusInMeters;
		}
        else if (resultCode == 2)
        {
            // A caller that handles results like this method treats 3 as refresh only, so the
            // parent screen refreshes rather than closing too.
            setResult(3);
            finish();
            return;
        }
        else if (resultCode == 3)
        {
        }
        else
        {
            return;
        }

        // Reached only for result codes 1 and 3.
        fragment.refreshAfterResult();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        docName = intent.getStringExtra("com.ralsaria.zecke.docName");
        if (docName==null) {
            docName="mainscreen";
        }

        // The locationClient == null check keeps an existing client from being rebuilt.
        if (locationClient == null && docName.equals("mainscreen") && servicesConnected()) {
            locationClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        }


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefs.getBoolean("copiedAsset2",false)) {
            copyAsset("stich_zecke-ziehnen_detail.m4v");
            copyAsset("ticktwister-human.m4v");
        }


        if (docName.equals("mainscreen")) {
            // millis timestamp for last diplay
            long last_time = prefs.getLong("lastwarn",0);
            // number of displays
            int last_count = prefs.getInt("numwarn",0);
            // after 10 displays, show it only every 5 days instead of daily
            int days = (last_count>=10)? 5 : 1;

            long this_time = System.currentTimeMillis();
            // On the first run last_time is 0, so dt equals the current epoch time and exceeds
            // either period, and the warning shows on first launch.
            long dt = this_time - last_time;
            // The 24L makes the product long; days 1 gives 86,400,000 ms and days 5 gives
            // 432,000,000 ms.
            long days_millis = 24L*days*3600*1000;
            if (dt>days_millis) {
                // Saved before the dialog appears, so the count rises even if it is dismissed at
                // once; going from numwarn 9 to 10 switches later checks to the five-day interval.
                prefs.edit().putLong("lastwarn",this_time).putInt("numwarn",last_count+1).apply();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.healthwarning).setTitle(R.string.hinweis);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id )
                        {
                        }
                    });
                builder.show();
            }
        }

        diaryEntry = intent.getStringExtra("com.ralsaria.diaryEntry");
        zeckenId = intent.getStringExtra("com.ralsaria.zeckenId");

        setContentView(R.layout.activity_main);

        // This must follow setContentView, because the fragment exists only once the layout has
        // been inflated.
        fragment = (MainActivityFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        // The instance is fetched here with the activity context before any risk lookup; the
        // return value is not used.
        TickRiskMap.getInstance(this);

        if ((docName != null) && docName.startsWith("Tagebuch_form")) {
            // commit writes synchronously, unlike the apply calls elsewhere, and clears the stored
            // body part whenever a form screen whose name starts with "Tagebuch_form" opens.
            prefs.edit().putString("com.ralsaria.zecke.chosenBodyPart","").commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        if ((docName==null) || (docName.equals("mainscreen" ))) {
            menu.findItem(R.id.action_settings).setIcon(R.drawable.info_icon);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_settings)
        {
            Intent viewIntent;
            // On the main screen this item opens another MainActivity on the "Info" document. On
            // any other screen it starts a MainActivity without the extra, which defaults to the
            // main screen, and clears the task, dropping the current back stack.
            if (docName.equals("mainscreen")) {
                viewIntent = new Intent(this, MainActivity.class);
                viewIntent.putExtra("com.ralsaria.zecke.docName", "Info");
            }
            else {
                viewIntent = new Intent(this, MainActivity.class);
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }

            startActivity(viewIntent);
        }

        // super is called even after the item was handled, so its value is what the menu framework
        // receives.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        if (docName.equals("mainscreen")) {
            // Each resume of the main screen clears the risk cache, reloads the page and resets
            // retries, giving the next lookup a full set of attempts.
            TickRiskMap.getInstance(this).clearCache();
            fragment.loadPage();
            retries=0;
        }

        super.onResume();
    }

	@Override
	protected void onStart() {
        // Connect the client.
        if (docName.equals("mainscreen") && locationClient != null) {
            Log.v("zecke","We are on the mainscreen, lets get the location");
            // connect is asynchronous, so the location is read later in onConnected, not here.
            locationClient.connect();
        }
        super.onStart();
	}

	@Override
	protected void onStop() {
        // Disconnect the client.
        if (locationClient != null) {
            // Disconnects on every screen with a client; on other screens locationClient stays
            // null and this is skipped.
            locationClient.disconnect();
        }
        super.onStop();
	}

}
