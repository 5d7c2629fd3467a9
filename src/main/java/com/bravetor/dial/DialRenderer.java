/*
 * Draws a timer dial onto a Canvas and keeps the list of timer views shown on the watch.
 * initMetrics fills a shared Geometry from the view width and palette index. drawIndicator then
 * shifts the canvas, picks one of three dial styles by palette index (octagon sides, a ring of
 * ticks or an arc) and draws the time or count text, a label and a play or pause icon over it. The
 * draw helpers reuse the caller's Paint and Path, resetting the path and overwriting paint
 * settings as they go. The instance side rebuilds the timer views in attach and passes pause,
 * resume, alarm and timer events to each of them under the object's lock.
 */
package com.bravetor.dial;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.bravetor.dial.TimerView.Geometry;

import java.util.ArrayList;
import java.util.Hashtable;

public class DialRenderer extends TypefaceHolder {
	private static final int [] gradientColors = new int[]{0xFFED97E7, 0xFFE642E6, 0xFF7F23C0, 0xFF6525F6, 0xFF0788E3, 0xFF0B40D6, 0xFF0042E6};

	private static final int [] shadeColors = new int[]{0xFF273E6A, 0xFF1C254C};
	/**
	 * Tangent of 22.5 degrees; a regular octagon of width s has sides of s times this value, so
	 * the chamfer and the slanted tick edges are derived from it.
	 */
	private static final float chamferSlope = (float) Math.tan(Math.PI / 8);

	/**
	 * Must run before any draw call for this width and palette, because the drawing methods read
	 * only these fields. Example with width 400 and scale 2: padding 8, segments 8, dialSize 396,
	 * radius 14.85, innerRadius 20, strokeWidth 336.2, centerY about 22.63, chamfer about 114.
	 */
	public static void initMetrics(Geometry metrics, int paletteIndex, int width, boolean initialized) {
		metrics.width = width;
		metrics.scale = TypefaceHolder.textScale;
		
		// Integer division, so widths under 50 give 0, which is then raised to 1.
		metrics.padding = (float) (width / 50);
		if (metrics.padding < 1) {
			metrics.padding = 1;
		}
		metrics.segments = (int) metrics.padding;
		metrics.dialSize = width - 2.0f * metrics.scale;
		metrics.radius =  (12.0f * metrics.dialSize / 320);
		
		metrics.innerRadius = 2.5f * metrics.padding;
		metrics.strokeWidth = metrics.dialSize - (2.0f * metrics.innerRadius) - (2.0f * metrics.radius) + (metrics.dialSize / 40f);
		metrics.centerX = metrics.innerRadius + (metrics.strokeWidth / 2.0f) - (chamferSlope * metrics.strokeWidth / 2.0f) + metrics.radius;
		metrics.centerY = metrics.dialSize / 17.5f;
		metrics.offsetX = metrics.dialSize - 2.0f * metrics.centerX - metrics.padding;
		// Only palettes 2 and up slant the tick sides; with offsetY 0 the shape drawn by drawTick
		// is a rectangle.
		if (paletteIndex >= 2) {
			metrics.offsetY = metrics.centerY * chamferSlope;
		} else {
			metrics.offsetY = 0;
		}
		// Corner cut of a regular octagon as wide as the dial, (s - s·tan 22.5°) / 2, pulled in by
		// a quarter of the padding.
		metrics.chamfer = (metrics.dialSize / 2.0f) - metrics.dialSize * chamferSlope / 2.0f - metrics.padding / 4f;

		// Doubled only after centerX, strokeWidth and chamfer were derived, so the ring radius,
		// the arc bounds, the text cell and the icon position use the larger inset while the
		// earlier values keep the smaller one.
		if (paletteIndex >= 4) {
			metrics.innerRadius *= 2f;
		}
		metrics.gap = metrics.scale;
		metrics.y = metrics.width/2f - metrics.innerRadius - metrics.centerY;
		// Tick count is the circumference 2πy divided by two scale units per tick. In the
		// width-400 example y is about 157.37, giving 988.8 / 4, so 247 ticks.
		metrics.count = (int) ((double) (metrics.y * 6.2831855f) / (2.0f * metrics.scale));
		
		// Angle step between ticks in radians, so count steps make one full turn.
		metrics.x = 6.2831855f / metrics.count;
	}
	
	/**
	 * Octagon style: fills the whole octagon, then draws each of the eight sides as a tick whose
	 * progress share comes from pct.
	 */
	private static void drawSpokes(Canvas canvas, Paint paint, int paletteIndex, int[] colors, int type, int state, Path path, Geometry metrics, float pct) {
		// Fill
		paint.setStyle(Style.FILL);
		paint.setColor(colors[0]);	// Fill color
		path.reset();
		path.moveTo(metrics.chamfer, 0);
		path.lineTo(metrics.dialSize - metrics.chamfer, 0);
		path.lineTo(metrics.dialSize, metrics.chamfer);
		path.lineTo(metrics.dialSize, metrics.dialSize - metrics.chamfer);
		path.lineTo(metrics.dialSize - metrics.chamfer, metrics.dialSize);
		path.lineTo(metrics.chamfer, metrics.dialSize);
		path.lineTo(0, metrics.dialSize - metrics.chamfer);
		path.lineTo(0, metrics.chamfer);
		path.lineTo(metrics.chamfer, 0);
		canvas.drawPath(path, paint);
		
		// Progress
		float fpctbig;
		// In state 0 no side shows progress, except for type 4.
		if (state == 0 && type != 4) {
			fpctbig = 0;
		} else {
			fpctbig = pct * 8;
		}
		
		// Each turn of 45 degrees about the center lets drawTick always draw the top side. Side i
		// gets pct*8 - i. For pct 0.3 that is 2.4: sides 0 and 1 are full, side 2 is 40% filled,
		// and the rest get a value of zero or less and stay empty.
		for (int i = 0; i < 8; ++i) {
			if (i != 0) {
				canvas.rotate(45, metrics.dialSize / 2f, metrics.dialSize / 2f);
			}
			float fpct;
			float fpctMid = fpctbig - i;
			fpct = 1;
			drawTick(canvas, paint, path, paletteIndex, colors, metrics, fpct, fpctMid);
		}
			
		// Seven turns happened in the loop; this eighth completes 360 degrees, so the text drawn
		// next is upright.
		canvas.rotate(45, metrics.dialSize /2f, metrics.dialSize /2f);
	}

	/**
	 * Ring style: outer circle, shaded disc, gradient ring, then count radial ticks split into
	 * progress and rest colors.
	 */
	private static void drawTickRing(Canvas canvas, Paint paint, int paletteIndex, int[] colors, int type, int state, Path path, Geometry metrics, float pct) {
		float circleCenter = 0.5f * metrics.dialSize;
		float r;
		paint.setStyle(Style.STROKE);
		paint.setColor(colors[1]);
		paint.setStrokeWidth(metrics.padding);
		r = circleCenter;
		canvas.drawCircle(circleCenter, circleCenter, r, paint);
		paint.setStyle(Style.FILL);
		// r becomes the inset to the points at 45 degrees on the circle, so the gradient runs
		// along the diagonal between its top-left and bottom-right points.
		r = (float) (metrics.dialSize / (Math.sqrt(2) * 2.0));
		r = circleCenter - r;
		float x0 = r, y0 = x0;
		float x1 = metrics.dialSize - r, y1 = metrics.dialSize - r;
		LinearGradient shader = new  LinearGradient(x0, y0, x1, y1, shadeColors, null, TileMode.MIRROR);
		paint.setShader(shader);
		r = circleCenter - metrics.padding * 2;
		canvas.drawCircle(circleCenter, circleCenter, r, paint);
		
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(0.75f * metrics.padding);
		r = (metrics.dialSize - metrics.padding) / 2.0f;
		r -= 2 * metrics.padding;
		shader = new  LinearGradient(x0, y0, x1, y1, gradientColors, null, TileMode.MIRROR );
		paint.setShader(shader);
		canvas.drawCircle(circleCenter, circleCenter, r, paint);
		// A shader overrides the paint color, so it is cleared before the solid-colored ticks.
		paint.setShader(null);

		int fpct;
		float angle = 0;
		
		fpct = (int) (metrics.count * pct);
		// At least one tick shows as soon as there is any progress: with 247 ticks and pct 0.002
		// the product 0.494 truncates to 0 and is raised to 1.
		if (fpct == 0 && pct > 0) {
			fpct = 1;
		}
		
		float dx, dy;
		paint.setStrokeWidth(metrics.gap);
		paint.setStyle(Style.STROKE);
		path.reset();
		
		paint.setColor(colors[2]);	// Progress color
		// Angle 0 is 12 o'clock; x follows sin and y subtracts cos, so ticks advance clockwise
		// from radius y outward by centerY.
		for (int i = 0; i < fpct; ++i, angle += metrics.x) {
			double radians = angle;
			dx = (float) Math.sin(radians);
			dy = (float) Math.cos(radians);
			path.moveTo(circleCenter + metrics.y * dx, circleCenter - metrics.y * dy);
			path.lineTo(circleCenter + (metrics.y + metrics.centerY) * dx, circleCenter - (metrics.y + metrics.centerY) * dy);
		}
		canvas.drawPath(path, paint);
		
		path.reset();
		paint.setColor(colors[3]);	// Rest color
		// Carries on from the tick index and angle where progress stopped, so the rest ticks
		// complete the circle without overlap.
		for (; fpct < metrics.count; ++fpct, angle += metrics.x) {
			double radians = angle;
			dx = (float) Math.sin(radians);
			dy = (float) Math.cos(radians);
			path.moveTo(circleCenter + metrics.y * dx, circleCenter - metrics.y * dy);
			path.lineTo(circleCenter + (metrics.y + metrics.centerY) * dx, circleCenter - (metrics.y + metrics.centerY) * dy);
		}
		canvas.drawPath(path, paint);
	}
	
	/**
	 * Arc style: fixed-color rings, then one thick arc split into progress and rest parts.
	 */
	private static void drawArcProgress(Canvas canvas, Paint paint, int paletteIndex, int[] colors, int type, int state, Path path, Geometry metrics, float pct) {
		float r;
		float circleCenter = 0.5f * metrics.dialSize;
		paint.setStyle(Style.STROKE);
		paint.setColor(colors[1]);
		paint.setStrokeWidth(metrics.padding);
		r = circleCenter;
		canvas.drawCircle(circleCenter, circleCenter, r, paint);
		paint.setStyle(Style.FILL);
		paint.setColor(0xFF1D264E);
		r = circleCenter - metrics.padding * 2;
		canvas.drawCircle(circleCenter, circleCenter, r, paint);
		
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(0.75f * metrics.padding);
		paint.setColor(0xFFCD3BDC);
		r = (metrics.dialSize - metrics.padding) / 2.0f;
		r -= 2 * metrics.padding;
		canvas.drawCircle(circleCenter, circleCenter, r, paint);

		float gapDegrees = 360 * pct;
		paint.setStrokeWidth(metrics.centerY);
		paint.setStyle(Style.STROKE);
		
		RectF bounds = new  RectF(metrics.innerRadius, metrics.innerRadius, metrics.dialSize - metrics.innerRadius, metrics.dialSize - metrics.innerRadius);
		
		paint.setColor(colors[2]);	// Progress color
		// Canvas arc angles start at 3 o'clock, so -90 starts at the top and sweeps clockwise. For
		// pct 0.25 progress covers 90 degrees and the rest starts at 0 and sweeps the remaining
		// 270.
		canvas.drawArc(bounds, -90, gapDegrees, false, paint);
		
		paint.setColor(colors[3]);	// Rest color
		canvas.drawArc(bounds, gapDegrees - 90, 360 - gapDegrees, false, paint);
	}
	
	/**
	 * Two bars, each a third of iconWidth, with the middle third left empty.
	 */
	public static void drawPauseIcon(Canvas canvas, Paint paint, Path path, float x0, float y0, float iconWidth, float iconHeight, int[] colors) {
		paint.setColor(colors[4]);	// Play / Pause icon color
		float offsetx1 = iconWidth / 3;
		path.reset();
		path.moveTo(x0, y0);
		path.lineTo(x0 + offsetx1, y0);
		path.lineTo(x0 + offsetx1, y0 + iconHeight);
		path.lineTo(x0, y0 + iconHeight);
		path.lineTo(x0, y0);
		canvas.drawPath(path, paint);

		path.reset();
		float offsetx2 = 2 * offsetx1;
		path.moveTo(x0 + offsetx2, y0);
		path.lineTo(x0 + iconWidth, y0);
		path.lineTo(x0 + iconWidth, y0 + iconHeight);
		path.lineTo(x0 + offsetx2, y0 + iconHeight);
		path.lineTo(x0 + offsetx2, y0);
		canvas.drawPath(path, paint);
	}

	/**
	 * Triangle pointing right, with its tip at half the icon height.
	 */
	public static void drawPlayIcon(Canvas canvas, Paint paint, Path path, float x0, float y0, float iconWidth, float iconHeight, int[] colors) {
		paint.setColor(colors[4]);	// Play / Pause icon color
		path.reset();
		
		path.moveTo(x0, y0);
		path.lineTo(x0 + iconWidth, y0 + iconHeight / 2);
		path.lineTo(x0, y0 + iconHeight);
		path.lineTo(x0, y0);
		canvas.drawPath(path, paint);
	}

	// Draws one side of the octagon; pct > 0 fills it partly, pct >= 1 fills it completely
	public static void drawTick(Canvas canvas, Paint paint, Path path, int paletteIndex, int[] colors, Geometry metrics, float mpct, float pct) {
		// Draws the octagon's edge along the top, then the tick shape below it in the rest color,
		// then any progress fill over it.
		paint.setColor(colors[1]);
		paint.setStrokeWidth(metrics.padding);
		paint.setStyle(Style.STROKE);
		paint.setStrokeJoin(Join.BEVEL);
		canvas.drawLine(metrics.chamfer, 0, metrics.dialSize - metrics.chamfer, 0, paint);
		
		paint.setColor(colors[3]);
		// Palettes below 2 fill the rest shape; the others only outline it with stroke width mpct,
		// which drawSpokes passes as 1.
		if (paletteIndex < 2) {
			paint.setStyle(Style.FILL);
			path.reset();
			path.moveTo(metrics.centerX, metrics.innerRadius);
			path.lineTo(metrics.centerX + metrics.offsetX, metrics.innerRadius);
			path.lineTo(metrics.centerX + metrics.offsetX - metrics.offsetY, metrics.innerRadius + metrics.centerY);
			path.lineTo(metrics.centerX + metrics.offsetY, metrics.innerRadius + metrics.centerY);
			path.lineTo(metrics.centerX, metrics.innerRadius);
			canvas.drawPath(path, paint);
		} else {
		
			// Rest Color
			paint.setStrokeWidth(mpct);
			paint.setStyle(Style.STROKE);
			paint.setStrokeJoin(Join.BEVEL);

			canvas.drawLine(metrics.centerX, metrics.innerRadius, metrics.centerX + metrics.offsetX, metrics.innerRadius, paint);
			canvas.drawLine(metrics.centerX + metrics.offsetX, metrics.innerRadius, metrics.centerX + metrics.offsetX - metrics.offsetY, metrics.innerRadius + metrics.centerY, paint);
			canvas.drawLine(metrics.centerX + metrics.offsetX - metrics.offsetY, metrics.innerRadius  + metrics.centerY, metrics.centerX + metrics.offsetY, metrics.innerRadius  + metrics.centerY, paint);
			canvas.drawLine(metrics.centerX + metrics.offsetY, metrics.innerRadius + metrics.centerY, metrics.centerX, metrics.innerRadius, paint);
		}
		
		if (pct > 0) {
			// Progress color
			if (pct >= 1f) {
				paint.setStyle(Style.FILL);
				paint.setColor(colors[2]);
				path.reset();
				path.moveTo(metrics.centerX, metrics.innerRadius);
				path.lineTo(metrics.centerX + metrics.offsetX, metrics.innerRadius);
				path.lineTo(metrics.centerX + metrics.offsetX - metrics.offsetY, metrics.innerRadius + metrics.centerY);
				path.lineTo(metrics.centerX + metrics.offsetY, metrics.innerRadius + metrics.centerY);
				path.lineTo(metrics.centerX, metrics.innerRadius);
				canvas.drawPath(path, paint);
			} else {
				paint.setStyle(Style.FILL);
				paint.setColor(colors[2]);
				path.reset();
				path.moveTo(metrics.centerX, metrics.innerRadius);
				path.lineTo(metrics.centerX + metrics.offsetX * pct, metrics.innerRadius);
				// The fill is cut at width w = offsetX*pct. Under the left slant (w < offsetY) it
				// is a triangle whose height grows as centerY*w/offsetY; past the start of the
				// right slant its height shrinks again; otherwise it has a vertical edge at full
				// height. With offsetY 0 (palettes below 2), 0 < w < offsetX sends every case to
				// the last branch.
				if (metrics.offsetX * pct < metrics.offsetY) {
					path.lineTo(metrics.centerX + metrics.offsetX * pct, metrics.innerRadius + metrics.centerY * (metrics.offsetX * pct) / metrics.offsetY);
				} else if (metrics.offsetX * pct > metrics.offsetX - metrics.offsetY) {
					path.lineTo(metrics.centerX + metrics.offsetX * pct, metrics.innerRadius + metrics.centerY * (metrics.offsetX - metrics.offsetX * pct) / metrics.offsetY);
					path.lineTo(metrics.centerX + metrics.offsetX - metrics.offsetY, metrics.innerRadius + metrics.centerY);
					path.lineTo(metrics.centerX + metrics.offsetY, metrics.innerRadius + metrics.centerY);
				} else {
					path.lineTo(metrics.centerX + metrics.offsetX * pct, metrics.innerRadius + metrics.centerY);
					path.lineTo(metrics.centerX + metrics.offsetY, metrics.innerRadius + metrics.centerY);
				}
				
				path.lineTo(metrics.centerX, metrics.innerRadius);
				
				canvas.drawPath(path, paint);
			}
		}
	}
	
	/**
	 * Expects the canvas in view coordinates and leaves it shifted by scale. type picks the text
	 * and label, and state picks the icon.
	 */
	public static void drawIndicator(Canvas canvas, Paint paint, int paletteIndex, int[] colors, int type, int state, Path path, Geometry metrics, long remaining, float pct, int count, int total) {

		// dialSize is width minus two scales, so this shift centers the dial in the view.
		canvas.translate(metrics.scale, metrics.scale);

		if (paletteIndex >= 7) {
			drawArcProgress(canvas, paint, paletteIndex, colors, type, state, path, metrics, pct);
		} else if (paletteIndex >= 4) {
			drawTickRing(canvas, paint, paletteIndex, colors, type, state, path, metrics, pct);
		} else {
			drawSpokes(canvas, paint, paletteIndex, colors, type, state, path, metrics, pct);
		}
		
		float swidth;
		
		paint.setColor(colors[4]);	// Text color
		paint.setStyle(Style.FILL);
		paint.setTextSize(1.2f * metrics.offsetX);

		String text;
		if (type == 4) {
			// Type 4 shows what is left, total minus count; type 5 shows count; the others show
			// remaining as minutes and seconds.
			text = Integer.toString(total - count);
		} else if (type == 5) {
			text = Integer.toString(count);
		} else {
			text = Prefs.formatMinSec(remaining);
		}
		float y0 = metrics.dialSize - metrics.centerX - metrics.offsetY;
		float textSize = paint.measureText(text);
		float cellWidth = metrics.dialSize - 2*(metrics.centerY + metrics.innerRadius + metrics.segments);
		// Text wider than the cell is squeezed horizontally to fit, and the scale is reset
		// afterwards. Example: cell 200, text 250 gives xscale 0.8. Narrower text is centered at
		// its natural width.
		float xscale = cellWidth / textSize;
		if (xscale < 1) {
			paint.setTextScaleX(xscale);
			canvas.drawText(text, metrics.centerY + metrics.innerRadius + metrics.segments, y0, paint);
			paint.setTextScaleX(1);
		} else {
			canvas.drawText(text, metrics.centerY + metrics.innerRadius + metrics.segments + (cellWidth - textSize) / 2.0f, y0, paint);
		}
		
		String l;
		switch (type) {
		case 0: l = "p"; break;
		case 1: l = "x"; break;
		case 2: l = "b"; break;
		case 4: l = "m"; break;
		case 5: l = "c"; break;
		case 6: l = "f"; break;
		case 7: l = "o"; break;
		case 8: l = "s"; break;
		// Type 9's label is a number and is drawn at a smaller size.
		case 9: l = Integer.toString(total - count); break;
		case 10: l = "a"; break;
		case 11: l = "v"; break;
		case 12: l = "r"; break;
		default: l = ""; break;
		}
		if (type == 9) {
			paint.setTextSize(0.75f * metrics.offsetX);
		} else {
			paint.setTextSize(1.2f * metrics.offsetX);
		}
		textSize = paint.measureText(l);
		float x = (metrics.dialSize - textSize) / 2.0f;
		canvas.drawText(l, x, metrics.chamfer * 1.1f, paint);
		
		if (type == 10) {
			text = Integer.toString(count);
			paint.setColor(0xFF000000);
			paint.setTextSize(0.5f*metrics.offsetX);
			swidth = paint.measureText(text);
			x = (metrics.dialSize - swidth) / 2.0f;
			// The bold typeface is set only for this count, and the previous one is put back so
			// later text is unchanged.
			Typeface tf = paint.getTypeface();
			paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			canvas.drawText(text, x, metrics.chamfer*1.0f, paint);
			paint.setTypeface(tf);
		}
		
		if (state == 1 || state == 2) {
			swidth = metrics.offsetX / 2;
			
			if (state == 1) {
				// The icon is centered horizontally, and vertically within the space between the
				// text baseline and the inner band.
				drawPlayIcon(canvas, paint, path, (metrics.dialSize - swidth) / 2, y0 + ((metrics.dialSize - metrics.innerRadius - metrics.centerY - y0 - swidth) / 2.0f), swidth, swidth, colors);
			} else if (state == 2) {
				drawPauseIcon(canvas, paint, path, (metrics.dialSize - swidth) / 2, y0 + ((metrics.dialSize - metrics.innerRadius - metrics.centerY - y0 - swidth) / 2.0f), swidth, swidth, colors);
			}
		}
	}

	/**
	 * Views built by the last attach; the synchronized methods all iterate it, so a rebuild never
	 * overlaps a broadcast.
	 */
	private ArrayList<TimerNotificationView> timers = new ArrayList<TimerNotificationView>();

	/**
	 * receiver is static, so this choice applies to every TimerNotificationView, not only this
	 * renderer's.
	 */
	public DialRenderer(Context context) {
		super(context);
		// On the watch the timers' alarms and dismissals go to the watch's receiver
		TimerNotificationView.receiver = NotificationBroadcastReceiverWear.class;
	}

	// Builds the visible timers as dials in the activity, or without one keeps them running for their alarms and notifications
	public synchronized void attach(Context context, WearActivity activity) {
		// Notification channels exist only from API 26, so older systems skip their creation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Application.createAlertChannels(context, (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		}
		// Old views get onUpdate before they are dropped, and new ones are built from the saved
		// positions.
		for (TimerNotificationView view : timers) {
			view.onUpdate();
		}
		timers.clear();

		ViewGroup container = activity == null ? null : activity.findViewById(R.id.wear_dials);
		if (container != null) {
			container.removeAllViews();
		}
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Each dial is a square half the screen's shorter side.
		int size = Math.min(metrics.widthPixels, metrics.heightPixels) / 2;

		Hashtable<String, String> positions = Prefs.getTimerPositions(context);
		// Positions are read by keys 1, 2, 3 and so on until as many present keys as the table
		// holds have been seen. A missing key does not count, because i is decremented. A "null"
		// entry counts, but no view is made for it.
		for (int i = 0, index = 1; i < positions.size(); i++, index++) {
			String timerUid = positions.get(Integer.toString(index));
			if (timerUid == null || timerUid.equals("null")) {
				if (timerUid == null) i--;
				continue;
			}
			TimerNotificationView t = new TimerNotificationView(context, this, Integer.parseInt(timerUid), size);
			timers.add(t);
			if (container != null) {
				container.addView(t, new ViewGroup.LayoutParams(size, size));
			}
			// Without a container, views are still created and kept hidden, so their timers keep
			// running.
			t.setVisibility(container != null ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Stops every timer view; resume restarts their ticking.
	 */
	public synchronized void pause() {
		for (TimerNotificationView view : timers) {
			view.stopTimer();
		}
	}

	public synchronized void resume() {
		for (TimerNotificationView view : timers) {
			view.startTicking();
		}
	}

	public synchronized void onAlarmChanged(int alarmId) {
		for (TimerNotificationView view : timers) {
			view.onAlarmChanged(alarmId);
		}
	}

	/**
	 * Every view receives each event, with no filtering here.
	 */
	@Override
	public synchronized void dispatchTimerEvent(int event, int timerIndex, int timerType) {
		for (TimerNotificationView view : timers) {
			view.onTimerEvent(event, timerIndex, timerType);
		}
	}
}
