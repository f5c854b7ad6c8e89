package in.dorsanex.common;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.effortplus.Refreshable;

/**
 * Tips shown on a screen inside a container view of its layout. Tip "1" is the check-out tip of
 * the home screen: it names the customer the employee is checked in at. A dismissible tip has a
 * close button, which removes it and asks a {@link Refreshable} host to refresh (the home screen
 * then offers to stop showing the tip).
 */
public final class TipsHelper {

    public static final String TIP_CHECK_OUT = "1";

    private static TipsHelper instance;

    private TipsHelper() {
    }

    public static TipsHelper getInstance() {
        if (instance == null) {
            instance = new TipsHelper();
        }
        return instance;
    }

    /**
     * Adds the tip to the host's container with the given id; nothing happens when the host has
     * no such container or the tip id is not known.
     */
    public void showTip(Context context, String subject, String tipId, int containerId, final Activity host,
            boolean dismissible) {
        final ViewGroup container = host.findViewById(containerId);
        if (container == null || !TIP_CHECK_OUT.equals(tipId)) {
            return;
        }
        final LinearLayout tip = new LinearLayout(context);
        tip.setOrientation(LinearLayout.HORIZONTAL);
        TextView text = new TextView(context);
        text.setText("You are checked in at " + subject + ". Check out when you leave.");
        tip.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (dismissible) {
            Button close = new Button(context);
            close.setText("Close");
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    container.removeView(tip);
                    if (host instanceof Refreshable) {
                        ((Refreshable) host).refresh();
                    }
                }
            });
            tip.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        container.addView(tip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
