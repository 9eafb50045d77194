/*
 * Full-screen View that draws one of three reward popups over the current activity. It uses four
 * image resources that are loaded and scaled once and shared statically. The constructor attaches
 * the view only when those images are ready, and records it in current so AdColony.resume can
 * rebuild it in a new activity. Every onDraw recomputes the layout from the display size and fades
 * in a dark backdrop. A touch on a button removes the view: the pre-popup's Yes starts the V4VC
 * ad, and the post-popup's Ok notifies the ad's listener.
 */
package com.jirbo.adcolony;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AdColonyDialog extends View
{
    /**
     * Dialog type codes; any value other than post_popup or maxed_out is drawn and handled as the
     * pre-popup.
     */
    public static int pre_popup = 1;
    public static int post_popup = 2;
    public static int maxed_out = 3;

    /**
     * Shared by all dialogs; once img_bg is set, isReady returns true without checking the
     * resources again.
     */
    static AdColonyImage img_bg;
    static AdColonyImage img_logo;
    static AdColonyImage img_confirm;
    static AdColonyImage img_cancel;
    static double scale;

    /**
     * Set by the constructor when the dialog is shown and cleared by every dismissing button.
     */
    static AdColonyDialog current;

    /**
     * Taken when the instance is created, so a dialog rebuilt by resume starts its fade again.
     */
    long start_ms = System.currentTimeMillis();

    AdColonyVideoAd ad;
    String amount;
    int dialog_type;

    int left_x, top_y;
    int center_x, center_y;
    int button_x1, button_x2;
    int button_y;

    /**
     * Returns false until all four resources report ready; the first call that finds them ready
     * loads, scales and caches the images and the text size.
     */
    public static boolean isReady()
    {
        if (img_bg != null)
            return true;

        AdManager.ResourceGroup g = AdColony.adManager().resources;
        String n1 = "v4vc-alert-bg@2x";
        String n2 = "v4vc-alert-logo@2x";
        String n3 = "v4vc-btn-confirm@2x";
        String n4 = "v4vc-btn-cancel@2x";
        if (!g.isReady(n1)) return false;
        if (!g.isReady(n2)) return false;
        if (!g.isReady(n3)) return false;
        if (!g.isReady(n4)) return false;
        img_bg = new AdColonyImage(g.get(n1).filepath());
        img_logo = new AdColonyImage(g.get(n2).filepath());
        img_confirm = new AdColonyImage(g.get(n3).filepath());
        img_cancel = new AdColonyImage(g.get(n4).filepath());

        // Scale relative to a 320px base, with the display capped at 480px per side.
        Display display = AdColony.activity().getWindowManager().getDefaultDisplay();
        int dw = display.getWidth();
        int dh = display.getHeight();
        if (dw > 480) dw = 480;
        if (dh > 480) dh = 480;
        if (dw < dh)
            scale = dw / 320.0;
        else
            scale = dh / 320.0;
        img_bg.resize(scale / 2);
        img_logo.resize(scale / 2);
        img_confirm.resize(scale / 2);
        img_cancel.resize(scale / 2);

        text_paint.setTextSize((float) (scale * 16));
        text_paint.setFakeBoldText(true);
        return true;
    }

    public AdColonyDialog(String amount, int dialog_type, AdColonyVideoAd ad)
    {
        super(AdColony.activity());
        this.amount = amount;
        this.dialog_type = dialog_type;
        this.ad = ad;
        // If the images are not ready, the dialog is constructed but never attached and current is
        // left unchanged.
        if (isReady())
        {
            AdColony.activity().addContentView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER));
            current = this;
        }
    }

    /**
     * Static and shared; its size and bold setting come from isReady, and the draw helpers change
     * its colour on each call.
     */
    static Paint text_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared buffer that getTextWidths fills with one width per character; it holds 80 entries.
     */
    static float[] widths = new float[80];

    /**
     * Sums the per-character widths for the string's length and truncates the total to an int.
     */
    int textWidthOf(String t)
    {
        text_paint.getTextWidths(t, widths);
        float w = 0;
        int number_of_chars = t.length();
        for (int i = 0; i < number_of_chars; i++)
            w += widths[i];
        return (int) w;
    }

    int fontHeight()
    {
        return (int) text_paint.getTextSize();
    }

    /**
     * Draws a light copy 1 px down and right, then gray text on top, centred horizontally on cx.
     */
    void drawEmbossedText(String t, int cx, int y, Canvas c)
    {
        int tw = textWidthOf(t);
        int tx = cx - tw / 2;
        text_paint.setColor(0xfff0f0f0);
        c.drawText(t, tx + 1, y + 1, text_paint);
        text_paint.setColor(0xff808080);
        c.drawText(t, tx, y, text_paint);
    }

    /**
     * Draws a gray copy 2 px down and right, then white text on top, centred on cx.
     */
    void drawShadowText(String t, int cx, int y, Canvas c)
    {
        int tw = textWidthOf(t);
        int tx = cx - tw / 2;
        text_paint.setColor(0xff808080);
        c.drawText(t, tx + 2, y + 2, text_paint);
        text_paint.setColor(0xffffffff);
        c.drawText(t, tx, y, text_paint);
    }

    void drawButtonText(String t, int bx, int by, Canvas c)
    {
        int w = img_confirm.width;
        int h = img_confirm.height;
        int cx = bx + w / 2;
        // Baseline sits 40% of the font height below the button's middle; for a 60 px button and
        // 24 px text, y = by + 30 + 9.
        int y = by + h / 2 + 4 * fontHeight() / 10;
        drawShadowText(t, cx, y, c);
    }

    /**
     * Half-open rectangle test; both buttons use the confirm image's size.
     */
    boolean buttonContains(int x, int y, int bx, int by)
    {
        int w = img_confirm.width;
        int h = img_confirm.height;
        if (x < bx) return false;
        if (y < by) return false;
        if (x >= bx + w) return false;
        if (y >= by + h) return false;
        return true;
    }

    @Override
    public void onDraw(Canvas c)
    {
        calculatePosition();

        // Fade the backdrop in over the first second, up to half opacity.
        long cur_ms = System.currentTimeMillis();
        // Example: 250 ms gives alpha 63; alpha reaches the 128 cap from about 502 ms onward.
        int elapsed_ms = (int) (cur_ms - start_ms);
        int alpha = elapsed_ms * 255 / 1000;
        if (alpha > 128) alpha = 128;

        c.drawARGB(alpha, 0, 0, 0);

        img_bg.draw(c, left_x, top_y);

        int h = fontHeight();
        // Line spacing is 1.5 times the font height; with 24 px text that is 36 px.
        int hh = 3 * h / 2;

        if (dialog_type == post_popup)
        {
            drawEmbossedText("Thanks for watching", center_x, center_y - 2 * hh, c);
            drawEmbossedText("the sponsored video.", center_x, center_y - hh, c);
            drawEmbossedText("You earned " + amount, center_x, center_y, c);

            img_confirm.draw(c, button_x1, button_y);
            drawButtonText("Ok", button_x1, button_y, c);
        }
        else if (dialog_type == maxed_out)
        {
            drawEmbossedText("You've reached your daily reward", center_x, center_y - 2 * hh, c);
            drawEmbossedText("cap.  Please check back tomorrow", center_x, center_y - hh, c);
            drawEmbossedText("for more video rewards.  Thanks!", center_x, center_y, c);

            img_confirm.draw(c, button_x1, button_y);
            drawButtonText("Ok", button_x1, button_y, c);
        }
        else
        {
            // The pre-popup places its two text lines higher (2.5 and 1.5 spacings) to leave room
            // for the centred logo.
            drawEmbossedText("Watch a video to earn", center_x, (int) (center_y - 2.5 * hh), c);
            drawEmbossedText(amount, center_x, (int) (center_y - 1.5 * hh), c);
            img_logo.draw(c, center_x - img_logo.width / 2, center_y - img_logo.height / 2);
            img_confirm.draw(c, button_x1, button_y);
            img_cancel.draw(c, button_x2, button_y);
            drawButtonText("Yes", button_x1, button_y, c);
            drawButtonText("No", button_x2, button_y, c);
        }

        // Keeps requesting frames until the backdrop reaches its cap; after that, drawing happens
        // only when something else invalidates the view.
        if (alpha != 128)
            invalidate();
    }

    /**
     * Runs on every draw, so a rotation is picked up on the next frame. Example: a 480x800 display
     * with a 300x200 background gives left_x 90, top_y 220 (raised 80 px) and a centre of (240,
     * 320).
     */
    void calculatePosition()
    {
        Display display = AdColony.activity().getWindowManager().getDefaultDisplay();
        int dw = display.getWidth();
        int dh = display.getHeight();
        left_x = (dw - img_bg.width) / 2;
        top_y = (dh - img_bg.height) / 2 - 80;
        center_x = left_x + img_bg.width / 2;
        center_y = top_y + img_bg.height / 2;
        button_y = top_y + (int) (img_bg.height - (img_confirm.height + 16 * scale));
        // The pre-popup puts two buttons 16*scale in from each side of the background; the other
        // types use one centred button.
        if (dialog_type == pre_popup)
        {
            button_x1 = left_x + (int) (16 * scale);
            button_x2 = left_x + (int) (img_bg.width - (img_confirm.width + 16 * scale));
        }
        else
            button_x1 = center_x - img_confirm.width / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        // Only presses are acted on, and returning true consumes every touch, so nothing beneath
        // the dialog receives input while it is shown.
        if (e.getAction() == MotionEvent.ACTION_DOWN)
        {
            int x = (int) e.getX();
            int y = (int) e.getY();

            if (dialog_type == post_popup)
            {
                if (buttonContains(x, y, button_x1, button_y))
                {
                    // current is cleared before removal so that a later resume does not rebuild a
                    // dismissed dialog.
                    current = null;
                    ((ViewGroup) getParent()).removeView(this);
                    if (ad.listener != null)
                        ad.listener.onAdColonyVideoFinished();
                }
            }
            else if (dialog_type == maxed_out)
            {
                if (buttonContains(x, y, button_x1, button_y))
                {
                    current = null;
                    ((ViewGroup) getParent()).removeView(this);
                }
            }
            else
            {
                if (buttonContains(x, y, button_x1, button_y))
                {
                    current = null;
                    ((ViewGroup) getParent()).removeView(this);
                    // The dialog is removed before the V4VC ad starts, passing the global
                    // post-popup setting.
                    ad.showV4VC(ad.listener, AdColony.vc_post_popup);
                }
                else if (buttonContains(x, y, button_x2, button_y))
                {
                    current = null;
                    ((ViewGroup) getParent()).removeView(this);
                }
            }
        }
        return true;
    }
}
