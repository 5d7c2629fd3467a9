/*
 * Mirrors a running timer into an Android notification while its view is gone, and raises an alert
 * when the timer finishes. showOngoingNotification builds the ongoing notification and
 * refreshDisplay updates it on each tick through setNotificationContent, which draws into a lazily
 * created bitmap. cancelNotifications tears all of this down. A non-null notificationManager is
 * the shared sign that a notification is up. lastText and lastProgress cache what was last drawn
 * so repeated ticks skip redundant work, and resetting them forces a full redraw. notifyFinished
 * either vibrates and plays the channel sound directly, or posts an alert under the same id,
 * replacing the ongoing one.
 */
package com.bravetor.dial;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

public class TimerNotificationView extends TimerView {
    /**
     * Broadcast target for the pending intents built in createPendingIntent and notifyFinished;
     * static, so shared by every instance.
     */
    static Class<?> receiver = NotificationBroadcastReceiver.class;
    /**
     * Null until showOngoingNotification runs and again after cancelNotifications; refreshDisplay
     * uses null to decide whether to build it.
     */
    private NotificationCompat.Builder notificationBuilder = null;
    private NotificationManager notificationManager = null;
    /**
     * Min:sec text last drawn into the large icon; empty forces the next setNotificationContent to
     * redraw it.
     */
    private String lastText = "";
    private Bitmap bitmap = null;
    private Canvas canvas = null;
    /**
     * Last small-icon level set; levels run 1..17, so -1 or 0 always forces the next update.
     */
    private int lastProgress = -1;
    private String timerName;


    public TimerNotificationView(Context context, TypefaceHolder typefaceHolder, int timerIndex, int size) {
        super(context, typefaceHolder, timerIndex, size);

        // Read once per view; later changes to the preference are not picked up here.
        timerName = Prefs.getString(context, "config_timer_"+timerIndex+"_name", "");
    }

    /**
     * Creates a square bitmap whose side scales textSize by 128/320, e.g. textSize 320 gives 128
     * px, and fills notificationMetrics for that size. Returns early when both bitmap and canvas
     * exist, so metrics are only recomputed after cancelNotifications released them.
     */
    private void prepareBitmap() {
        if( bitmap != null && canvas != null)
            return;

        int size = TypefaceHolder.textSize*128/320;
        DialRenderer.initMetrics(notificationMetrics, paletteIndex, size, true);

        if( bitmap == null)
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        if( canvas == null)
            canvas = new Canvas(bitmap);
    }

    /**
     * Posts nothing unless the timer is running (state 1), the notification preference is on
     * (default true) and the timer is not realtime. Builds a fresh builder on every call and posts
     * under this.index, the same id notifyFinished uses for its alert.
     */
    private void showOngoingNotification() {
        synchronized (this) {
            Context context = getContext();
            if( this.state != 1)
                return;

            if (!Prefs.getBoolean(context, "notification_enabled", true))
                return;

            if (isRealtime())
                return;

            if( notificationManager == null)
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationBuilder = new NotificationCompat.Builder(context, "ongoingChannelId");

            notificationBuilder.setContentIntent(DeviceUtils.buildBroadcastIntent(context));

            notificationBuilder.setContentTitle(timerName);
            int iconResource =  getIconResource(paletteIndex);
            // Level 1 is provisional; setNotificationContent below sets the real level because
            // lastProgress was just reset to -1.
            notificationBuilder.setSmallIcon(iconResource, 1);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setLocalOnly(true);
            // A zero pattern here plus clearing sound, vibrate and the defaults on the built
            // notification keep tick updates silent; setOnlyAlertOnce stops repeated notify calls
            // from alerting again.
            notificationBuilder.setVibrate(new long[]{0L, 0L});
            notificationBuilder.setOnlyAlertOnce(true);

            prepareBitmap();

            lastProgress = -1;
            lastText = "";
            setNotificationContent(notificationBuilder);

            Notification notification = notificationBuilder.build();
            notification.sound = null;
            notification.vibrate = null;
            notification.defaults &= ~Notification.DEFAULT_SOUND;
            notification.defaults &= ~Notification.DEFAULT_VIBRATE;

            notificationManager.notify(this.index, notification);
        }
    }

    private void openSettings() {
        Context context = getContext();

        Intent intent = new Intent(context, SettingsMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * Sets the progress bar, text, small-icon level and large icon. Type 10 timers use segment
     * values refreshed by updateAnomalySegment at currentTimestamp; other types use durationTotal
     * and currentTimestamp directly.
     */
    private void setNotificationContent( NotificationCompat.Builder notificationBuilder) {
        int notificationProgress;
        String text;

        if ( type == 10) {
            updateAnomalySegment(currentTimestamp, false);
            notificationBuilder.setProgress(100, (int)(100*segmentProgress), false);
            notificationBuilder.setContentText(Prefs.formatHms(segmentRemaining));
        } else {
            // Bar maximum is durationTotal and value is durationTotal minus currentTimestamp, e.g.
            // 60000 and 15000 give 45000 of 60000; both are cast to int.
            notificationBuilder.setProgress((int) durationTotal, (int) (durationTotal - currentTimestamp), false);
            notificationBuilder.setContentText(Prefs.formatHms(currentTimestamp));
        }

        // The small icon level (1..17) reflects the remaining fraction
        if( type == 10) {

            // segmentProgress is a fraction, e.g. 0.5 gives 8, then level 9.
            notificationProgress = (int)(16*segmentProgress);
            notificationProgress++;
        } else {
            // Guards the division below; a zero duration shows level 16.
            if( durationTotal == 0) {
                notificationProgress = 16;
            } else {
                // Integer arithmetic, e.g. durationTotal 60000 and currentTimestamp 15000 give
                // 16*45000/60000 = 12, then level 13.
                notificationProgress = (int) (16 * (durationTotal - currentTimestamp) / durationTotal);
                notificationProgress++;
            }
        }

        // The small icon is only reset when the level actually changes.
        if( notificationProgress != lastProgress) {
            this.lastProgress = notificationProgress;

            int iconResource;
            // While a type 10 timer is measuring, a fixed icon replaces the palette icon, plain
            // for palettes below 4 and the p_ variant otherwise.
            if( type == 10 && measuring) {
                iconResource = paletteIndex<4?R.drawable.notification_a:R.drawable.p_notification_a;
            } else {
                iconResource = getIconResource(paletteIndex);
            }
            notificationBuilder.setSmallIcon(iconResource, notificationProgress);
        }

        if( type == 10)
            text = Prefs.formatMinSec(segmentRemaining);
        else
            text = Prefs.formatMinSec(currentTimestamp);
        // Redraws the large icon only when the displayed second changes, so several refreshes
        // within one second draw once.
        if (!text.equals(lastText)) {
            Bitmap bm = bitmap;
            Canvas c = canvas;
            // With no canvas it returns before recording the text, so a later call still redraws.
            if( c == null)
                return;
            lastText = text;
            // The bitmap is reused, so the transform is reset and the pixels cleared to
            // transparent before drawing the dial indicator.
            c.setMatrix(null);
            c.drawColor(0, PorterDuff.Mode.CLEAR);
            if( type == 10) {
                DialRenderer.drawIndicator(c, paint, paletteIndex, colors, type, state, path, notificationMetrics, segmentRemaining, segmentProgress, currentRound, totalRound);
            } else {
                DialRenderer.drawIndicator(c, paint, paletteIndex, colors, type, state, path, notificationMetrics, currentTimestamp, progress, currentRound, totalRound);
            }

            notificationBuilder.setLargeIcon(bm);
        }
    }

    /**
     * The argument is compared with 8, the value of View.GONE, and callers pass a visibility, so
     * this answers whether a gone view should notify. For type 8 timers it also returns false when
     * the on-alarm preference is set and startTimestamp plus remainingTimestamp lies at least
     * getSojournerMaxDecal() ahead of now.
     */
    private boolean shouldNotifyFor(int timerType) {
        if( type == 8) {
            boolean onAlarm = Prefs.getBoolean(getContext(), "config_timer_"+index+"_sojourner_notif_on_alarm", false);
            long now = System.currentTimeMillis();
            long sojournerDate = startTimestamp + remainingTimestamp;
            long decal = sojournerDate - now;
            if( timerType == 8 && !(onAlarm && decal >= getSojournerMaxDecal()))
                return true;
        } else {
            if( timerType == 8)
                return true;
        }
        return false;
    }

    /**
     * The optional sync call is always made. Cancelling and releasing resources only happen when a
     * manager exists, while lastProgress is always reset.
     */
    private void cancelNotifications(boolean sync) {
        synchronized (this) {
            if (sync)
                SyncerPhone.cancelNotification(Integer.toString(index));
            if (notificationManager != null) {
                lastText = "";

                // Per-level notifications carry the level's alarm slot above the timer index
                if( type == 8) {
                    for( int i = 0;i<TimerLevels.levels.length;i++)
                        notificationManager.cancel((Prefs.toAlarmSlot(TimerLevels.levels[i])<<slotShift)|index);
                }
                notificationManager.cancel(index);

                // Nulling marks no notification as shown; the next showOngoingNotification fetches
                // the service again.
                notificationManager = null;
                notificationBuilder = null;

                if( bitmap != null) {
                    // The builder holding this bitmap as its large icon was dropped just above
                    // before the pixels are released.
                    bitmap.recycle();
                }
                bitmap = null;
                canvas = null;
            }
            this.lastProgress = -1;
        }
    }

    void dismissNotifications(boolean sync) {
        cancelNotifications(sync);
    }

    /**
     * Only a running timer (state 1) is stopped.
     */
    public void stopTicking() {
        if( state != 1)
            return;
        stopTimer();
    }

    /**
     * onHold is set after the view is hidden, so setVisibility still runs once for GONE and may
     * post the ongoing notification. It is set before the type checks, so types 4 and 5 are also
     * marked held.
     */
    void hideAndStop() {
        setVisibility(View.GONE);
        onHold = true;
        if( type == 4)
            return;
        if( type == 5)
            return;
        if( state != 1)
            return;
        stopTimer();
    }

    public void onAlarmChanged(int alarmId) {
        // The low 16 bits carry the timer index; ids for other timers are ignored.
        if( (alarmId&0xffff) != this.index)
            return;

        // The bare index shows the ongoing notification directly, while ids with extra high bits
        // only do so when shouldNotifyFor allows it for the current visibility.
        if( alarmId == this.index) {
            showOngoingNotification();
            refresh();
        } else {
            if (shouldNotifyFor(currentVisibility)) {
                showOngoingNotification();
            }
            refresh();
        }
    }

    /**
     * A URI whose authority is "settings" is looked up through the content resolver and replaced
     * by the URI string in its value column. Any other URI, a null cursor or an empty result
     * returns the input unchanged. The cursor is closed in finally even if parsing fails.
     */
    public Uri resolveSettingsUri(Context ctx, Uri inputUri) {
        Uri outputUri = inputUri;
        String scheme = inputUri.getAuthority();
        if ("settings".equals(scheme)) {
            Cursor c = ctx.getContentResolver().query(inputUri, new String[]{Settings.System.VALUE}, null, null, null);
            try {
                if ((c != null) && c.moveToFirst()) {
                    outputUri = Uri.parse(c.getString(0));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return outputUri;
    }


    /**
     * Mirrors hideAndStop: clears the hold, then types 4 and 5 and non-running timers stop there.
     * Otherwise it clears the caches to force a full redraw, posts the notification if eligible,
     * and restarts ticking.
     */
    void resumeFromHold() {
        onHold = false;
        if( type == 4)
            return;
        if( type == 5)
            return;
        if( state != 1)
            return;
        if( shouldNotifyFor(currentVisibility)) {
            this.lastText = "";
            this.lastProgress = 0;
            showOngoingNotification();
            refresh();
        }
        startTicking();
    }

    @Override
    public void onUpdate() {
        // Resetting lastProgress makes the next content update set the small icon again.
        stopTimer();
        this.lastProgress = -1;
    }

    @Override
    protected PendingIntent createPendingIntent(int requestCode) {
        Intent notificationIntent = new Intent(getContext(), receiver);
        notificationIntent.putExtra("type", 19);
        notificationIntent.putExtra("id", requestCode);
        // Request code plus 1 matches the delete intent in notifyFinished; FLAG_UPDATE_CURRENT
        // replaces the extras of a matching existing pending intent.
        return PendingIntent.getBroadcast(getContext(), requestCode+1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void refreshDisplay() {

        synchronized (this) {
            // A view that is not gone is just redrawn and never touches the notification.
            if( currentVisibility != View.GONE) {
                postInvalidate();
                return;
            }
            if( isRealtime())
                return;
            if( state != 1)
                return;
            if (!shouldNotifyFor(currentVisibility))
                return;

            // The builder may still be null when showOngoingNotification bailed out, for example
            // with notifications disabled, hence the second check.
            if (notificationBuilder == null)
                showOngoingNotification();
            if (notificationBuilder != null) {
                setNotificationContent(notificationBuilder);
                notificationManager.notify(this.index, notificationBuilder.build());
            }

        }
    }

    @Override
    protected void notifyFinished(boolean force) {
                synchronized (this) {

                    try {
                        Context context = getContext();

                        if (notificationManager == null) {
                            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        }

                        final int androidVersion = Build.VERSION.SDK_INT;
                        // On API 26+ with the view shown and not held, no notification is posted.
                        // The alert channel's vibration runs in vibrate or normal ringer mode and
                        // its sound plays only in normal mode; silent mode does neither.
                        if( androidVersion >= Build.VERSION_CODES.O && currentVisibility != View.GONE && !onHold) {
                            NotificationChannel notificationChannel = notificationManager.getNotificationChannel("alertChannelId");
                            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                            int ringerMode = audioManager.getRingerMode();
                            if( ringerMode == AudioManager.RINGER_MODE_VIBRATE || ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                                if (notificationChannel.shouldVibrate()) {
                                    Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
                                    vibrator.vibrate(VibrationEffect.createWaveform(Application.alertVibrationPattern, -1));
                                }
                            }

                            if( ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                                // The channel sound may point at a settings entry, so it is
                                // resolved to the underlying ringtone URI first.
                                Uri uri = resolveSettingsUri(context, notificationChannel.getSound());

                                Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
                                if( ringtone != null)
                                    ringtone.play();
                            }
                        } else {
                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "alertChannelId");
                            notificationBuilder.setContentIntent(DeviceUtils.buildBroadcastIntent(context));
                            notificationBuilder.setSmallIcon(getIconResource(paletteIndex));

                            // A hidden or held timer's alert carries the name and the same
                            // progress content; prepareBitmap supplies the canvas for the large
                            // icon.
                            if (currentVisibility == View.GONE || onHold) {
                                prepareBitmap();
                                notificationBuilder.setContentTitle(timerName);
                                setNotificationContent(notificationBuilder);
                            }
                            // When forced or no longer running, dismissing the alert broadcasts
                            // type 20 with the timer index to the receiver.
                            if (force || state != 1) {
                                Intent notificationIntent = new Intent(context, receiver);
                                Bundle b = new Bundle();
                                b.putInt("type", 20);
                                b.putInt("id", index);
                                notificationIntent.putExtras(b);
                                notificationBuilder.setDeleteIntent(PendingIntent.getBroadcast(context, index + 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                            }

                            String ringtone = Prefs.getString(context, "ringtone", "");
                            // Only below API 26 is sound set on the builder: the ringtone
                            // preference, or the default notification sound when it is empty.
                            if( androidVersion < Build.VERSION_CODES.O) {
                                if (ringtone.length() == 0) {
                                    notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                                } else {
                                    notificationBuilder.setSound(Uri.parse(ringtone));
                                }
                            }

                            if ((currentVisibility == View.GONE || onHold) && Prefs.getBoolean(context, "notification_light_enabled", true))
                                notificationBuilder.setLights(colors[5], 1000, 1000);

                            if (Prefs.getBoolean(context, "vibration_enabled", true)) {
                                notificationBuilder.setVibrate(Application.alertVibrationPattern);
                            } else
                                notificationBuilder.setVibrate(new long[]{0L});

                            notificationBuilder.setOngoing(false);

                            notificationBuilder.setLocalOnly(true);

                            notificationManager.notify(this.index, notificationBuilder.build());
                        }
                    } catch( Exception e) {
                        Log.e("ITI", "Notification error at 3");
                        e.printStackTrace();
                    }
                }
    }

    @Override
    public void onClick(View v) {
        Context context = getContext();

        // Until the licence preference is accepted, a tap opens settings instead of the normal
        // click handling.
        boolean accepted = Prefs.getBoolean(context, "licence_accepted3", false);
        if( !accepted)
            openSettings();
        else
            super.onClick(v);
    }

    @Override
    public boolean onLongClick(View v) {
        openSettings();
        // Returning true consumes the long press.
        return true;
    }

    @Override
    protected void startTicking() {
        // Alarms are rescheduled before ticking resumes.
        rescheduleAlarms();
        super.startTicking();
    }

    @Override
    public void setVisibility(int visibility) {
        // Repeated values and changes while on hold are ignored. Becoming GONE posts the ongoing
        // notification when eligible. Becoming VISIBLE cancels notifications, synced too. Other
        // values leave them as they are.
        if( visibility == currentVisibility)
            return;
        if( onHold)
            return;

        if( shouldNotifyFor(visibility))
            showOngoingNotification();
        else {
            if( visibility == View.VISIBLE)
                cancelNotifications(true);
        }

        currentVisibility = visibility;
        lastText = "";
        // Cleared caches make the following refresh redraw the text and reset the icon level.
        lastProgress = 0;
        refresh();
    }

    boolean isNotificationShown() {
        return notificationManager != null;
    }

    /**
     * Palettes 0 to 3 alternate r and e icons, 5 and 6 use p_ variants, and 4 or any other value
     * falls to p_notification_n.
     */
    private int getIconResource(int paletteIndex) {
        final int iconResource;
        switch (paletteIndex) {
            case 0: iconResource = R.drawable.notification_r; break;
            case 1: iconResource = R.drawable.notification_e; break;
            case 2: iconResource = R.drawable.notification_r; break;
            case 3: iconResource = R.drawable.notification_e; break;

            case 5: iconResource = R.drawable.p_notification_r; break;
            case 6: iconResource = R.drawable.p_notification_e; break;
            default:
                iconResource = R.drawable.p_notification_n;
        }
        return iconResource;
    }


}
