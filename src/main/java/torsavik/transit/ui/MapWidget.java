/*
 * Wraps a Google MapView and paints dots, labels and icons over the map in the same projected
 * coordinates that Locate converts. The constructor posts run, which drives the MapView through
 * onCreate and onResume and asks for the map. onMapReady then applies a dark or light style,
 * listens for camera moves and moves the camera to the box collected by clear and visible; that
 * box is read only there, so it must be set before the map is ready. Each camera move or idle
 * recomputes the screen window in updateProjection, and draw uses that window to place the dots.
 */
package torsavik.transit.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torsavik.transit.util.Locate;
import torsavik.ui.Style;

public class MapWidget extends MapView implements Runnable, OnMapReadyCallback, 
											  GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveCanceledListener, 
											  GoogleMap.OnCameraIdleListener
{
	private static class Dot
	{
        private float x;
        private float y;
        private int color;
        private String text;
        private Path icon;

		private Dot(final float x, final float y, final int color, final String text, final Path icon) {
			this.x = x;
			this.y = y;
			this.color = color;
			this.text = text;
			this.icon = icon;
		}
	}
	
	private final int dotRadius = scale(4);
	private final int gap = Style.g;
	private final RectF rect = new RectF();
	private final Paint paint;
	private final Paint brush;
	private  final float textBaseline;

	/**
	 * The colors last set on paint and brush, so getPaint and getBrush skip setColor when the same
	 * color is asked for again.
	 */
	private transient int paintColor;
	private transient int brushColor;
	/**
	 * The box the camera should show, in projected units; clear sets it to one point and visible
	 * widens it.
	 */
	private transient float x1;
	private transient float y1;
	private transient float x2;
	private transient float y2;
	/**
	 * Projected coordinates of the screen's top-left (dx1, dy1) and bottom-right (dx2, dy2)
	 * corners, plus pixels per projected unit, all set by updateProjection.
	 */
	private transient float dx1;
	private transient float dx2;
	private transient float dy1;
	private transient float dy2;
	private transient float scaleX;
	private transient float scaleY;

	private GoogleMap map;
	private List<Dot> dots;
	private boolean myLocation;
	private boolean created;
		
	public MapWidget(final Context context) {
		super(context, new GoogleMapOptions().liteMode(false));
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		brush = new Paint(Paint.ANTI_ALIAS_FLAG);
		brush.setStyle(Paint.Style.STROKE);
		brush.setStrokeWidth(dotRadius / 2);
		paint.setTextSize(Style.get().scale(16.0f));
		// An offset that centers text vertically on a y position: ascent is negative, so with
		// ascent -15 and descent 4 the baseline goes 5.5 pixels below y.
		textBaseline = (paint.ascent() + paint.descent()) / -2.0f;
		setWillNotDraw(false);
		// Disabled at first, so dispatchTouchEvent swallows every touch and the map cannot be
		// panned or zoomed until setEnabled(true) is called.
		setEnabled(false);
		dots = new ArrayList<>();
		// Defers map creation to run, after the constructor has returned.
		post(this);
	}

	public void add(float lon, float lat, int color, String label) {
		dots.add(new Dot(lon, lat, color, label, null));
	}

	public void add(float lon, float lat, int color, Path icon) {
		dots.add(new Dot(lon, lat, color, null, icon));
	}

	private static final JSONArray array(final Object... objects) {
		final JSONArray array = new JSONArray();
		for (final Object object : objects) {
			if (object != null) {
				array.put(object);
			}
		}
		return array;
	}

	private static final Object element(final String elementType, final String color) {
		return object("elementType", elementType, 
						"stylers", array(object("color", color)));
	}

	private static final Object feature(final String featureType, final String elementType, 
						final String color) {
		return object("featureType", featureType, 
						"elementType", elementType, 
						"stylers", array(object("color", color)));
	}
	
	private Paint getBrush(final int color) {
		if (brushColor != color) {
			brushColor = color;
			brush.setColor(color);
		}
		return brush;
	}
	
	private Paint getPaint(final int color) {
		if (paintColor != color) {
			paintColor = color;
			paint.setColor(color);
		}
		return paint;
	}

	private static final JSONObject object(final Object... objects) {
		final JSONObject object = new JSONObject();
		// Arguments are read as key and value pairs. A pair with a null value is left out, just as
		// array leaves out null entries, which lets callers pass optional parts.
		for (int i = 0; i < objects.length; i += 2) {
			final Object value = objects[i + 1];
			if (value != null) {
				try {
					object.put((String) objects[i], value);
				} catch (JSONException exception) {
					// Ignore:
				}
			}
		}
		return object;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return isEnabled() ? super.dispatchTouchEvent(event) : true;
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// scaleX is 0 until the first camera callback and again after clear, so nothing is
		// overlaid before the projection is known.
		if (scaleX == 0 || dots.isEmpty()) {
			return;
		}
		
		for (final Dot dot : dots) {
			// Dots outside the window computed by the last updateProjection are skipped.
			if (dot.x < dx1 || dot.x > dx2 || dot.y < dy1 || dot.y > dy2) {
				continue;
			}
			
			final float x = (dot.x - dx1) * scaleX;
			final float y = (dot.y - dy1) * scaleY;
			// An icon path is drawn with the fill paint, shifted to the dot's position and then
			// back so later drawing is not offset; without an icon a stroked ring of radius
			// dotRadius is drawn.
			if (dot.icon != null) {
				canvas.translate(x, y);
				canvas.drawPath(dot.icon, getPaint(dot.color));
				canvas.translate(-x, -y);
			} else {
				rect.set(x - dotRadius, y - dotRadius, x + dotRadius, y + dotRadius);
				canvas.drawOval(rect, getBrush(dot.color));
			}
			if (dot.text != null) {
				// Labels start at the dot's right edge and are centered vertically on it.
				canvas.drawText(dot.text, x + dotRadius, y + textBaseline, getPaint(-14671840));
			}
		}
	}
	
	protected void drawOval(Canvas canvas, float x, float y, int color) {
		rect.set(x - dotRadius, y - dotRadius, x + dotRadius, y + dotRadius);
		canvas.drawOval(rect, getBrush(color));
	}

	public float[] getCenter() {
		if (map == null) {
			return null;
		}
		final LatLng center = map.getCameraPosition().target;
		return new float[] { (float) center.longitude, (float) center.latitude };
	}
	
	protected float getX(float x) {
		return (x - dx1) * scaleX;
	}
	
	protected float getY(float y) {
		return (y - dy1) * scaleY;
	}

	@Override
	public void onCameraIdle() {
		updateProjection();
	}

	@Override
	public void onCameraMove() {
		updateProjection();
	}

	@Override
	public void onCameraMoveCanceled() {
		// Ignore.
	}

	@Override
	public void onCameraMoveStarted(int reason) {
		// Ignore.
	}

	@Override
	public void onMapReady(GoogleMap map) {
		this.map = map;
		if (myLocation) {
			map.setMyLocationEnabled(true);
		}

		String json = null;
		if (!Style.get().isLight()) {
			json = array(
					object("featureType", "transit.station", 
						   "stylers", array(
								object("visibility", "off"))),
					element("geometry",  "#242f3e"),
					element("labels.text.fill",  "#746855"),
					element("labels.text.stroke",  "#242f3e"),
					feature("administrative.locality",  "labels.text.fill",  "#d59563"),
					feature("poi",  "labels.text.fill",  "#d59563"),
					feature("poi.park",  "geometry",  "#263c3f"),
					feature("poi.park",  "labels.text.fill",  "#6b9a76"),
					feature("road",  "geometry",  "#38414e"),
					feature("road",  "geometry.stroke",  "#212a37"),
					feature("road",  "labels.text.fill",  "#9ca5b3"),
					feature("road.highway",  "geometry",  "#746855"),
					feature("road.highway",  "geometry.stroke",  "#1f2835"),
					feature("road.highway",  "labels.text.fill",  "#f3d19c"),
					feature("transit",  "geometry",  "#2f3948"),
					feature("transit.station",  "labels.text.fill",  "#d59563"),
					feature("water",  "geometry",  "#17263c"),
					feature("water",  "labels.text.fill",  "#515c6d"),
					feature("water",  "labels.text.stroke",  "#17263c")
					).toString();
		} else {
			json = array(
					object("featureType", "transit.station", 
						   "stylers", array(
								object("visibility", "off")))
					).toString();
		}
		map.setMapStyle(new MapStyleOptions(json));
		map.setOnCameraMoveStartedListener(this);
		map.setOnCameraMoveListener(this);
		map.setOnCameraMoveCanceledListener(this);
		map.setOnCameraIdleListener(this);
		
		// x1 stays 0 until clear gives it a value, so the camera is left alone when no box was
		// set. A single point gets a fixed zoom of 16 instead of fitting bounds of zero size;
		// otherwise the box is fitted with a margin of gap pixels.
		if (x1 != 0) {
			// LatLngBounds takes the southwest corner first and the northeast corner second; start
			// pairs the smaller x with y2, and end pairs the larger x with y1.
			final LatLng start = new LatLng(Locate.toLat(y2), Locate.toLon(x1));
			final CameraUpdate update;
			if (x1 == x2 && y1 == y2) {
				update = CameraUpdateFactory.newLatLngZoom(start, 16);
			} else {
				final LatLng end = new LatLng(Locate.toLat(y1), Locate.toLon(x2));
				update = CameraUpdateFactory.newLatLngBounds(new LatLngBounds(start, end), gap);
			}
			map.moveCamera(update);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Lifecycle calls are only made once run has created the map view.
		if (created) {
			// Pauses and then destroys the MapView, in lifecycle order, before the view detaches.
			onPause();
			onDestroy();
		}
		super.onDetachedFromWindow();
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        // Unless the parent fixes the height, the map is 9/16 of the width: a width of 1080 gives
        // 607 pixels.
        if (mode != MeasureSpec.EXACTLY) {
            int height = MeasureSpec.getSize(widthMeasureSpec) * 9 / 16;
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

	@Override
	public void onScreenStateChanged(int state) {
		// Hidden while the screen is off; INVISIBLE keeps its layout space.
		setVisibility(state == SCREEN_STATE_ON ? VISIBLE : INVISIBLE);
	}

	@Override
	public void run() {
		// If the Maps library is missing at run time, the NoClassDefFoundError leaves created
		// false, so onDetachedFromWindow skips the lifecycle calls and no map ever arrives.
		try {
			onCreate(null);
			onResume();
			created = true;
			getMapAsync(this);
		} catch (NoClassDefFoundError error) {
			// Ignore:
		}
	}

	private int scale(final int size) {
		return Style.get().scale(size);
	}

	public void setMyLocationEnabled() {
		myLocation = true;
	}

	protected void updateBounds(float x1, float y1, float x2, float y2) {
		// Hook.
	}

	private void updateProjection() {
		final int width = getWidth();
		final int height = getHeight();
		// Reached only from camera callbacks, which onMapReady registers after it has set map.
		final Projection projection = map.getProjection();
		final LatLng topLeft = projection.fromScreenLocation(new Point(0, 0));
		final LatLng bottomRight = projection.fromScreenLocation(new Point(width, height));
		
		dx1 = Locate.toX((float) topLeft.longitude);
		dy1 = Locate.toY((float) topLeft.latitude);
		dx2 = Locate.toX((float) bottomRight.longitude);
		dy2 = Locate.toY((float) bottomRight.latitude);
		// Pixels per projected unit on each axis; draw, getX and getY each map a point as (value -
		// dx1) * scaleX, and likewise for y.
		scaleX = width / (dx2 - dx1);
		scaleY = height / (dy2 - dy1);
		
		// Subclasses can override updateBounds to learn the new visible window before the redraw.
		updateBounds(dx1, dy1, dx2, dy2);
		invalidate();
	}

	public void visible(final float x1, final float y1) {
		// Widens the camera box to include the point. Call clear first, because starting from a
		// zero box, min and max would pull in the origin.
		this.x1 = Math.min(x1, this.x1);
		this.x2 = Math.max(x1, this.x2);
		this.y1 = Math.min(y1, this.y1);
		this.y2 = Math.max(y1, this.y2);
	}

	public void clear(final float x, final float y) {
		dots.clear();
		// Zeroing scaleX hides the overlay until the next camera callback recomputes the
		// projection.
		scaleX = 0;
		x1 = x2 = x;
		y1 = y2 = y;
	}
}
