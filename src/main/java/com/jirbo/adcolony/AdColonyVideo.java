/*
 * Runs the full-screen video ad that AdColonyVideoAd.play placed in the static video_ad before
 * starting this activity. onCreate stacks a VideoView and a hidden end card, and uses started to
 * count and report each ad's play only once. onCompletion reports continue, awards any V4VC reward
 * and shows the end card, whose buttons replay, open links or finish. When the activity pauses
 * while finishing, close reports a skip if the video did not end, then either posts the success
 * popup or tells the ad's listener.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Plays video_ad's video; at its end shows the end card with replay, info, buy and continue.
 */
public class AdColonyVideo extends Activity implements MediaPlayer.OnCompletionListener
{
    /**
     * Set to true by play and cleared by close.
     */
    static boolean active;
    /**
     * play hands the ad over here just before calling startActivity, because the intent carries no
     * ad; onCreate copies it into ad.
     */
    static AdColonyVideoAd video_ad;
    /**
     * Set once the current ad's play is counted, so that a resumed screen does not count it again.
     */
    static boolean started;

    AdColonyVideoAd ad;
    VideoView video_view;
    FrameLayout layout;
    View video_overlay;
    /**
     * Kept per screen: it becomes true on the first completion, so a replay's completion does not
     * report or award the reward again.
     */
    boolean video_finished;
    int display_width, display_height;
    /**
     * The playback position saved in onPause and sought to in onResume; it is zero on the first
     * start.
     */
    int video_seek_to_ms;

    @Override
    public void onCreate(Bundle saved_state)
    {
        super.onCreate(saved_state);
        ad = video_ad;
        // Landscape is requested before the layout is built; zones that allow rotation keep the
        // device's orientation.
        if (ad.zone_info.disallowsRotation())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        Display display = getWindowManager().getDefaultDisplay();
        // The display size is read once, and both layers are sized to it, so the end card covers
        // exactly the video's area.
        display_width = display.getWidth();
        display_height = display.getHeight();

        layout = new FrameLayout(this);
        video_view = new VideoView(this);
        video_overlay = new EndCard(this);
        video_overlay.setVisibility(View.INVISIBLE);
        layout.addView(video_view, new FrameLayout.LayoutParams(display_width, display_height, Gravity.CENTER));
        layout.addView(video_overlay, new FrameLayout.LayoutParams(display_width, display_height, Gravity.CENTER));
        setContentView(layout);

        // The completion listener is attached before the path is set and playback starts in
        // onResume.
        video_view.setOnCompletionListener(this);
        video_view.setVideoPath(ad.video_info.video_filepath);

        // A re-created screen finds started already true and does not count the play again; play
        // resets started to false for each new ad.
        if (!started)
        {
            started = true;
            ad.zone_info.setCurPlays(ad.zone_info.getCurPlays() + 1);
            // The start and impression reports are only queued here; ReportingManager sends them
            // later.
            ReportingManager.report("start", ad);
            ReportingManager.report("impression", ad);
        }
    }

    public void onCompletion(MediaPlayer player)
    {
        // Completion fires again after a replay, but only the first completion reports continue
        // and awards the reward.
        if (!video_finished)
        {
            video_finished = true;
            ReportingManager.report("continue", ad);
            if (ad.for_vc)
            {
                ad.zone_info.awardVirtualCurrency();
                // A client-side V4VC reward is announced at once with the value 1. A server-side
                // reward is counted only when synchronizedSubmit sends the continue report.
                if (ad.zone_info.clientSideVC())
                    AdColony.on_vc_result_handler.sendEmptyMessage(1);
            }
        }
        // The end card is shown on every completion, including the one after a replay.
        video_overlay.setVisibility(View.VISIBLE);
        video_overlay.invalidate();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // close runs only when the activity is going away for good, not when it is merely paused
        // and will resume.
        if (isFinishing())
            close();
        // Saves the position so that onResume can seek back to it.
        video_seek_to_ms = video_view.getCurrentPosition();
        video_view.pause();
    }

    /**
     * Starts the video, or plays it on from where it was paused, unless it has finished.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (!video_finished)
        {
            video_view.requestFocus();
            video_view.seekTo(video_seek_to_ms);
            video_view.start();
        }
    }

    void close()
    {
        active = false;
        // Leaving before the video has ended counts as a skip, and a V4VC ad then sends 0 to the
        // V4VC result handler.
        if (!video_finished)
        {
            ReportingManager.report("skip", ad);
            if (ad.for_vc)
                AdColony.on_vc_result_handler.sendEmptyMessage(0);
        }
        // After a finished V4VC video with the post-popup requested, the ad goes to the success
        // handler and the listener is not called here. In every other case, skips included, the
        // listener, if there is one, is told that the video finished.
        if (video_finished && ad.for_vc && AdColony.vc_post_popup)
            AdColony.on_vc_success_handler.sendMessage(AdColony.on_vc_success_handler.obtainMessage(0, ad));
        else if (ad.listener != null)
            ad.listener.onAdColonyVideoFinished();
    }

    void openLink(String type, String link)
    {
        // The click is queued for reporting under its type before the link is opened with
        // ACTION_VIEW.
        ReportingManager.report(type, ad);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /**
     * The end card: the ad's image with a row of four buttons below its centre, both scaled down
     * where they do not fit the view.
     */
    class EndCard extends View
    {
        String[] names = {"replay", "info", "buy", "continue"};
        AdColonyImage image;
        /**
         * Button images by index, in the order of names: 0 replay, 1 info, 2 buy, 3 continue. The
         * pushed image is drawn for the button held down.
         */
        AdColonyImage[] normal = new AdColonyImage[4];
        AdColonyImage[] pushed = new AdColonyImage[4];
        int[] button_x = new int[4];
        int button_y;
        /**
         * The index of the button under the last ACTION_DOWN, or -1 for none.
         */
        int pressed = -1;
        /**
         * The width the images were last fitted to; a new width makes calculatePosition load and
         * scale them again.
         */
        int fitted_width;

        EndCard(Context context)
        {
            super(context);
        }

        void calculatePosition()
        {
            // The images are loaded on the first draw or touch, when the view has a size, and are
            // loaded again only if the width has changed.
            if (image == null || fitted_width != getWidth())
            {
                fitted_width = getWidth();
                image = new AdColonyImage(ad.video_info.image_filepath);
                // The scale fits the whole image inside the view while keeping its shape, and it
                // is applied only below 1, so images are never enlarged. For example, a 1600x900
                // image in an 800x600 view gets min(0.5, 0.667) = 0.5 and becomes 800x450.
                double scale = Math.min((double) getWidth() / image.width, (double) getHeight() / image.height);
                if (scale < 1)
                    image.resize(scale);
                AdManager.ResourceGroup g = AdColony.adManager().resources;
                for (int i = 0; i < 4; i++)
                {
                    normal[i] = new AdColonyImage(g.get(names[i] + "-icon-normal").filepath());
                    pushed[i] = new AdColonyImage(g.get(names[i] + "-icon-pushed").filepath());
                }
                // The button row is shrunk as a whole if it is wider than the view. For example,
                // four 200-pixel buttons with 50-pixel gaps make 950 pixels, so an 800-pixel view
                // scales them by about 0.842.
                scale = (double) getWidth() / rowWidth();
                if (scale < 1)
                    for (int i = 0; i < 4; i++)
                    {
                        normal[i].resize(scale);
                        pushed[i].resize(scale);
                    }
            }
            // The gap is a quarter of the first button's width, the same one rowWidth uses, so the
            // row comes out centred.
            int gap = normal[0].width / 4;
            int x = (getWidth() - rowWidth()) / 2;
            for (int i = 0; i < 4; i++)
            {
                button_x[i] = x;
                x += normal[i].width + gap;
            }
            // The row sits one gap above the bottom edge of the centred image, which lies at
            // (height + image.height) / 2. For a 600-pixel view, a 450-pixel image and 60-pixel
            // buttons with a 15-pixel gap, the bottom edge is 525 and the row top is 525 - 60 - 15
            // = 450.
            button_y = (getHeight() + image.height) / 2 - normal[0].height - gap;
        }

        /**
         * The buttons side by side with gaps of a quarter button between them.
         */
        int rowWidth()
        {
            // Three gaps sized from the first button, plus the width of every button;
            // calculatePosition places the buttons with the same gap, so together they span
            // exactly this width.
            int row_width = 3 * (normal[0].width / 4);
            for (AdColonyImage b : normal)
                row_width += b.width;
            return row_width;
        }

        int buttonAt(int x, int y)
        {
            // The hit test uses half-open bounds, so the right and bottom edges belong to no
            // button, and a point off the row gives -1.
            for (int i = 0; i < 4; i++)
                if (x >= button_x[i] && x < button_x[i] + normal[i].width &&
                    y >= button_y && y < button_y + normal[i].height)
                    return i;
            return -1;
        }

        @Override
        public void onDraw(Canvas c)
        {
            // Positions are recomputed on every draw, so a size change is picked up before
            // painting.
            calculatePosition();
            c.drawARGB(255, 0, 0, 0);
            image.draw(c, (getWidth() - image.width) / 2, (getHeight() - image.height) / 2);
            for (int i = 0; i < 4; i++)
                (i == pressed ? pushed[i] : normal[i]).draw(c, button_x[i], button_y);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e)
        {
            calculatePosition();
            // A touch outside every button gives -1, so a press that starts off the row does
            // nothing.
            int button = buttonAt((int) e.getX(), (int) e.getY());
            if (e.getAction() == MotionEvent.ACTION_DOWN)
                pressed = button;
            else if (e.getAction() == MotionEvent.ACTION_UP)
            {
                // An action needs the up event on the same button as the down event; sliding off
                // cancels it, because pressed is reset to -1 below.
                if (button == pressed && button == 0)
                {
                    // Replay hides the card and restarts from 0. video_finished stays true, so the
                    // next completion only shows the card again.
                    setVisibility(View.INVISIBLE);
                    video_view.seekTo(0);
                    video_view.start();
                }
                else if (button == pressed && button == 1)
                    openLink("info", ad.video_info.infoLink());
                else if (button == pressed && button == 2)
                    openLink("download", ad.video_info.downloadLink());
                else if (button == pressed && button == 3)
                    finish();
                pressed = -1;
            }
            // Redraws so the pushed image appears or clears. Returning true keeps the view
            // receiving the rest of the gesture.
            invalidate();
            return true;
        }
    }
}
