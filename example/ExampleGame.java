/*
 * A minimal game activity wired to the library. onCreate configures the library with the app id
 * and the two zones, registers the activity as the V4VC listener, and builds a status line and two
 * buttons. The earn button offers the V4VC reward through a dialog, and the video button plays a
 * plain video; both pass the activity as the video listener. onV4VCResult adds the reward to gold,
 * and say shows each event on screen and in the console.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.jirbo.adcolony.AdColonyVideoListener;

/**
 * A short game that uses the library against the stand-in ad server of stubs/: a V4VC zone that
 * pays 10 Gold and a plain video zone.
 */
public class ExampleGame extends Activity implements AdColonyV4VCListener, AdColonyVideoListener
{
    static final String APP_ID = "app_demo";
    static final String V4VC_ZONE = "vz_v4vc";
    static final String PLAIN_ZONE = "vz_plain";

    public TextView status;
    public Button earn_button;
    public Button video_button;
    public int gold;

    @Override
    protected void onCreate(Bundle saved_state)
    {
        super.onCreate(saved_state);
        // This must run before any AdColonyVideoAd is made, because those look up their zone
        // through AdColony.adManager().
        AdColony.configure(this, "1.0", APP_ID, V4VC_ZONE, PLAIN_ZONE);
        AdColony.addV4VCListener(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        earn_button = new Button(this);
        earn_button.setText("Earn 10 Gold");
        // Each click makes a new ad object. The second argument asks for the post-popup after a
        // rewarded video.
        earn_button.setOnClickListener(v -> new AdColonyVideoAd(V4VC_ZONE).offerV4VC(this, true));
        video_button = new Button(this);
        video_button.setText("Watch a video");
        video_button.setOnClickListener(v -> new AdColonyVideoAd(PLAIN_ZONE).show(this));
        layout.addView(status);
        layout.addView(earn_button);
        layout.addView(video_button);
        setContentView(layout);
        say("Gold: " + gold);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AdColony.resume(this);
    }

    public void onV4VCResult(boolean success, String name, int amount)
    {
        // Only a success changes gold; the status line is updated either way.
        if (success)
            gold += amount;
        say("V4VC result: " + (success ? "earned " + amount + " " + name : "no reward") + "; Gold: " + gold);
    }

    public void onAdColonyVideoFinished()
    {
        say("Video finished, back to the game.");
    }

    void say(String text)
    {
        status.setText(text);
        System.out.println("[game] " + text);
    }
}
