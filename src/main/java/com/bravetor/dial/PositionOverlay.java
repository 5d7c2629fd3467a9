/*
 * Shows a full-width window with three seek bars that set the x position, y position and size of
 * the timer overlay for one side. The side is taken once from the "position" preference: left,
 * right, or top for any other value. Each bar starts from its "timers_…_<side>" preference. Each
 * change writes that preference back and posts event 108 with both positions, or event 109 with
 * the size. The close button removes the window.
 */
package com.bravetor.dial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

/**
 * Overlay that sets where the timer overlay sits on its current side, and how big it is.
 */
public class PositionOverlay implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private final Context context;
    private final WindowManager windowManager;
    private final View view;
    private final String side;
    private final SeekBar seekX;
    private final SeekBar seekY;
    private final SeekBar seekSize;

    @SuppressLint("InflateParams")
    public PositionOverlay(Context context) {
        this.context = context;
        int position = Prefs.getInt(context, "position", OverlayController.POSITION_TOP);
        // Any stored position other than the left and right constants falls back to "top".
        side = position == OverlayController.POSITION_LEFT ? "left" : position == OverlayController.POSITION_RIGHT ? "right" : "top";

        view = LayoutInflater.from(context).inflate(R.layout.position_overlay, null);
        // The x default depends on the side: 0 for left, 200 for right, 100 for top. The y and
        // size defaults are always 100.
        seekX = bind(R.id.position_x, "timers_position_x_" + side, side.equals("left") ? 0 : side.equals("right") ? 200 : 100);
        seekY = bind(R.id.position_y, "timers_position_y_" + side, 100);
        seekSize = bind(R.id.position_size, "timers_size_" + side, 100);
        view.findViewById(R.id.position_close).setOnClickListener(this);

        // FLAG_NOT_FOCUSABLE keeps the window from taking key focus, and the window type comes
        // from DeviceUtils so it can draw over other apps.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT, DeviceUtils.getOverlayWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(view, params);
    }

    private SeekBar bind(int id, String key, int defval) {
        SeekBar seekBar = view.findViewById(id);
        // The progress is set before the listener is attached, so loading the stored value does
        // not fire onProgressChanged and write it straight back.
        seekBar.setProgress(Prefs.getInt(context, key, defval));
        seekBar.setOnSeekBarChangeListener(this);
        return seekBar;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
        // The bars are told apart by reference, and the key suffix is the side fixed in the
        // constructor.
        if (seekBar == seekSize) {
            Prefs.setInt(context, "timers_size_" + side, value);
            EventHub.post(109, (float) value);
        } else {
            Prefs.setInt(context, (seekBar == seekX ? "timers_position_x_" : "timers_position_y_") + side, value);
            // Both positions are sent together, the unchanged one read from its bar. For example,
            // moving x to 150 while y shows 100 posts {150, 100}.
            EventHub.post(108, new int[]{seekX.getProgress(), seekY.getProgress()});
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onClick(View v) {
        windowManager.removeView(view);
    }
}
