/*
 * Builds the full-screen preloader: a background image, a brand bar, a body split into a launch
 * panel and related-app cards, and a footer of link buttons. Callers switch its state through
 * stage, countdown, download, prompt, fail and ready. Each of these goes through reset first, so
 * only the widgets for the current state (counter ring, progress group, action button) stay
 * visible. The countdown path keeps showingCountdown and displayedSecond between calls, so it sets
 * up its layout once and re-renders text only when the whole second changes. start and stop pass
 * through to the related cards; the footer links and the detail dialog run beforeNavigate before
 * they leave the screen.
 */
package com.torlerel.redalert2;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Locale;

import org.json.JSONObject;

/**
 * One view object owns every child widget, and the state methods mutate those children in place
 * rather than rebuilding the layout.
 */
final class Ra2PreloaderView extends FrameLayout {
    private final JSONObject config;
    private final Runnable settings;
    private final Runnable help;
    /**
     * Set once from the screen height at construction; tight is a stricter threshold, so a tight
     * screen is always compact too.
     */
    private final boolean compact;
    private final boolean tight;
    private final LinearLayout status;
    private final TextView title;
    private final TextView message;
    private final TextView counter;
    private final TextView percent;
    private final TextView size;
    private final TextView metrics;
    private final ProgressBar progress;
    private final FrameLayout counterGroup;
    private final CountdownRing countdownRing;
    private final LinearLayout progressGroup;
    private final Button action;
    private final RelatedCards related;
    private final Runnable beforeNavigate;
    /**
     * Stays null when no openRooms callback was given, so every use checks for null first.
     */
    private View friendsHeading;
    private boolean showingCountdown;
    /**
     * Starts at -1 so the first countdown call never matches a real second count and always writes
     * the counter text.
     */
    private int displayedSecond = -1;
    /**
     * Holds the unclipped detail text behind the two-line message; when it is empty, tapping the
     * message does nothing.
     */
    private String fullDetail = "";
    private final int accent = 0xffb8ef42;
    private final int surface = 0xff14251c;
    private final int ink = 0xff071008;
    private final int secondary = 0xffb2c1b8;

    Ra2PreloaderView(final Context context, JSONObject config, Runnable openRooms, Runnable settings,
                     Runnable help, Runnable beforeNavigate) {
        super(context);
        this.config = config; this.settings = settings; this.help = help;
        this.beforeNavigate = beforeNavigate;
        // Example: a 420dp-high screen is compact but not tight, while 360dp is both; every size
        // choice below keys off these two flags.
        compact = getResources().getConfiguration().screenHeightDp < 500;
        tight = getResources().getConfiguration().screenHeightDp < 380;
        setBackgroundColor(ink);

        ImageView background = new ImageView(context);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        background.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // A missing or undecodable asset is swallowed, leaving the view's plain ink background
        // showing.
        try (InputStream art = context.getAssets().open("launcher/ra2-background.webp")) {
            background.setImageBitmap(BitmapFactory.decodeStream(art));
        } catch (Exception ignored) {}
        addView(background, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout root = column();
        int pad = dp(compact ? 20 : 30), vertical = dp(compact ? 6 : 14);
        root.setPadding(pad, vertical, pad, vertical);
        // Padding is recomputed from the fixed pad and vertical values each time, so repeated
        // inset dispatches never stack onto earlier padding; the insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int left, top, right, bottom;
            // API 30 and later read system bars plus display cutout; older versions fall back to
            // the system-window inset getters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets i = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                left = i.left; top = i.top; right = i.right; bottom = i.bottom;
            } else {
                left = insets.getSystemWindowInsetLeft(); top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight(); bottom = insets.getSystemWindowInsetBottom();
            }
            view.setPadding(left + pad, top + vertical, right + pad, bottom + vertical);
            return insets;
        });
        addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // -1 is MATCH_PARENT's value; the brand bar gets a fixed height that shrinks on compact
        // and tight screens.
        root.addView(brand(), new LinearLayout.LayoutParams(
                -1, dp(tight ? 60 : compact ? 64 : 76)));

        LinearLayout body = row();
        // Zero height with weight 1 gives the body all the space left between the brand bar and
        // the footer.
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
        bodyParams.topMargin = dp(tight ? 6 : 8);
        bodyParams.bottomMargin = dp(tight ? 6 : 8);
        root.addView(body, bodyParams);

        LinearLayout launch = column();
        launch.setTag("torlerel-launch-panel");
        launch.setPadding(dp(compact ? 14 : 24), dp(tight ? 8 : compact ? 10 : 20),
                dp(compact ? 14 : 24), dp(tight ? 8 : compact ? 10 : 20));
        launch.setBackground(shape(0xed14251c, 24, 0x99b8ef42));
        // The 0.44 weight here pairs with the 0.56 weight on the related cards to split the body
        // width.
        body.addView(launch, new LinearLayout.LayoutParams(0, MATCH_PARENT, .44f));
        LinearLayout hero = row();
        TextView numeral = label("II", compact ? 32 : 52, accent, true);
        numeral.setGravity(Gravity.CENTER);
        hero.addView(numeral, new LinearLayout.LayoutParams(dp(compact ? 42 : 70), MATCH_PARENT));
        LinearLayout words = column();
        words.setGravity(Gravity.CENTER_VERTICAL);
        words.setPadding(dp(10), 0, 0, 0);
        words.addView(label("Command & Conquer", compact ? 12 : 16, 0xffffffff, false));
        words.addView(label("Red Alert 2", compact ? 18 : 24, 0xffffffff, true));
        hero.addView(words, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        launch.addView(hero, new LinearLayout.LayoutParams(MATCH_PARENT, dp(tight ? 40 : compact ? 46 : 80)));
        status = column(); status.setGravity(Gravity.CENTER_VERTICAL); status.setTag("torlerel-status");
        // Zero height with weight 1 lets the status column fill whatever the hero row and the
        // optional friends block leave free.
        launch.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout titleRow = row();
        counterGroup = new FrameLayout(context);
        countdownRing = new CountdownRing(context);
        counterGroup.addView(countdownRing, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The initial "7" matches the ring's seven-second full scale; countdown overwrites it
        // before the group is shown.
        counter = label("7", compact ? 18 : 24, 0xffffffff, true);
        counter.setGravity(Gravity.CENTER);
        counterGroup.addView(counter, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        titleRow.addView(counterGroup, new LinearLayout.LayoutParams(dp(compact ? 38 : 54), dp(compact ? 38 : 54)));
        title = label(TorlerelText.text("Проверяем игру", "Checking game"), compact ? 16 : 22, 0xffffffff, true);
        title.setMaxLines(2);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        tp.leftMargin = dp(10);
        titleRow.addView(title, tp);
        status.addView(titleRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        message = label("", compact ? 11 : 14, secondary, false); message.setMaxLines(2);
        message.setEllipsize(TextUtils.TruncateAt.END);
        // The message is clipped to two lines, so a tap shows the full text in a dialog; this cast
        // needs the context to be an Activity.
        message.setOnClickListener(ignored -> { if (!fullDetail.isEmpty()) {
            beforeNavigate.run(); new Ui((Activity) context).message("Red Alert 2", fullDetail);
        }});
        status.addView(message, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        progressGroup = column();
        progressGroup.setTag("torlerel-download-progress");
        LinearLayout progressTop = row();
        size = label("", compact ? 11 : 14, secondary, false);
        size.setMaxLines(1);
        progressTop.addView(size, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        percent = label("", compact ? 13 : 16, accent, true);
        progressTop.addView(percent);
        progressGroup.addView(progressTop);
        // A maximum of 1000 gives per-mille resolution, so download can map a fraction with
        // Math.round(1000 * fraction).
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(1000);
        progress.setProgressTintList(ColorStateList.valueOf(accent));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(0x44ffffff));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(6));
        pp.topMargin = dp(5); pp.bottomMargin = dp(5);
        progressGroup.addView(progress, pp);
        metrics = label("", compact ? 11 : 14, secondary, false); metrics.setMaxLines(1);
        progressGroup.addView(metrics);
        status.addView(progressGroup, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Hidden until download shows it; reset hides it again for every other state.
        progressGroup.setVisibility(GONE);

        action = button("", true); action.setTag("torlerel-action");
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)); ap.topMargin = dp(4);
        // Stays hidden until action or prompt makes it visible with a label and handler.
        status.addView(action, ap); action.setVisibility(GONE);

        // The whole friends block, divider included, exists only when an openRooms callback is
        // passed.
        if (openRooms != null) {
            LinearLayout friends = column();
            View divider = new View(context); divider.setBackgroundColor(0x55b2c1b8);
            friends.addView(divider, new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));
            LinearLayout friendsRow = row(); friendsHeading = friendsRow;
            // On compact screens only the divider and the rooms button remain; reset re-applies
            // this rule whenever the state changes.
            if (compact) friendsRow.setVisibility(GONE);
            ImageView icon = icon(com.fentevan.ra2android.R.drawable.torlerel_users, ink);
            icon.setPadding(dp(8), dp(8), dp(8), dp(8)); icon.setBackground(shape(accent, 40, 0));
            friendsRow.addView(icon, new LinearLayout.LayoutParams(dp(compact ? 38 : 58), dp(compact ? 38 : 58)));
            LinearLayout fw = column(); fw.setPadding(dp(10), 0, 0, 0); fw.setGravity(Gravity.CENTER_VERTICAL);
            fw.addView(label(TorlerelText.text("Играть с друзьями", "Play with friends"), compact ? 17 : 24, 0xffffffff, true));
            fw.addView(label(TorlerelText.text("По интернету · 2–8 игроков", "Online · 2–8 players"), compact ? 11 : 15, secondary, false));
            friendsRow.addView(fw, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            LinearLayout.LayoutParams fhp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            fhp.topMargin = dp(6); fhp.bottomMargin = dp(6); friends.addView(friendsRow, fhp);
            Button rooms = button(TorlerelText.text("Открыть комнаты", "Open rooms"), true); rooms.setTag("torlerel-open-rooms");
            rooms.setOnClickListener(ignored -> openRooms.run());
            friends.addView(rooms, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
            launch.addView(friends, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }

        related = new RelatedCards(context, TorlerelText.text("Похожие приложения", "Similar apps"),
                "", 0xff14251c, 0xffffffff, secondary, accent, beforeNavigate);
        related.setPadding(dp(compact ? 14 : 22), dp(compact ? 6 : 14), dp(compact ? 14 : 22), dp(compact ? 8 : 14));
        related.setBackground(shape(0xed14251c, 24, 0x99b8ef42));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, MATCH_PARENT, .56f);
        rp.leftMargin = dp(compact ? 10 : 16); body.addView(related, rp);
        root.addView(footer(), new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        new Ui((Activity) context).identity(root);
    }

    /**
     * Reads news_id from the config as an integer and falls back to a fixed default id when it is
     * absent.
     */
    void start() { related.start(String.valueOf(config.optInt("news_id", 15703))); }
    void stop() { related.stop(); }
    /**
     * Restores the baseline layout that every state method builds on; clearing showingCountdown
     * makes the next countdown call set up its layout again.
     */
    private void reset() {
        showingCountdown = false; displayedSecond = -1;
        if (friendsHeading != null) friendsHeading.setVisibility(compact ? GONE : VISIBLE);
        progressGroup.setVisibility(GONE); action.setVisibility(GONE);
        counterGroup.setVisibility(GONE); message.setVisibility(VISIBLE);
    }
    /**
     * Stores the text for the tap-to-expand dialog and shows the same text in the clipped message.
     */
    private void detail(String text) { fullDetail = text; message.setText(text); }
    void stage(String heading, String text) { reset(); title.setText(heading); detail(text); }
    /**
     * The long literal makes the multiplication 64-bit, so large second counts cannot overflow
     * int.
     */
    void countdown(String text, int seconds) { countdown(text, seconds * 1000L); }

    /**
     * Only the first call after another state resets the layout; later calls update just the
     * number and the ring.
     */
    void countdown(String text, long remainingMillis) {
        if (!showingCountdown) {
            reset(); showingCountdown = true; counterGroup.setVisibility(VISIBLE);
            detail(TorlerelText.text("Игра запустится автоматически", "The game will start automatically"));
            if (compact) message.setVisibility(GONE);
        }
        // Whole seconds left, rounded up.
        int seconds = (int) ((Math.max(0L, remainingMillis) + 999L) / 1000L);
        // The title and counter are rewritten only when the rounded second changes, while the ring
        // updates on every call.
        if (seconds != displayedSecond) {
            displayedSecond = seconds;
            counter.setText(String.valueOf(seconds));
            title.setText(text + " " + seconds + TorlerelText.text(" с", " s"));
        }
        // The raw remaining time goes to the ring, not the rounded second, so its sweep shrinks
        // smoothly between second ticks.
        countdownRing.setRemaining(remainingMillis);
    }

    /**
     * Each call replaces the click listener, and the button is enabled only when started is true.
     */
    void action(String label, Runnable click, boolean started) {
        action.setText(label); action.setVisibility(VISIBLE); action.setEnabled(started);
        action.setOnClickListener(ignored -> click.run());
    }

    /**
     * An empty detail means tapping the message opens nothing while the game starts.
     */
    void ready() { stage(TorlerelText.text("Запускаем игру", "Starting game"), ""); }
    /**
     * The button is enabled, whatever state action() last set, so the user can always answer.
     */
    void prompt(String heading, String text, String buttonLabel, Runnable click) {
        stage(heading, text);
        if (compact && friendsHeading != null) friendsHeading.setVisibility(GONE);
        action(buttonLabel, click, true);
    }

    /**
     * A retry prompt with a fixed two-language label; retry runs when the enabled button is
     * tapped.
     */
    void fail(String heading, String text, Runnable retry) {
        prompt(heading, text, TorlerelText.text("Повторить", "Retry"), retry);
    }

    /**
     * Every call resets, so any countdown in progress is dropped and its layout rebuilt on the
     * next countdown call.
     */
    void download(int completed, int total, long done, long totalBytes, long bytesPerSecond) {
        reset(); title.setText(TorlerelText.text("Скачиваем игру", "Downloading game"));
        message.setVisibility(GONE);
        progressGroup.setVisibility(VISIBLE);
        // An unknown or zero total makes the bar indeterminate and the fraction 0; a known total
        // is clamped to [0,1].
        progress.setIndeterminate(totalBytes <= 0); double fraction = totalBytes > 0 ? Math.max(0,
                Math.min(1, done / (double) totalBytes)) : 0;
        // Example: 250 MB of 1000 MB gives fraction 0.25, progress 250 of 1000, and "25%".
        progress.setProgress((int) Math.round(1000 * fraction));
        percent.setText(totalBytes > 0 ? Math.round(fraction * 100) + "%" : "");
        size.setText(bytes(done) + (totalBytes > 0 ? TorlerelText.text(" из ", " of ")
                + bytes(totalBytes) : TorlerelText.text(" загружено", " downloaded")));
        String speed = bytesPerSecond > 0 ? bytes(bytesPerSecond) + TorlerelText.text("/с", "/s")
                : TorlerelText.text("Определяем скорость…", "Calculating speed…");
        // Whole minutes by integer division, at least 1: 600 MB left at 2 MB/s is 300 s, shown as
        // 5 min; 30 s left rounds to 0, shown as 1.
        String eta = bytesPerSecond > 0 && totalBytes > done ? " · ≈ "
                + Math.max(1, (totalBytes - done) / bytesPerSecond / 60)
                + TorlerelText.text(" мин", " min") : "";
        metrics.setText(speed + eta);
    }

    /**
     * Values of at least 1 GiB use two decimals in GB, and smaller ones use one decimal in MB;
     * Locale.ROOT keeps the dot separator. Example: 1572864 shows as 1.5 MB, and 0 shows as 0.0
     * MB.
     */
    private String bytes(long value) {
        return value >= 1024L * 1024L * 1024L
                ? String.format(Locale.ROOT, TorlerelText.text("%.2f ГБ", "%.2f GB"), value / 1_073_741_824d)
                : String.format(Locale.ROOT, TorlerelText.text("%.1f МБ", "%.1f MB"), value / 1_048_576d);
    }

    /**
     * Lays out the logo tile, the stacked name and subtitle taking the spare width, and a
     * right-aligned version tag.
     */
    private View brand() {
        LinearLayout top = row();
        TextView logo = label("M", 20, ink, true); logo.setGravity(Gravity.CENTER);
        logo.setBackground(shape(accent, 12, 0)); top.addView(logo, new LinearLayout.LayoutParams(dp(compact ? 36 : 48), dp(compact ? 36 : 48)));
        LinearLayout words = column(); words.setPadding(dp(10), 0, 0, 0);
        TextView name = label("MENDOR", compact ? 17 : 23, 0xffffffff, true); name.setLetterSpacing(.12f); words.addView(name);
        words.addView(label("RED ALERT 2", compact ? 10 : 12, accent, true)); top.addView(words, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        top.addView(label(TorlerelText.text("РУССКАЯ ВЕРСИЯ", "ENGLISH VERSION"), compact ? 10 : 12, secondary, true));
        return top;
    }

    /**
     * Four buttons share the bar by weights 1.2, 1, 0.8 and 0.7; the two link URLs come from the
     * config with fixed fallbacks.
     */
    private View footer() {
        LinearLayout bar = row(); bar.setPadding(dp(12), 0, dp(12), 0);
        bar.setBackground(shape(0xed14251c, 20, 0x66b8ef42));
        Button store = button("Example.Store", false);
        store.setOnClickListener(v -> open(config.optString("storeUrl", "https://store.example/")));
        Button channel = button("Telegram · Mendor", false);
        channel.setOnClickListener(v -> open(config.optString("telegramUrl", "https://t.me/example")));
        Button settingsButton = button(TorlerelText.text("Настройки", "Settings"), false);
        settingsButton.setOnClickListener(ignored -> settings.run());
        bar.addView(store, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.2f));
        bar.addView(channel, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        Button helpButton = button(TorlerelText.text("Как играть", "How to play"), false);
        helpButton.setOnClickListener(ignored -> help.run());
        bar.addView(helpButton, new LinearLayout.LayoutParams(0, MATCH_PARENT, .8f));
        bar.addView(settingsButton, new LinearLayout.LayoutParams(0, MATCH_PARENT, .7f)); return bar;
    }

    /**
     * Draws a faint full circle with an accent arc on top whose sweep follows the remaining
     * countdown time.
     */
    private final class CountdownRing extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float fraction = 1f;

        CountdownRing(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(dp(3));
        }

        // The ring is full at 7 seconds remaining and empties as the countdown runs out.
        void setRemaining(long remainingMillis) {
            // Example: 3500 ms gives 0.5; anything above 7000 clamps to 1. It redraws only when
            // the value changes.
            float next = Math.max(0f, Math.min(1f, remainingMillis / 7_000f));
            if (next != fraction) { fraction = next; invalidate(); }
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Half the stroke width plus 1dp keeps the round-capped stroke inside the view bounds.
            float inset = paint.getStrokeWidth() / 2f + dp(1);
            float radius = Math.min(getWidth(), getHeight()) / 2f - inset;
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            paint.setColor(0x33b8ef42); canvas.drawCircle(cx, cy, radius, paint);
            paint.setColor(accent);
            // The arc starts at -90 degrees (twelve o'clock) and sweeps clockwise, so a fraction
            // of 0.5 draws the right half.
            canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, -90, fraction * 360f, false, paint);
        }
    }
    /**
     * Runs beforeNavigate before launching a VIEW intent; any failure, such as no app to handle
     * the link, is swallowed.
     */
    private void open(String url) { beforeNavigate.run(); try { getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {} }
    private LinearLayout column() { LinearLayout l = new LinearLayout(getContext()); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * Without setOrientation the layout stays horizontal, so this builds a row with children
     * centred vertically.
     */
    private LinearLayout row() { LinearLayout l = new LinearLayout(getContext()); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    private TextView label(String text, int sp, int color, boolean bold) { TextView v = new TextView(getContext()); v.setText(text); v.setTextSize(sp); v.setTextColor(color); v.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL)); v.setIncludeFontPadding(false); return v; }
    /**
     * Primary buttons get an accent fill with dark text, and the others a transparent fill with
     * white text; a null ripple mask bounds the ripple by the shape.
     */
    private Button button(String text, boolean primary) { Button b = new Button(getContext()); b.setText(text); b.setAllCaps(false); b.setTextSize(compact ? 12 : 16); b.setTextColor(primary ? ink : 0xffffffff); b.setTypeface(Typeface.DEFAULT_BOLD); b.setMinWidth(0); b.setMinimumWidth(0); b.setPadding(dp(6), 0, dp(6), 0); b.setMinHeight(dp(48)); b.setMinimumHeight(dp(48)); b.setMaxLines(1); b.setBackground(new RippleDrawable(ColorStateList.valueOf(primary ? 0x33071008 : 0x33ffffff), shape(primary ? accent : 0, 26, 0), null)); return b; }
    /**
     * A tint of 0 leaves the drawable's own colours untouched.
     */
    private ImageView icon(int resource, int tint) { ImageView v = new ImageView(getContext()); v.setImageResource(resource); v.setScaleType(ImageView.ScaleType.FIT_CENTER); if (tint != 0) v.setImageTintList(ColorStateList.valueOf(tint)); v.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); return v; }
    /**
     * The radius is given in dp; a stroke colour of 0 means no border is drawn.
     */
    private GradientDrawable shape(int color, int radius, int stroke) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); if (stroke != 0) d.setStroke(dp(1), stroke); return d; }
    /**
     * Example: at density 2.75, 48dp becomes Math.round(132.0) = 132 px.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
