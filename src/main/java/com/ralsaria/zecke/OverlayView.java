/*
 * Draws a risk layer as a custom View over the map: onDraw asks TickRiskMap for a level at the
 * centre of each grid cell in the visible area, fills the cell in that level's colour, then draws
 * dots for the sightings list, which is filled from outside. attach must be called first, since
 * onDraw returns early while activity is null; suspend and resume switch drawing off and on and
 * redraw. Screen positions come from a linear map of longitude and latitude across the view, using
 * the corner and spans read at the start of each draw.
 */
package com.ralsaria.zecke;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * The layer over the risk map: each 100 m cell of the visible area in the colour of its risk level, and
 * the reported sightings as dots while the switch is on.
 */
public class OverlayView extends View {

    /**
     * Indexed by risk level 0 to 4; onDraw never draws level 0, so its colour is not used for
     * cells.
     */
    private static final int[] levelColors = {MapsActivity.colorTransparent, MapsActivity.colorRiskLow,
            MapsActivity.colorRiskMedium, MapsActivity.colorRiskHigh, MapsActivity.colorRiskSevere};

    /**
     * Read on every draw, but shown only while the location switch is on.
     */
    public ArrayList<ZeckeServer.SightingPoint> sightings = new ArrayList<ZeckeServer.SightingPoint>();

    private MapsActivity activity;
    private boolean suspended = false;
    /**
     * One Paint per level, built once in initPaints, so onDraw creates none for the cells.
     */
    private final Paint[] levelPaints = new Paint[levelColors.length];
    private final Paint dotPaint = new Paint();
    /**
     * These three are set at the start of each onDraw and used by toScreenX and toScreenY; they
     * only hold meaning during a draw.
     */
    private LatLng northWest;
    private double latitudeSpan;
    private double longitudeSpan;

    public OverlayView(Context context) {
        super(context);
        initPaints();
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * Every constructor calls this, so the paints exist however the view is created.
     */
    private void initPaints() {
        for (int level = 0; level < levelColors.length; level++) {
            levelPaints[level] = new Paint();
            levelPaints[level].setColor(levelColors[level]);
        }
        dotPaint.setColor(Color.rgb(30, 90, 168));
    }

    /**
     * Draws over the activity's map from now on and, while the sightings switch is on, asks the server
     * for the reports in the visible area; they come back through MapsActivity.setOverlayItems.
     */
    public void attach(MapsActivity activity) {
        this.activity = activity;
        if (activity.locationSwitch.isChecked()) {
            LatLng sw = activity.getSouthWestCorner();
            LatLng ne = activity.getNorthEastCorner();
            // Both corners are turned into grid coordinates, so the request names the visible area
            // as two x,y pairs.
            ScreenPoint p0 = TickRiskMap.toGridCoord(sw.latitude, sw.longitude);
            ScreenPoint p1 = TickRiskMap.toGridCoord(ne.latitude, ne.longitude);
            ZeckeServer.getInstance(activity).requestArea(p0.x, p0.y, p1.x, p1.y);
        }
    }

    /** Hides the layer while a finger is on the map. */
    public void suspend() {
        suspended = true;
        invalidate();
    }

    public void resume() {
        suspended = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Like MapsActivity.updateOverlay, the cells are drawn from zoom 13 on only.
        if (activity == null || suspended || activity.googleMap.getCameraPosition().zoom < 13) {
            return;
        }
        northWest = activity.getNorthWestCorner();
        latitudeSpan = activity.getLatitudeSpan();
        longitudeSpan = activity.getLongitudeSpan();
        LatLng sw = activity.getSouthWestCorner();
        LatLng ne = activity.getNorthEastCorner();
        // Only the start is snapped to the grid; since the loops run while x and y are at most the
        // end, the cell that holds the north-east corner is still drawn.
        ScreenPoint start = TickRiskMap.snapToGrid(TickRiskMap.toGridCoord(sw.latitude, sw.longitude));
        ScreenPoint end = TickRiskMap.toGridCoord(ne.latitude, ne.longitude);
        TickRiskMap riskMap = TickRiskMap.getInstance(activity);
        boolean waiting = false;
        for (int x = start.x; x <= end.x; x += 100) {
            for (int y = start.y; y <= end.y; y += 100) {
                // The level is sampled at the cell's centre, 50 in from its corner; a negative
                // level means not known yet and 0 draws nothing.
                LatLng center = TickRiskMap.toLatLng(new ScreenPoint(x + 50, y + 50));
                int level = riskMap.getRiskLevelForMode(center.latitude, center.longitude);
                if (level < 0) {
                    waiting = true;
                } else if (level > 0) {
                    LatLng southWest = TickRiskMap.toLatLng(new ScreenPoint(x, y));
                    LatLng northEast = TickRiskMap.toLatLng(new ScreenPoint(x + 100, y + 100));
                    // Top comes from the north-east latitude because screen y grows downward while
                    // latitude grows north.
                    canvas.drawRect(toScreenX(southWest.longitude), toScreenY(northEast.latitude),
                            toScreenX(northEast.longitude), toScreenY(southWest.latitude), levelPaints[level]);
                }
            }
        }
        // The weather for the 'now' mode is still being fetched: show the bar and look again soon.
        activity.progressBar.setVisibility(waiting ? View.VISIBLE : View.INVISIBLE);
        if (waiting) {
            // Redraws once a second for as long as any cell is still waiting.
            postInvalidateDelayed(1000);
        }

        if (activity.locationSwitch.isChecked()) {
            // Six density-independent pixels, turned into device pixels.
            float radius = 6 * getResources().getDisplayMetrics().density;
            for (ZeckeServer.SightingPoint point : sightings) {
                canvas.drawCircle(toScreenX(point.position.longitude), toScreenY(point.position.latitude), radius, dotPaint);
            }
        }
    }

    private float toScreenX(double longitude) {
        // Linear across the width: e.g. span 0.02, width 1000 px and a longitude 0.005 east of the
        // corner give 250 px.
        return (float) ((longitude - northWest.longitude) / longitudeSpan * getWidth());
    }

    private float toScreenY(double latitude) {
        // Flipped: the north-west latitude maps to 0 and one whole span further south maps to the
        // view's height.
        return (float) ((northWest.latitude - latitude) / latitudeSpan * getHeight());
    }
}
