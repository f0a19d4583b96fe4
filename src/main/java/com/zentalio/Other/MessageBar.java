package com.zentalio.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentalio.R;

/**
 * The one message bar at the bottom of the current activity: a message and an action, hidden when
 * the action is tapped or, with autohide, after a few seconds.
 */
public class MessageBar {

    private static final long AUTOHIDE_DELAY = 3000;
    private static MessageBar instance;
    private View view;
    private boolean autohide;

    private final Runnable hide = new Runnable() {

        @Override
        public void run() {
            view.setVisibility(View.GONE);
        }
    };

    public static MessageBar getInstance(Activity activity) {
        if (instance == null) {
            instance = new MessageBar();
        }
        return instance;
    }

    /**
     * Puts the bar's view on the activity's content, once for each activity.
     */
    public void init(Activity activity, boolean autohide) {
        this.autohide = autohide;
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (view == null || view.getParent() != content) {
            view = activity.getLayoutInflater().inflate(R.layout.messagebar, content, false);
            content.addView(view);
        }
    }

    /**
     * An icon of -1 shows none.
     */
    public void show(String message, String action, int icon, final OnMessageClickListener listener) {
        ((TextView) view.findViewById(R.id.mbMessage)).setText(message);
        TextView button = (TextView) view.findViewById(R.id.mbButton);
        button.setText(action);
        button.setCompoundDrawablesWithIntrinsicBounds(icon == -1 ? 0 : icon, 0, 0, 0);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hide.run();
                if (listener != null) {
                    listener.onMessageClick();
                }
            }
        });

        view.removeCallbacks(hide);
        view.setVisibility(View.VISIBLE);
        view.bringToFront();
        if (autohide) {
            view.postDelayed(hide, AUTOHIDE_DELAY);
        }
    }

    public interface OnMessageClickListener {
        public void onMessageClick();
    }
}
