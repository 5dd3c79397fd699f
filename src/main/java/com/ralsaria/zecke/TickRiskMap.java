/*
 * Answers risk-level queries for map positions from a grid of per-cell bytes that is read once
 * from the "zeckengrid" asset. Latitude and longitude are converted to CH1903 x/y with polynomial
 * formulas, shifted by half a cell and turned into a row-major array index. getRiskLevel then
 * lowers or raises the stored level using the shared WeatherCache. A single instance is shared:
 * getInstance must run before any instance method, and each call rebinds the activity, which
 * getRiskLevelForMode expects to be a MapsActivity.
 */
package com.ralsaria.zecke;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Singleton class that holds the risk data for each gridpoint.
 */
public class TickRiskMap {

    /**
     * Row-major with 3511 cells per row, rows stored from the highest y downward; the low three
     * bits of each byte hold the base level (0 to 7) and bit 0x08 marks cells that getRiskLevel
     * treats as needing full sun. Null if the asset could not be read.
     */
    private byte[] gridBytes;       // The byte array for the risk levels in each gridpoint
    /**
     * Replaced on every getInstance call, so it always refers to the most recently passed
     * activity; used for asset access at construction and for the radio group in
     * getRiskLevelForMode.
     */
    private Activity activity;      // Reference to the activity

    /**
     * Created lazily by getInstance; the grid is loaded only at that first creation and later
     * calls reuse it.
     */
    private static TickRiskMap instance = null;

    /** Private constructor */
    private TickRiskMap(Activity activity) {
        this.activity = activity;
        // Loaded only here; a read failure leaves gridBytes null for the life of the instance,
        // since nothing assigns it again.
        gridBytes = loadGridBytes();
    }

    /**
     * Loads the whole grid byte array stored in the asset file
     * @return The byte array, or null if the asset could not be read
     */
    private byte[] loadGridBytes() {
        AssetManager am = activity.getAssets();
        // try-with-resources closes the asset stream on both success and failure.
        try (InputStream gridStream = am.open("zeckengrid")) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Reads in 16 KiB chunks until read returns -1; a pass may fill less than the buffer,
            // so only the n bytes actually read are copied each time.
            byte[] b = new byte[16384];
            int n;
            while ((n = gridStream.read(b, 0, b.length)) != -1) {
                bos.write(b, 0, n);
            }
            bos.flush();
            return bos.toByteArray();

        } catch (IOException e) {
            Log.e("zecke", "IOException reading zeckengrid");
            // Callers get null rather than an exception; the failure is only logged.
            return null;
        }
    }

    /**
     * Transforms Swiss grid coordinates (CH1903) into latitude/longitude.
     *
     * @param cantonCoordinates the CH1903 coordinates
     * @return LatLng object with the latitude / longitude
     */
    public static LatLng toLatLng(ScreenPoint cantonCoordinates) {
        // The x value feeds the east-west term y_prime and y feeds the north-south term x_prime,
        // so the axis names swap here.
        int x = cantonCoordinates.x;
        int y = cantonCoordinates.y;

        // Both axes are shifted by the reference point (600000, 200000) and scaled by one million,
        // so that point maps to (0, 0).
        double y_prime = (x - 600000.f) / 1000000.f;
        double x_prime = (y - 200000.f) / 1000000.f;

        // Calculate the longitude in units of 10000 seconds
        double l = 4.728982f * y_prime + 2.6779094f
                + 0.791484f * y_prime * x_prime
                + 0.1306f * y_prime * Math.pow(x_prime, 2)
                - Math.pow(y_prime, 3) * 0.0436f;

        // Calculate the latitude in units of 10000 seconds
        double phi = 3.238272f * x_prime + 16.9023892f
                - Math.pow(y_prime, 2) * 0.270978f
                - Math.pow(x_prime, 2) * 0.002528f
                - Math.pow(y_prime, 2) * 0.0447f * x_prime
                - Math.pow(x_prime, 3) * 0.0140f;

        // Convert the units to degrees
        double lambda = l * 100.0 / 36.0;
        // Multiplying by 100/36 equals 10000/3600, turning units of 10000 seconds into degrees.
        phi = phi * 100.0 / 36.0;

        // LatLng takes latitude first. Worked example: (600000, 200000) gives y_prime = x_prime =
        // 0, so l = 2.6779094 and phi = 16.9023892, which become about 7.4386 and 46.9511 degrees.
        return new LatLng(phi, lambda);
    }

    /**
     * Clears the weather cache
     */
    public void clearCache() {
        // Delegates to the WeatherCache singleton, so the cache is emptied for every user of
        // WeatherCache; gridBytes is left untouched.
        WeatherCache.getInstance().clear();
    }

    /**
     * Adjusts a ScreenPoint so it's coordinates are always rastered over the grid
     *
     * @param point the ScreenPoint to adjust
     * @return the adjusted ScreenPoint
     */
    public static ScreenPoint snapToGrid(ScreenPoint point) {
        int x = point.x;
        int y = point.y;
        // Subtracting the origin, integer-dividing by 100 and multiplying back drops the
        // remainder. Example: x = 600057 gives (116157 / 100) * 100 = 116100, then 600000; y =
        // 200057 gives 126100, then 200000.
        x = ((x-483900)/100) * 100 + 483900;
        y = ((y-73900)/100) * 100 + 73900;

        return new ScreenPoint(x,y);
    }

    /**
     * Transforms GPS coordinates into the 'Swiss coordinate system'
     *
     * @param latitude latitude of the coordinate, in degrees
     * @param longitude longitude of the coordinate, in degrees
     * @return ScreenPoint containing x/y of the CH1903 coordinate
     */
    public static ScreenPoint toGridCoord(double latitude, double longitude) {

        // Calculate auxiliary quantities, in units of 10000 seconds
        double phi = (latitude * 3600 - 169028.66f)/10000;
        double lambda = (longitude * 3600 - 26782.5f)/10000;

        // At latitude 169028.66/3600 (about 46.9524) and longitude 26782.5/3600 (about 7.4396)
        // both auxiliary values are 0, so the result is round(600072.37) = 600072 and
        // round(200147.07) = 200147.
        int x, y;
        // Same polynomial as computeX, written with float literals that are widened to double for
        // the arithmetic; Math.round yields a long, cast to int.
        x = (int) Math.round( 600072.37f
                        + 211455.93f * lambda
                        - 10938.51f * lambda * phi
                        - 0.36f * lambda * Math.pow(phi,2)
                        - 44.54f * Math.pow(lambda, 3)
        );

        // Northing uses the same phi and lambda; computeY holds the same polynomial with double
        // literals.
        y = (int) Math.round(
                200147.07f
                        + 308807.95f * phi
                        + 3745.25f * Math.pow(lambda,2)
                        + 76.63f * Math.pow(phi,2)
                        - 194.56f * Math.pow(lambda,2) * phi
                        + 119.79f * Math.pow(phi,3)
        );

        return new ScreenPoint(x, y);
    }

    /**
     * returns the instance of the singleton object
     *
     * @param activity Your application's activity
     * @return the instance of the object
     */
    public static TickRiskMap getInstance(Activity activity) {
        // The first call builds the instance and reads the asset; later calls skip that and only
        // rebind the activity.
        if(instance == null) {
            instance = new TickRiskMap(activity);
        }
        // Rebinding on every call keeps the reference on the latest activity, and the previous one
        // is no longer held here.
        instance.activity = activity;
        return instance;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Refusing clone keeps callers from copying the singleton through Object.clone.
        throw new CloneNotSupportedException();
    }

    /**
     * Returns the risk level for a given lat/lng, depending on the selected mode
     *
     * @return The risk level, same as in getRiskLevelAt.
     */
    public int getRiskLevelForMode(double latitude, double longitude) {
        // The cast throws ClassCastException if the last activity given to getInstance is not a
        // MapsActivity.
        MapsActivity activity = (MapsActivity) this.activity;
        int risk_level = 0;
        // The checked button in markerTypeGroup picks the source: off gives 0, general gives the
        // raw grid value from getRiskLevelAt, now gives the weather-adjusted value from
        // getRiskLevel.
        if (activity.markerTypeGroup.getCheckedRadioButtonId() == R.id.off) {
            risk_level = 0;
        } else if (activity.markerTypeGroup.getCheckedRadioButtonId() == R.id.general) {
            risk_level = getRiskLevelAt(toGridCoord(latitude,longitude));
        } else if (activity.markerTypeGroup.getCheckedRadioButtonId() == R.id.now) {
            risk_level = getRiskLevel(latitude, longitude);
		} else {
            // With no matching button the method returns 4, the highest level getRiskLevel can
            // return after its clamp.
            risk_level = 4;
            Log.v("zecke", "No Radiobutton selected... strange!");
        }

        return risk_level;
    }

    /**
     * This method returns the risk level given canton coordinates in standard screen point format
     *
     * @param  pt coordinate to check the risk level for, as a ScreenPoint object
     * @return the risk level stored for the grid cell, or 0 outside of the grid
     */
    public int getRiskLevelAt(ScreenPoint pt)
    {
        // The shift of -50 in x and +50 in y moves the point by half a cell before division; rows
        // are then counted from the top via 2241 - y.
        int x = pt.x - 50;
        int y = pt.y + 50;

        x = (x-483900)/100;
        y = (y-73900)/100;
        y = 2241 - y;
        // Worked example: pt (600057, 200057) gives x = 600007 and y = 200107, then column 1161
        // and row 1262, flipped to 979, so idx = 979 * 3511 + 1161 = 3438430.
        int idx = y * 3511 + x;
        int ret;
        try {
            // Only the low three bits are the level, so this method can return 0 to 7; bit 0x08 is
            // ignored here.
            ret = (gridBytes[idx]) & 0x07;
        } catch (ArrayIndexOutOfBoundsException e) {
            // An index outside gridBytes yields 0, the no-risk level.
            return 0;
        }
        return ret;
    }

    /**
     * This method returns the risk level given a lat/lng.
     *
     * <p>
     * The resulting number means the following:
     * <ul>
     * <li>0: No risk</li>
     * <li>1: no risk to little risk </li>
     * <li>2: little risk</li>
     * <li>3: medium risk</li>
     * <li>4: High risk</li>
     * <li>-1: No weather data available. Wait..</li>
     * <li>-2: Request of Weather data failed</li>
     * </ul>
     *
     * @param  lat latitude to check the risk level for
     * @param  lng longitude to check the risk level for
     * @return the risk level, according to the list above
     */
    public int getRiskLevel(double lat, double lng) {

        // Same indexing as getRiskLevelAt, but the coordinates come from computeX and computeY
        // instead of toGridCoord.
        int x = computeX(lat,lng) - 50; // Adjusted to the grid precision
        int y = computeY(lat,lng) + 50; // Adjusted to the grid precision

        x = (x-483900)/100;
        y = (y-73900)/100;
        y = 2241 - y;
        int idx = y * 3511 + x;
        int ret;
        try {
            ret = (gridBytes[idx]) & 0x07;
        } catch (ArrayIndexOutOfBoundsException e) {
            return 0;
        }

        WeatherCache weatherCache = WeatherCache.getInstance();

        // The key from WeatherCache selects the entry that isReady checks and that is read below.
        String key = weatherCache.getEntryKey(lat, lng);

        // These checks come before the zero test below, so even a zero-risk cell returns -2 or -1
        // while weather data has failed or is not ready.
        if (weatherCache.takeDownloadFailed()) return -2;
        if (!weatherCache.isReady(key)) return -1;

        // Read only after isReady has confirmed the key.
        WeatherCache.WeatherEntry weather = weatherCache.entries.get(key);

        if (ret == 0) return 0;


        // Check if we need full sun for specific ticks
        boolean needFullSun = (gridBytes[idx] & 0x08) != 0;

        // wasCold means all of the last eight temperatures are at most 8, wasHot that all are at
        // least 30; with fewer than eight values both stay false.
        boolean wasCold = false;
        boolean wasHot = true;
        if (weather.temperatures.size() >= 8) {
            wasCold = true;
            for (int i = weather.temperatures.size()-8; i < weather.temperatures.size(); ++i) {
                if (weather.temperatures.get(i) > 8) wasCold = false;
                if (weather.temperatures.get(i) < 30) wasHot = false;
            }
        } else wasHot = false;

        // rainSum adds the last eight rainHistory values; with fewer than eight it takes the
        // cache-wide average rainSum / rainCount, or stays 0 when rainCount is 0.
        double rainSum = 0;
        if (weather.rainHistory.size() >= 8) {
            for (int i = weather.rainHistory.size() - 8; i < weather.rainHistory.size(); ++i) {
                rainSum += weather.rainHistory.get(i);
            }
        } else {
            if (weatherCache.rainCount > 0) {
                rainSum = weatherCache.rainSum / weatherCache.rainCount;
            }
        }

        double temp;
        // A temperature below -99 is treated as missing; the value then comes from the cache-wide
        // average, or 10 when no average exists.
        if (weather.temperature < -99) {
            if (weatherCache.tempCount > 0) {
                temp = weatherCache.tempSum / weatherCache.tempCount;
            } else {
                temp = 10;
                Log.v("zecke", "Neither weather data nor avg available");
            }
        } else {
            temp = weather.temperature;
        }

        // Reduce the risk level, if possible

        // Not very humid environment
        if (weather.humidity < 45) ret -= 2;
        else if (weather.humidity < 70) --ret;

        // Probably quite humid environment
        if (rainSum >= 2 && rainSum < 15 && temp > 8) ++ret;

        // Strong sunlight
        if (wasHot || weather.sun > 50 && temp > 30) ret -= 2;
        else if (temp > 30) --ret;

        // Low temperature
        if (wasCold) {
            // After a cold stretch, cells needing full sun keep some risk depending on sun: above
            // 60 loses 1, above 20 loses 2, otherwise 0; all other cells drop to 0.
            if (needFullSun) {
                if (weather.sun > 60) --ret;
                else if (weather.sun > 20) ret -= 2;
                else ret = 0;
            } else {
                ret = 0;
            }
        } else {
            // Without a cold stretch the current temperature decides: below 8 acts like the cold
            // case with a sun threshold of 50, and from 8 up to but not including 11 removes 2.
            if (temp < 8) {
                if (!needFullSun) {
                    ret = 0;
                } else {
                    if (weather.sun > 50) --ret;
                    else ret -= 2;
                }
            } else if (temp < 11) {
                ret -= 2;
            }
        }

        // Clamp between 0 and 4
        if (ret < 0) ret = 0;
        // The clamp also caps grid values up to 7 at 4. In the sunlight test above && binds
        // tighter than ||, so it reads wasHot || (sun > 50 && temp > 30). Example: base 3,
        // humidity 60 gives 2, rainSum 5 with temp 20 gives 3, no heat or cold rule applies,
        // result 3; base 4 with humidity 40 and temp 9 gives 2, then 0.
        if (ret > 4) ret = 4;


        return ret;
    }

    /**
     * This method transforms Global System coordinates (like latitude and longitude)
     * into Swiss grid coordinates which have two axis called X and Y (this is used for CH1903).
     *
     * @param  lat latitude as double
     * @param  lng longitude as double
     * @return the X coordinate in the grid
     */
    public static int computeX(double lat, double lng) {
        // Same auxiliary values and polynomial as the x part of toGridCoord, with double literals;
        // getRiskLevel uses it for the column.
        double phi = (lat * 3600 - 169028.66d)/10000;
        double lambda = (lng * 3600 - 26782.5d)/10000;
        return (int) Math.round(600072.37
                + 211455.93 * lambda
                - 10938.51 * lambda * phi
                - 0.36 * lambda * Math.pow(phi,2)
                - 44.54 * Math.pow(lambda, 3));
    }

    /**
     * This method transforms Global System coordinates (like latitude and longitude)
     * into Swiss grid coordinates which have two axis called X and Y (this is used for CH1903).
     *
     * @param  lat latitude as double
     * @param  lng longitude as double
     * @return the Y coordinate in the grid
     */
    public static int computeY(double lat, double lng) {
        // Mirror of computeX for the y axis; phi and lambda are recomputed, so a caller needing
        // both axes converts twice.
        double phi = (lat * 3600 - 169028.66d)/10000;
        double lambda = (lng * 3600 - 26782.5d)/10000;
        return (int)Math.round(200147.07
                + 308807.95 * phi
                + 3745.25 * Math.pow(lambda,2)
                + 76.63 * Math.pow(phi,2)
                - 194.56 * Math.pow(lambda,2) * phi
                + 119.79 * Math.pow(phi,3));
    }

}
