/*
 * Builds a vertical panel of tappable cards for the items that TorlerelRelatedNews fetches for one
 * news id. start clears the cards and any pending requests, then fills the cards when the fetch
 * answers. Each card adds its icon request to the same list, so stop cancels them together.
 * Tapping a card runs beforeNavigate, then opens the item's url with ACTION_VIEW.
 */
package com.torlerel.redalert2;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The related-apps panel: a heading, an optional line under it, and one card per related item. */
final class RelatedCards extends LinearLayout {
    /**
     * ARGB colours for the card background, the title text and the accent used for the stroke and
     * the placeholder.
     */
    private final int card, text, accent;
    private final Runnable beforeNavigate;
    private final LinearLayout cards;
    /**
     * Holds the list request and every icon request; only stop cancels and clears them.
     */
    private final List<TorlerelRelatedNews.Request> requests = new ArrayList<>();

    RelatedCards(Context context, String heading, String line, int card, int text, int secondary, int accent, Runnable beforeNavigate) {
        super(context);
        this.card = card; this.text = text; this.accent = accent; this.beforeNavigate = beforeNavigate;
        setOrientation(VERTICAL);
        addView(label(heading, 20, text, true));
        // The second line is added only when non-empty; line must not be null.
        if (!line.isEmpty()) addView(label(line, 13, secondary, false));
        cards = new LinearLayout(context);
        cards.setOrientation(VERTICAL);
        addView(cards, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /** Replaces the cards with those for newsId, cancelling the requests of an earlier start. */
    void start(String newsId) {
        stop();
        cards.removeAllViews();
        requests.add(TorlerelRelatedNews.fetch(getContext(), newsId, result -> {
            // Cleared again in the callback, so only the fetched items remain.
            cards.removeAllViews();
            for (TorlerelRelatedNews.Item item : result.items) cards.addView(card(item), cardParams());
        }));
    }

    void stop() {
        for (TorlerelRelatedNews.Request request : requests) request.cancel();
        requests.clear();
    }

    private View card(TorlerelRelatedNews.Item item) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(10), dp(6), dp(10), dp(6));
        // ANDing the accent with 0x66ffffff keeps its colour and limits its alpha: an opaque
        // 0xffb8ef42 gives a 0x66b8ef42 stroke.
        GradientDrawable background = new GradientDrawable(); background.setColor(card); background.setCornerRadius(dp(14)); background.setStroke(dp(1), accent & 0x66ffffff);
        row.setBackground(background);
        ImageView icon = new ImageView(getContext());
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The same masking with 0x33 gives a fainter tile that shows until the icon arrives.
        GradientDrawable placeholder = new GradientDrawable(); placeholder.setColor(accent & 0x33ffffff); placeholder.setCornerRadius(dp(10));
        icon.setBackground(placeholder);
        row.addView(icon, new LayoutParams(dp(40), dp(40)));
        // An icon is fetched only when the item has one, and a null bitmap leaves the placeholder
        // in place.
        if (!item.icon.isEmpty()) requests.add(TorlerelRelatedNews.icon(item.icon, bitmap -> { if (bitmap != null) icon.setImageBitmap(bitmap); }));
        TextView title = label(item.title, 15, text, true);
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); title.setPadding(dp(10), 0, dp(6), 0);
        // Zero width with weight 1 gives the title all the space between the icon and the chevron.
        row.addView(title, new LayoutParams(0, WRAP_CONTENT, 1));
        ImageView chevron = new ImageView(getContext());
        chevron.setImageResource(com.fentevan.ra2android.R.drawable.ic_gzh_chevron);
        chevron.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(chevron, new LayoutParams(dp(20), dp(20)));
        row.setOnClickListener(ignored -> {
            beforeNavigate.run();
            // Failures such as no app for the URL are swallowed; beforeNavigate has already run by
            // then.
            try { getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.url))); } catch (Exception ignoredFailure) {}
        });
        return row;
    }

    private LayoutParams cardParams() { LayoutParams params = new LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.topMargin = dp(8); return params; }

    private TextView label(String value, int sp, int color, boolean bold) {
        TextView v = new TextView(getContext()); v.setText(value); v.setTextSize(sp); v.setTextColor(color);
        v.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL)); return v;
    }

    /**
     * Converts dp to pixels and rounds: 10 dp at density 2.75 is 27.5, which becomes 28.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
