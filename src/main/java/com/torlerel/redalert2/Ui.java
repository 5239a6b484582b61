/*
 * A small factory of launcher views and dialogs bound to one Activity, with sizes converted by the
 * activity's display density. Buttons run their action on click; language stores a choice in
 * preferences, and identity shows SupportId on a long press.
 */
package com.torlerel.redalert2;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Plain views and dialogs for the launcher, in the colours of Ra2PreloaderView. */
final class Ui {
    private final Activity activity;

    Ui(Activity activity) { this.activity = activity; }

    /**
     * Rounds to whole pixels: 48 dp at density 2.5 gives 120.
     */
    int dp(float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    LinearLayout column() { LinearLayout l = new LinearLayout(activity); l.setOrientation(LinearLayout.VERTICAL); return l; }

    /** A rounded solid background. */
    GradientDrawable fill(int color) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(20)); return d; }

    TextView label(String text, int sp, int color) { TextView v = new TextView(activity); v.setText(text); v.setTextSize(sp); v.setTextColor(color); v.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL)); return v; }

    /** Primary buttons are filled with the accent colour; the others are outlined. */
    Button button(String text, Runnable action, boolean primary) {
        Button b = new Button(activity); b.setText(text); b.setAllCaps(false); b.setTextSize(15); b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(primary ? 0xff071008 : 0xffffffff); b.setMinHeight(dp(48)); b.setMinimumHeight(dp(48)); b.setGravity(Gravity.CENTER);
        // A non-primary fill of colour 0 is transparent, so only the stroke shows; the 26 dp
        // radius overrides the 20 dp set by fill.
        GradientDrawable shape = fill(primary ? 0xffb8ef42 : 0); shape.setCornerRadius(dp(26)); if (!primary) shape.setStroke(dp(1), 0x99b8ef42);
        // The ripple is drawn over the shape at 0x33 alpha; with a null mask its bounds follow the
        // shape.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(primary ? 0x33071008 : 0x33ffffff), shape, null));
        b.setOnClickListener(ignored -> action.run()); return b;
    }

    void add(LinearLayout box, View view) {
        // Each stacked view spans the full width, with an 8 dp gap above it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.topMargin = dp(8); box.addView(view, params);
    }

    void message(String title, String text) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(text).setPositiveButton("OK", null).show();
    }

    /** Stores "auto", "ru" or "en" under "language" in the "launcher" preferences, then runs done. */
    void language(Runnable done) {
        // Indexes follow the item labels, so position 0 (Auto) stores "auto".
        String[] values = { "auto", "ru", "en" };
        new AlertDialog.Builder(activity).setTitle(TorlerelText.text("Язык", "Language"))
                .setItems(new String[] { TorlerelText.text("Авто", "Auto"), "Русский", "English" }, (dialog, which) -> {
                    // apply updates the in-memory preferences at once, so done can already read
                    // the new value.
                    activity.getSharedPreferences("launcher", Activity.MODE_PRIVATE).edit().putString("language", values[which]).apply();
                    done.run();
                }).show();
    }

    /** A long press on the view shows the support id. */
    void identity(View view) {
        // Returning true consumes the long press.
        view.setOnLongClickListener(ignored -> { message(TorlerelText.text("ID поддержки", "Support ID"), SupportId.id()); return true; });
    }
}
