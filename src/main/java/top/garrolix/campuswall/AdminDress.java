/*
 * Builds the themed look of post cards, comment cards, chat bubbles, avatars and profile
 * backgrounds for a set of named dress styles and a table of public color themes. It uses
 * GradientDrawables, small ornament views and looping animators. Every public entry point first
 * runs its style through normalizeStyle, so null or unknown input falls back to the admin look.
 * Colors then come from per-style lookup helpers, which check the public theme table before the
 * hard-coded named styles. After styling, each view carries two view tags, a frozen flag and the
 * normalized style, which isThemeFrozen, isInsideFrozenTree and styleForView read back by walking
 * up the parent chain. Animated pieces start when their view is attached to a window and are
 * cancelled when it is detached.
 */
package top.garrolix.campuswall;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Shared visual dressing for the admin, custom and public themes. */
public final class AdminDress {
    /**
     * Style keys accepted by normalizeStyle besides the public theme names. Input is trimmed and
     * lower-cased before it is compared with them, so these must stay lower case.
     */
    public static final String STYLE_ADMIN = "admin";
    public static final String STYLE_SACRED = "sacred";
    public static final String STYLE_BUNNY = "bunny";
    public static final String STYLE_CAT = "cat";
    public static final String STYLE_MIST = "mist";
    public static final String STYLE_OCEAN = "ocean";
    public static final String STYLE_SAKURA = "sakura";
    /**
     * View-tag key that holds Boolean.TRUE on every view this class has styled. isThemeFrozen
     * reads it and clearDressTheme removes it. Because it is an id resource, it cannot collide
     * with other keyed tags on the same view.
     */
    public static final int THEME_FREEZE_TAG = R.id.admin_dress_theme_frozen;
    /**
     * View-tag key that holds the normalized style string written by freezeTheme. styleForView
     * returns the nearest non-empty value found up the parent chain.
     */
    public static final int STYLE_TAG = R.id.admin_dress_style_tag;
    /**
     * Admin text, secondary text and accent colors. inkColor, softInkColor and accentColor return
     * them when the style is admin or unrecognized.
     */
    public static final int BUBBLE_INK = Color.rgb(75, 41, 66);
    public static final int SOFT_INK = Color.rgb(118, 82, 110);
    public static final int ACCENT = Color.rgb(195, 63, 132);
    /**
     * Admin ring colors. ringPalettes blends PINK, PEACH, BLUE, PURPLE toward PURPLE, PINK, PEACH,
     * BLUE, so each ring stop drifts into the color of the stop before it.
     */
    private static final int PINK = Color.rgb(255, 143, 199);
    private static final int PEACH = Color.rgb(255, 224, 130);
    private static final int BLUE = Color.rgb(140, 231, 255);
    private static final int PURPLE = Color.rgb(182, 156, 255);
    /**
     * Built once during class initialization. normalizeStyle accepts any key of this map, and
     * every color helper handles public themes generically, so adding an entry is enough to
     * support a new public theme name.
     */
    private static final Map<String, PublicTheme> PUBLIC_THEMES = buildPublicThemes();

    private static Map<String, PublicTheme> buildPublicThemes() {
        // Keys are compared with trimmed, lower-cased input, so they must be lower case. Each
        // value holds ten packed ARGB ints in constructor order: three light card stops, ink, soft
        // ink, accent, border, and three dark stops. The ints are negative because the alpha byte
        // sets the int's sign bit.
        Map<String, PublicTheme> map = new HashMap<>();
        map.put("aurora", new PublicTheme(-720903, -1705729, -791297, -14396072, -10780795, -14185334, -7611950, -15582405, -15254709, -14209974));
        map.put("sunset", new PublicTheme(-1295, -6182, -7704, -9487567, -6985635, -2724023, -871523, -11653080, -11850955, -10667228));
        map.put("mint", new PublicTheme(-458757, -2230295, -1048585, -14132155, -10188680, -13461652, -6563911, -15189203, -14664138, -14075601));
        map.put("lemon", new PublicTheme(-267, -3143, -1572, -10334177, -7636667, -4617196, -1652125, -12238817, -12764382, -11516380));
        map.put("lavender", new PublicTheme(-263937, -1252353, -3078, -11255955, -8623726, -8298322, -3624221, -13096117, -12833196, -12112571));
        map.put("peach", new PublicTheme(-1547, -6697, -6675, -9355980, -6657184, -2527650, -1068123, -11850453, -12113100, -11520472));
        map.put("rose", new PublicTheme(-1799, -7447, -598811, -9358776, -7052683, -4699536, -1529925, -11852748, -12114630, -11456196));
        map.put("starry", new PublicTheme(-525825, -1775105, -1116161, -13812109, -10127968, -11638605, -5654300, -14735031, -14670266, -14404526));
        map.put("coffee", new PublicTheme(-1292, -858926, -1386559, -11585234, -8624550, -7775425, -3166579, -12767705, -13030620, -12307674));
        map.put("ink", new PublicTheme(-131590, -1117714, -1709080, -13616324, -9931659, -11376021, -4602430, -14144211, -14341333, -13617868));
        map.put("candy", new PublicTheme(-1795, -7182, -1705729, -9749664, -7050359, -3190885, -1070383, -12244417, -12964790, -14140598));
        map.put("forest", new PublicTheme(-459529, -2102048, -1116951, -13741765, -10060435, -11765416, -5716818, -14665686, -14403539, -13943766));
        map.put("snow", new PublicTheme(-262657, -1444353, -788485, -12823704, -9337963, -9398350, -4730398, -14010554, -14142142, -13616312));
        map.put("coral", new PublicTheme(-1547, -6696, -1443329, -9420235, -6918558, -2265776, -1199457, -12046807, -12702672, -14140089));
        map.put("cream", new PublicTheme(-523, -3894, -464167, -10333903, -7636649, -4353721, -2112627, -12568540, -12437726, -11912666));
        map.put("midnight", new PublicTheme(-526081, -1578242, -2104072, -13419162, -9735277, -10918497, -5392932, -14801592, -14539710, -14340784));
        map.put("jade", new PublicTheme(-458757, -2100505, -1116175, -13673143, -9928074, -11826839, -6632013, -14664912, -14337487, -14009039));
        map.put("berry", new PublicTheme(-1797, -466965, -1056513, -10015415, -7314821, -5686416, -2121539, -12442566, -13032124, -12179915));
        map.put("fairy", new PublicTheme(-132609, -859137, -1575169, -10994576, -8361580, -7118667, -3230747, -13096886, -13424563, -14140853));
        map.put("silver", new PublicTheme(-262657, -1446155, -788742, -12562848, -9142130, -8746082, -4339500, -13945534, -13682879, -13420222));
        // Nothing writes to the map after this point; all later access is lookup only.
        return Collections.unmodifiableMap(map);
    }

    /**
     * Immutable color set for one public theme. cardA to cardC feed the light card, comment, chat
     * and ring colors. darkA to darkC supply the night profile palette, which rotates between its
     * two ends.
     */
    private static final class PublicTheme {
        final int cardA, cardB, cardC, ink, softInk, accent, border;
        final int darkA, darkB, darkC;
        PublicTheme(int cardA, int cardB, int cardC, int ink, int softInk, int accent, int border,
                    int darkA, int darkB, int darkC) {
            this.cardA = cardA; this.cardB = cardB; this.cardC = cardC;
            this.ink = ink; this.softInk = softInk; this.accent = accent; this.border = border;
            this.darkA = darkA; this.darkB = darkB; this.darkC = darkC;
        }
    }

    /**
     * Returns null for any string that is not a public theme key, including the seven named
     * styles. Every caller checks for null before it reads a field.
     */
    private static PublicTheme publicTheme(String style) {
        return PUBLIC_THEMES.get(style);
    }

    private AdminDress() {}

    /**
     * Admin-dressed avatar; identical to passing STYLE_ADMIN.
     */
    public static FrameLayout decorateAvatar(Context context, View avatar, int sizeDp) {
        return decorateAvatar(context, avatar, sizeDp, STYLE_ADMIN);
    }

    /**
     * sizeDp is the avatar size in dp. The returned frame is sizeDp + 8 dp square, so for sizeDp
     * 48 the frame is 56 dp. The white border sits 4 dp inside it (48 dp), and its 2 dp padding
     * leaves a 44 dp circle for the avatar. Animators run only while the frame is attached to a
     * window.
     */
    public static FrameLayout decorateAvatar(Context context, View avatar, int sizeDp,
                                             String style) {
        // Null or unknown style becomes admin here, so every branch below sees one of the
        // recognized keys.
        final String theme = normalizeStyle(style, true);
        FrameLayout wrap = new FrameLayout(context);
        // Ornaments use negative margins and rotation and must draw past their own bounds.
        // Clipping is therefore turned off on this frame here, and on its parent once it is
        // attached.
        wrap.setClipChildren(false);
        wrap.setClipToPadding(false);

        // The ring is the bottom layer and fills the whole frame. Its gradient stops are replaced
        // on every frame of the ring color animation.
        final GradientDrawable ring = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                ringColors(theme));
        ring.setShape(GradientDrawable.OVAL);
        View ringView = new View(context);
        ringView.setBackground(ring);
        wrap.addView(ringView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // White oval inset 4 dp from the ring, with 2 dp padding. This leaves a white gap between
        // the ring and the avatar.
        FrameLayout whiteBorder = new FrameLayout(context);
        GradientDrawable white = new GradientDrawable();
        white.setShape(GradientDrawable.OVAL);
        white.setColor(Color.WHITE);
        whiteBorder.setBackground(white);
        whiteBorder.setPadding(dp(context, 2), dp(context, 2),
                dp(context, 2), dp(context, 2));
        FrameLayout.LayoutParams borderParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        borderParams.setMargins(dp(context, 4), dp(context, 4),
                dp(context, 4), dp(context, 4));
        wrap.addView(whiteBorder, borderParams);

        FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        avatarParams.gravity = Gravity.CENTER;
        // The avatar is added into the white border. Like any addView, this throws if the avatar
        // already has a parent.
        whiteBorder.addView(avatar, avatarParams);
        // Holds every animator for this avatar, so the attach listener can start and cancel them
        // together.
        final List<ValueAnimator> animations = new ArrayList<>();
        // Runs from 0 to 1 and back over 3.6 s each way, forever. Each frame blends the two ring
        // palettes stop by stop.
        ValueAnimator ringColorAnim = ValueAnimator.ofFloat(0f, 1f);
        ringColorAnim.setDuration(3600L);
        ringColorAnim.setRepeatCount(ValueAnimator.INFINITE);
        ringColorAnim.setRepeatMode(ValueAnimator.REVERSE);
        final ArgbEvaluator argb = new ArgbEvaluator();
        final int[][] palettes = ringPalettes(theme);
        // A fresh array is allocated per frame and handed to setColors. palettes[1] must be at
        // least as long as palettes[0]. Example for admin at fraction 0.5: the first stop is
        // halfway between PINK and PURPLE.
        ringColorAnim.addUpdateListener(animation -> {
            float fraction = (Float) animation.getAnimatedValue();
            int[] blended = new int[palettes[0].length];
            for (int i = 0; i < blended.length; i++) {
                blended[i] = (int) argb.evaluate(fraction, palettes[0][i], palettes[1][i]);
            }
            ring.setColors(blended);
        });
        animations.add(ringColorAnim);
        // After normalization the theme always matches one of these branches. Only admin gets
        // animated badges and a spinning ring; the others add static ornaments.
        if (STYLE_ADMIN.equals(theme)) {
            addAdminAvatarBadges(context, wrap, animations);
            // Rotating the ring view turns its gradient around the avatar, while the color
            // animator changes the stops. One full turn takes 6.2 s at constant speed.
            ObjectAnimator spin = ObjectAnimator.ofFloat(ringView, View.ROTATION, 0f, 360f);
            spin.setDuration(6200L);
            spin.setRepeatCount(ValueAnimator.INFINITE);
            spin.setInterpolator(new LinearInterpolator());
            animations.add(spin);
        } else if (STYLE_SACRED.equals(theme)) {
            addSacredAvatarBadge(context, wrap, sizeDp);
        } else if (STYLE_BUNNY.equals(theme)) {
            addBunnyAvatarOrnaments(context, wrap, sizeDp);
        } else if (STYLE_CAT.equals(theme)) {
            addCatAvatarOrnaments(context, wrap, sizeDp);
        } else if (STYLE_MIST.equals(theme)) {
            addMistAvatarOrnaments(context, wrap, sizeDp);
        } else if (STYLE_OCEAN.equals(theme)) {
            addOceanAvatarOrnaments(context, wrap, sizeDp);
        } else if (STYLE_SAKURA.equals(theme)) {
            addSakuraAvatarOrnaments(context, wrap, sizeDp);
        } else if (publicTheme(theme) != null) {
            addPublicAvatarOrnament(context, wrap, sizeDp, publicTheme(theme));
        }
        // Attach and detach can happen more than once, for example when a list re-adds the view.
        // Animators therefore start on each attach and are cancelled on each detach.
        wrap.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Children drawn outside this frame are still clipped by its parent unless the
                // parent's clipping is disabled as well.
                if (v.getParent() instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) v.getParent();
                    parent.setClipChildren(false);
                    parent.setClipToPadding(false);
                }
                // Starting here rather than at creation keeps the animators idle while the view is
                // off screen.
                startAnimations(animations);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                cancelAnimations(animations);
            }
        });

        // Sized with LinearLayout params at sizeDp + 8 dp square; at density 2 with sizeDp 48 that
        // is 112 px.
        wrap.setLayoutParams(new LinearLayout.LayoutParams(
                dp(context, sizeDp + 8), dp(context, sizeDp + 8)));
        // Tags the whole avatar frame as frozen with its normalized style.
        freezeTheme(wrap, theme);
        return wrap;
    }

    /**
     * Admin-dressed post card.
     */
    public static void stylePostCard(LinearLayout card) {
        stylePostCard(card, STYLE_ADMIN);
    }

    /**
     * Flat preview of a style's post colors. It has uniform 14 dp corners and a 1 dp border, but
     * none of the ornament row, padding or elevation that stylePostCard adds.
     */
    public static void styleDressPreview(LinearLayout preview, String style) {
        String requested = normalizeStyle(style, true);
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                postColors(requested));
        background.setCornerRadius(dp(preview.getContext(), 14));
        background.setStroke(dp(preview.getContext(), 1), borderColor(requested));
        preview.setBackground(background);
        freezeTheme(preview, requested);
    }

    /**
     * Replaces the card's background, elevation and padding. For sacred, cat and public themes it
     * also appends an ornament row to the card, so each call adds another row.
     */
    public static void stylePostCard(LinearLayout card, String style) {
        final String theme = normalizeStyle(style, true);
        final float radius = dp(card.getContext(), 27);
        // The eight radii are x/y pairs for top-left, top-right, bottom-right and bottom-left.
        // Three corners get 27 dp and the bottom-left gets 9 dp.
        float[] radii = new float[]{radius, radius, radius, radius, radius, radius, dp(card.getContext(), 9), dp(card.getContext(), 9)};

        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                postColors(theme));
        background.setCornerRadii(radii);
        // Post cards get a 2 dp border, twice the width used on comment cards and chat bubbles.
        background.setStroke(dp(card.getContext(), 2), borderColor(theme));
        card.setBackground(background);
        card.setElevation(dp(card.getContext(), 4));
        card.setPadding(dp(card.getContext(), 18), dp(card.getContext(), 17),
                dp(card.getContext(), 18), dp(card.getContext(), 14));
        // Only these themes get a symbol row; bunny, mist, ocean, sakura and admin cards stay
        // plain.
        if (STYLE_SACRED.equals(theme) || STYLE_CAT.equals(theme) || publicTheme(theme) != null) {
            addCardOrnament(card, theme);
        }
        freezeTheme(card, theme);
    }

    public static void styleCommentCard(LinearLayout card) {
        styleCommentCard(card, STYLE_ADMIN);
    }

    /**
     * Comment card with the style's comment colors, a 1 dp border and 2 dp elevation. Unlike
     * stylePostCard, it leaves padding unchanged and adds no ornament.
     */
    public static void styleCommentCard(LinearLayout card, String style) {
        final String theme = normalizeStyle(style, true);
        final float radius = dp(card.getContext(), 18);
        // Same corner pattern as post cards, scaled down: 18 dp on three corners and 6 dp at
        // bottom-left.
        float[] radii = new float[]{radius, radius, radius, radius, radius, radius, dp(card.getContext(), 6), dp(card.getContext(), 6)};

        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                commentColors(theme));
        background.setCornerRadii(radii);
        background.setStroke(dp(card.getContext(), 1), borderColor(theme));
        card.setBackground(background);
        card.setElevation(dp(card.getContext(), 2));
        freezeTheme(card, theme);
    }

    public static void styleBubble(TextView content) {
        styleBubble(content, STYLE_ADMIN);
    }

    /**
     * Styles the text view itself rather than a container. It removes any background, sets the
     * theme's ink color, and adds 8 dp top and 5 dp bottom padding with 2 dp at the sides.
     */
    public static void styleBubble(TextView content, String style) {
        String theme = normalizeStyle(style, true);
        content.setBackground(null);
        content.setTextColor(inkColor(theme));
        content.setPadding(dp(content.getContext(), 2), dp(content.getContext(), 8),
                dp(content.getContext(), 2), dp(content.getContext(), 5));
        freezeTheme(content, theme);
    }

    public static void styleChatBubble(LinearLayout bubble,
                                       boolean mine) {
        styleChatBubble(bubble, mine, STYLE_ADMIN);
    }

    /**
     * mine selects a three-stop gradient for the user's own bubble and a two-stop gradient for
     * other bubbles. Corners, border and elevation are the same for both.
     */
    public static void styleChatBubble(LinearLayout bubble,
                                       boolean mine, String style) {
        final String theme = normalizeStyle(style, true);
        final float radius = dp(bubble.getContext(), 17);
        // 17 dp on three corners and 6 dp at bottom-left, matching the comment card shape.
        float[] radii = new float[]{radius, radius, radius, radius, radius, radius, dp(bubble.getContext(), 6), dp(bubble.getContext(), 6)};

        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                chatColors(theme, mine));
        background.setCornerRadii(radii);
        background.setStroke(dp(bubble.getContext(), 1), borderColor(theme));
        bubble.setBackground(background);
        bubble.setElevation(dp(bubble.getContext(), 2));
        freezeTheme(bubble, theme);
    }

    public static void styleCommentBubble(TextView content) {
        styleCommentBubble(content, STYLE_ADMIN);
    }

    /**
     * Same treatment as styleBubble, with tighter padding: 5 dp top, 3 dp bottom, 1 dp at the
     * sides.
     */
    public static void styleCommentBubble(TextView content, String style) {
        String theme = normalizeStyle(style, true);
        content.setBackground(null);
        content.setTextColor(inkColor(theme));
        content.setPadding(dp(content.getContext(), 1), dp(content.getContext(), 5),
                dp(content.getContext(), 1), dp(content.getContext(), 3));
        freezeTheme(content, theme);
    }

    public static void styleProfileCard(LinearLayout card) {
        styleProfileCard(card, STYLE_ADMIN);
    }

    /**
     * Static rounded profile background in the day post colors. animateProfileBackground builds
     * its own background on every frame instead.
     */
    public static void styleProfileCard(LinearLayout card, String style) {
        String theme = normalizeStyle(style, true);
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                profileDayColors(theme));
        background.setCornerRadius(dp(card.getContext(), 22));
        background.setStroke(dp(card.getContext(), 1), borderColor(theme));
        card.setBackground(background);
        freezeTheme(card, theme);
    }

    public static void animateProfileBackground(LinearLayout card) {
        animateProfileBackground(card, STYLE_ADMIN);
    }

    /**
     * Only the exact string "day" from ThemeManager.resolveMode selects the light palettes; any
     * other value selects the dark ones.
     */
    public static void animateProfileBackground(LinearLayout card, String style) {
        String theme = normalizeStyle(style, true);
        boolean day = "day".equals(ThemeManager.resolveMode(card.getContext()));
        int[][] palettes = profilePalettes(theme, day);
        animateProfileBackground(card, palettes, day, theme);
    }

    /** Animates with the style's light palettes regardless of the day/night mode. */
    public static void animatePublicProfileBackground(LinearLayout card) {
        animatePublicProfileBackground(card, STYLE_ADMIN);
    }

    public static void animatePublicProfileBackground(LinearLayout card, String style) {
        String theme = normalizeStyle(style, true);
        // Always uses the light post-to-comment palettes and passes day as true.
        animateProfileBackground(card, profilePublicPalettes(theme), true, theme);
    }

    /**
     * Blends three gradient stops from palettes[0] to palettes[1] and back over 7.2 s each way.
     * Each frame rebuilds a 22 dp rounded background with the style's 1 dp border. Both palette
     * rows must hold at least three colors.
     */
    private static void animateProfileBackground(LinearLayout card, int[][] palettes,
                                                 boolean day,
                                                 String style) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(7200L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        ArgbEvaluator evaluator = new ArgbEvaluator();
        // Example at t = 0.25: each stop is a quarter of the way from palettes[0][i] to
        // palettes[1][i], channel by channel in ARGB.
        animator.addUpdateListener(animation -> {
            float t = (Float) animation.getAnimatedValue();
            int[] from = palettes[0];
            int[] to = palettes[1];
            int[] blended = new int[3];
            for (int i = 0; i < blended.length; i++) {
                blended[i] = (int) evaluator.evaluate(t, from[i], to[i]);
            }
            GradientDrawable background = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR, blended);
            background.setCornerRadius(dp(card.getContext(), 22));
            background.setStroke(dp(card.getContext(), 1), borderColor(style));
            card.setBackground(background);
        });
        // The loop runs only while the card is attached. Detaching cancels it, and the next attach
        // starts it again.
        card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                animator.start();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                animator.cancel();
            }
        });
        // Tags the card with the style passed in; both public callers have already normalized it.
        freezeTheme(card, style);
    }

    /**
     * Trims and lower-cases with the default locale, then accepts only the seven named styles and
     * the public theme keys. Example: " Ocean " becomes "ocean". Null or an unlisted name becomes
     * "admin" when officialAsDefault is true, or "" when it is false.
     */
    public static String normalizeStyle(String style, boolean officialAsDefault) {
        // Null is treated as an empty string, which matches no key and falls through to the
        // default.
        String requested = style == null ? "" : style.trim().toLowerCase();
        if (STYLE_ADMIN.equals(requested) || STYLE_SACRED.equals(requested)
                || STYLE_BUNNY.equals(requested) || STYLE_CAT.equals(requested)
                || STYLE_MIST.equals(requested) || STYLE_OCEAN.equals(requested)
                || STYLE_SAKURA.equals(requested) || PUBLIC_THEMES.containsKey(requested)) {
            return requested;
        }
        return officialAsDefault ? STYLE_ADMIN : "";
    }

    /**
     * Every public color lookup normalizes first, so unrecognized input gets the admin result.
     * Public themes are checked before the named styles.
     */
    public static int inkColor(String style) {
        String theme = normalizeStyle(style, true);
        PublicTheme publicTheme = publicTheme(theme);
        if (publicTheme != null) return publicTheme.ink;
        if (STYLE_SACRED.equals(theme)) return Color.rgb(60, 44, 37);
        if (STYLE_BUNNY.equals(theme)) return Color.rgb(52, 65, 74);
        if (STYLE_CAT.equals(theme)) return Color.rgb(37, 39, 42);
        if (STYLE_MIST.equals(theme)) return Color.rgb(69, 87, 98);
        if (STYLE_OCEAN.equals(theme)) return Color.rgb(36, 84, 99);
        if (STYLE_SAKURA.equals(theme)) return Color.rgb(98, 57, 78);
        return BUBBLE_INK;
    }

    /**
     * Secondary text color, chosen with the same public-first order as inkColor.
     */
    public static int softInkColor(String style) {
        String theme = normalizeStyle(style, true);
        PublicTheme publicTheme = publicTheme(theme);
        if (publicTheme != null) return publicTheme.softInk;
        if (STYLE_SACRED.equals(theme)) return Color.rgb(116, 96, 79);
        if (STYLE_BUNNY.equals(theme)) return Color.rgb(100, 116, 125);
        if (STYLE_CAT.equals(theme)) return Color.rgb(98, 102, 106);
        if (STYLE_MIST.equals(theme)) return Color.rgb(116, 134, 145);
        if (STYLE_OCEAN.equals(theme)) return Color.rgb(82, 120, 132);
        if (STYLE_SAKURA.equals(theme)) return Color.rgb(143, 101, 121);
        return SOFT_INK;
    }

    /**
     * Accent color, chosen with the same public-first order; admin and unknown styles get ACCENT.
     */
    public static int accentColor(String style) {
        String theme = normalizeStyle(style, true);
        PublicTheme publicTheme = publicTheme(theme);
        if (publicTheme != null) return publicTheme.accent;
        if (STYLE_SACRED.equals(theme)) return Color.rgb(115, 39, 56);
        if (STYLE_BUNNY.equals(theme)) return Color.rgb(97, 121, 133);
        if (STYLE_CAT.equals(theme)) return Color.rgb(48, 51, 55);
        if (STYLE_MIST.equals(theme)) return Color.rgb(87, 111, 125);
        if (STYLE_OCEAN.equals(theme)) return Color.rgb(45, 119, 140);
        if (STYLE_SAKURA.equals(theme)) return Color.rgb(178, 79, 123);
        return ACCENT;
    }

    /**
     * Public themes reuse their first card stop as the tag fill. Admin and unknown styles get a
     * fixed light color.
     */
    public static int tagBackgroundColor(String style) {
        String theme = normalizeStyle(style, true);
        PublicTheme publicTheme = publicTheme(theme);
        if (publicTheme != null) return publicTheme.cardA;
        if (STYLE_SACRED.equals(theme)) return Color.rgb(248, 237, 201);
        if (STYLE_BUNNY.equals(theme)) return Color.rgb(245, 249, 250);
        if (STYLE_CAT.equals(theme)) return Color.rgb(241, 243, 244);
        if (STYLE_MIST.equals(theme)) return Color.rgb(239, 245, 247);
        if (STYLE_OCEAN.equals(theme)) return Color.rgb(225, 250, 251);
        if (STYLE_SAKURA.equals(theme)) return Color.rgb(255, 235, 243);
        return Color.rgb(255, 238, 247);
    }

    public static String label(String style) {
        return "限定装扮";
    }

    /**
     * Normalizes without the admin default, so unknown input becomes "" and returns false. Only
     * admin, sacred, bunny and cat return true; mist, ocean, sakura and every public theme return
     * false.
     */
    public static boolean isCustomStyle(String style) {
        String theme = normalizeStyle(style, false);
        return STYLE_ADMIN.equals(theme) || STYLE_SACRED.equals(theme)
                || STYLE_BUNNY.equals(theme) || STYLE_CAT.equals(theme);
    }

    /**
     * Three gradient stops for post cards, also used for the day profile. It expects an already
     * normalized key; any other string falls through to the admin stops.
     */
    private static int[] postColors(String style) {
        PublicTheme publicTheme = publicTheme(style);
        if (publicTheme != null) return new int[]{publicTheme.cardA, publicTheme.cardB, publicTheme.cardC};
        if (STYLE_SACRED.equals(style)) {
            return new int[]{Color.rgb(251, 247, 237), Color.rgb(234, 223, 206), Color.rgb(248, 241, 229)};
        }
        if (STYLE_BUNNY.equals(style)) {
            return new int[]{Color.WHITE, Color.rgb(251, 252, 253), Color.rgb(241, 244, 245)};
        }
        if (STYLE_CAT.equals(style)) {
            return new int[]{Color.WHITE, Color.rgb(247, 248, 248), Color.rgb(236, 238, 239)};
        }
        if (STYLE_MIST.equals(style)) {
            return new int[]{Color.rgb(254, 254, 254), Color.rgb(245, 248, 249), Color.rgb(232, 238, 241)};
        }
        if (STYLE_OCEAN.equals(style)) {
            return new int[]{Color.rgb(246, 255, 255), Color.rgb(223, 247, 248), Color.rgb(210, 237, 247)};
        }
        if (STYLE_SAKURA.equals(style)) {
            return new int[]{Color.rgb(255, 250, 251), Color.rgb(255, 238, 245), Color.rgb(255, 245, 233)};
        }
        return new int[]{Color.rgb(255, 242, 250), Color.rgb(255, 249, 223), Color.rgb(237, 251, 255)};
    }

    /**
     * Builds a layered card background. The bottom layer is the bunny gradient with its border.
     * Above it is a repeating tile of two bunnies, two snowflakes and two dots, and a faint white
     * veil sits on top. radii and strokeWidth (in dp) should match the card's corners and border.
     */
    private static Drawable bunnyPatternBackground(
            Context context, float[] radii, int strokeWidth) {
        // Tile edge in px. Every position and size below is a fraction of it, so the pattern
        // scales with screen density.
        int tile = Math.max(dp(context, 64), dp(context, 78));
        Bitmap bitmap = Bitmap.createBitmap(tile, tile, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(Color.argb(175, 255, 255, 255));
        Paint eye = new Paint(Paint.ANTI_ALIAS_FLAG);
        eye.setColor(Color.argb(145, 120, 136, 143));
        // Two bunnies at different scales. With a 78 px tile, the first has s = 78/72 ≈ 1.08 and a
        // head radius of about 18.4 px; the second has s ≈ 0.82.
        drawBunny(canvas, bg, eye, tile * 0.35f, tile * 0.38f, tile / 72f);
        drawBunny(canvas, bg, eye, tile * 0.76f, tile * 0.73f, tile / 95f);

        Paint sparkle = new Paint(Paint.ANTI_ALIAS_FLAG);
        sparkle.setColor(Color.argb(175, 255, 255, 255));
        // Stroke width is at least 1 px, even on a small tile.
        sparkle.setStrokeWidth(Math.max(1f, tile / 75f));
        sparkle.setStyle(Paint.Style.STROKE);
        drawSnowflake(canvas, sparkle, tile * 0.77f, tile * 0.22f, tile * 0.07f);
        drawSnowflake(canvas, sparkle, tile * 0.18f, tile * 0.82f, tile * 0.05f);
        sparkle.setStyle(Paint.Style.FILL);
        canvas.drawCircle(tile * 0.13f, tile * 0.20f, tile * 0.015f, sparkle);
        canvas.drawCircle(tile * 0.90f, tile * 0.52f, tile * 0.012f, sparkle);

        BitmapDrawable texture = new BitmapDrawable(context.getResources(), bitmap);
        // REPEAT on both axes tiles the bitmap across the whole card instead of stretching it.
        texture.setTileModeXY(Shader.TileMode.REPEAT,
                Shader.TileMode.REPEAT);
        GradientDrawable base = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                postColors(STYLE_BUNNY));
        base.setCornerRadii(radii);
        base.setStroke(dp(context, strokeWidth), borderColor(STYLE_BUNNY));
        GradientDrawable veil = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.argb(62, 255, 255, 255), Color.argb(18, 255, 255, 255)});
        veil.setCornerRadii(radii);
        // Layers draw in array order: gradient first, then texture, then veil.
        return new LayerDrawable(new Drawable[]{base, texture, veil});
    }

    /**
     * Draws one bunny centered at (cx, cy) and scaled by s. Two ears are ovals rotated about the
     * center, then come the head circle, two eyes and a nose in the detail paint.
     */
    private static void drawBunny(Canvas canvas, Paint face, Paint detail,
                                  float cx, float cy, float s) {
        float head = 17f * s;
        float earW = 10f * s;
        float earH = 23f * s;
        // save and restore keep each ear's rotation from affecting anything drawn later.
        canvas.save();
        canvas.rotate(-14f, cx, cy);
        canvas.drawOval(cx - head * 0.55f - earW * 0.55f, cy - head - earH * 0.58f,
                cx - head * 0.55f + earW * 0.55f, cy - head + earH * 0.42f, face);
        canvas.restore();
        canvas.save();
        canvas.rotate(15f, cx, cy);
        canvas.drawOval(cx + head * 0.55f - earW * 0.55f, cy - head - earH * 0.58f,
                cx + head * 0.55f + earW * 0.55f, cy - head + earH * 0.42f, face);
        canvas.restore();
        // The head is drawn after the ears so it covers their lower ends.
        canvas.drawCircle(cx, cy, head, face);
        canvas.drawCircle(cx - head * 0.34f, cy - head * 0.08f, s * 1.7f, detail);
        canvas.drawCircle(cx + head * 0.34f, cy - head * 0.08f, s * 1.7f, detail);
        canvas.drawCircle(cx, cy + head * 0.18f, s * 1.2f, detail);
    }

    /**
     * Draws four strokes through the center. The diagonals use 0.70 of the radius on each axis, so
     * their ends lie 0.70 × √2 ≈ 0.99 radius from the center, matching the straight arms.
     */
    private static void drawSnowflake(Canvas canvas, Paint paint,
                                      float cx, float cy, float radius) {
        canvas.drawLine(cx - radius, cy, cx + radius, cy, paint);
        canvas.drawLine(cx, cy - radius, cx, cy + radius, paint);
        canvas.drawLine(cx - radius * 0.70f, cy - radius * 0.70f,
                cx + radius * 0.70f, cy + radius * 0.70f, paint);
        canvas.drawLine(cx - radius * 0.70f, cy + radius * 0.70f,
                cx + radius * 0.70f, cy - radius * 0.70f, paint);
    }

    /**
     * Comment-card stops, slightly different from postColors. They also form the second row of the
     * day profile palettes.
     */
    private static int[] commentColors(String style) {
        PublicTheme publicTheme = publicTheme(style);
        if (publicTheme != null) return new int[]{publicTheme.cardA, publicTheme.cardB, publicTheme.cardC};
        if (STYLE_SACRED.equals(style)) {
            return new int[]{Color.rgb(251, 246, 235), Color.rgb(233, 221, 202), Color.rgb(247, 239, 225)};
        }
        if (STYLE_BUNNY.equals(style)) {
            return new int[]{Color.WHITE, Color.rgb(247, 249, 250), Color.rgb(237, 242, 243)};
        }
        if (STYLE_CAT.equals(style)) {
            return new int[]{Color.WHITE, Color.rgb(245, 246, 246), Color.rgb(233, 235, 236)};
        }
        if (STYLE_MIST.equals(style)) {
            return new int[]{Color.WHITE, Color.rgb(244, 248, 249), Color.rgb(231, 238, 241)};
        }
        if (STYLE_OCEAN.equals(style)) {
            return new int[]{Color.rgb(248, 255, 255), Color.rgb(220, 246, 247), Color.rgb(209, 237, 247)};
        }
        if (STYLE_SAKURA.equals(style)) {
            return new int[]{Color.rgb(255, 250, 251), Color.rgb(255, 237, 244), Color.rgb(255, 244, 233)};
        }
        return new int[]{Color.rgb(255, 240, 248), Color.rgb(255, 249, 223), Color.rgb(239, 251, 255)};
    }

    /**
     * Own bubbles get three stops and other bubbles get two. For public themes, both start from
     * cardA and cardB.
     */
    private static int[] chatColors(String style, boolean mine) {
        PublicTheme publicTheme = publicTheme(style);
        if (publicTheme != null) {
            return mine ? new int[]{publicTheme.cardA, publicTheme.cardB, publicTheme.cardC}
                    : new int[]{publicTheme.cardA, publicTheme.cardB};
        }
        if (STYLE_SACRED.equals(style)) {
            return mine
                    ? new int[]{Color.rgb(245, 235, 218), Color.rgb(230, 216, 195), Color.rgb(251, 245, 232)}
                    : new int[]{Color.rgb(250, 245, 234), Color.rgb(233, 222, 206)};
        }
        if (STYLE_BUNNY.equals(style)) {
            return mine
                    ? new int[]{Color.WHITE, Color.rgb(247, 249, 250), Color.rgb(237, 242, 243)}
                    : new int[]{Color.WHITE, Color.rgb(242, 245, 246)};
        }
        if (STYLE_CAT.equals(style)) {
            return mine
                    ? new int[]{Color.WHITE, Color.rgb(246, 247, 247), Color.rgb(233, 235, 236)}
                    : new int[]{Color.WHITE, Color.rgb(243, 245, 245)};
        }
        if (STYLE_MIST.equals(style)) {
            return mine
                    ? new int[]{Color.WHITE, Color.rgb(244, 248, 249), Color.rgb(232, 238, 241)}
                    : new int[]{Color.WHITE, Color.rgb(239, 244, 246)};
        }
        if (STYLE_OCEAN.equals(style)) {
            return mine
                    ? new int[]{Color.rgb(248, 255, 255), Color.rgb(220, 246, 247), Color.rgb(210, 237, 247)}
                    : new int[]{Color.rgb(248, 255, 255), Color.rgb(224, 245, 246)};
        }
        if (STYLE_SAKURA.equals(style)) {
            return mine
                    ? new int[]{Color.rgb(255, 250, 251), Color.rgb(255, 237, 244), Color.rgb(255, 244, 233)}
                    : new int[]{Color.rgb(255, 250, 251), Color.rgb(255, 239, 245)};
        }
        return mine
                ? new int[]{Color.rgb(255, 230, 242), Color.rgb(255, 248, 202), Color.rgb(226, 245, 255)}
                : new int[]{Color.rgb(255, 242, 249), Color.rgb(241, 249, 255)};
    }

    /**
     * Border stroke color for cards, bubbles and the profile background; the profile animation
     * reads it on every frame.
     */
    private static int borderColor(String style) {
        PublicTheme publicTheme = publicTheme(style);
        if (publicTheme != null) return publicTheme.border;
        if (STYLE_SACRED.equals(style)) return Color.rgb(166, 132, 76);
        if (STYLE_BUNNY.equals(style)) return Color.rgb(195, 208, 214);
        if (STYLE_CAT.equals(style)) return Color.rgb(151, 155, 158);
        if (STYLE_MIST.equals(style)) return Color.rgb(196, 214, 222);
        if (STYLE_OCEAN.equals(style)) return Color.rgb(118, 201, 211);
        if (STYLE_SAKURA.equals(style)) return Color.rgb(239, 169, 197);
        return Color.rgb(239, 142, 190);
    }

    /**
     * Starting ring colors. Mist has three stops and every other style has four; ringPalettes
     * keeps each style's end row the same length.
     */
    private static int[] ringColors(String style) {
        PublicTheme publicTheme = publicTheme(style);
        if (publicTheme != null) {
            // Public rings start at accent, cardA, border, cardB. The end row swaps accent and
            // border, so those two stops trade colors over each cycle.
            return new int[]{publicTheme.accent, publicTheme.cardA,
                    publicTheme.border, publicTheme.cardB};
        }
        if (STYLE_SACRED.equals(style)) {
            return new int[]{Color.rgb(128, 104, 63), Color.rgb(232, 215, 169),
                    Color.rgb(141, 39, 56), Color.rgb(201, 173, 115)};
        }
        if (STYLE_BUNNY.equals(style)) {
            return new int[]{Color.WHITE, Color.rgb(214, 229, 235),
                    Color.rgb(232, 203, 215), Color.WHITE};
        }
        if (STYLE_CAT.equals(style)) {
            return new int[]{Color.rgb(248, 248, 244), Color.rgb(178, 184, 187),
                    Color.rgb(58, 56, 62), Color.rgb(14, 14, 17)};
        }
        if (STYLE_MIST.equals(style)) {
            return new int[]{
                    Color.rgb(252, 254, 254),
                    Color.rgb(217, 228, 233),
                    Color.rgb(238, 243, 245)
            };
        }
        if (STYLE_OCEAN.equals(style)) {
            return new int[]{
                    Color.rgb(142, 229, 231),
                    Color.rgb(244, 255, 255),
                    Color.rgb(118, 191, 230),
                    Color.rgb(191, 247, 223)
            };
        }
        if (STYLE_SAKURA.equals(style)) {
            return new int[]{
                    Color.rgb(248, 198, 216),
                    Color.rgb(255, 246, 250),
                    Color.rgb(239, 175, 201),
                    Color.rgb(255, 228, 216)
            };
        }
        return new int[]{PINK, PEACH, BLUE, PURPLE};
    }

    /**
     * Returns the {start, end} rows for the avatar ring animator. Each end row pairs stop by stop
     * with the start row from ringColors.
     */
    private static int[][] ringPalettes(String style) {
        int[] first = ringColors(style);
        int[] second;
        PublicTheme publicTheme = publicTheme(style);
        if (publicTheme != null) {
            second = new int[]{publicTheme.border, publicTheme.cardB,
                    publicTheme.accent, publicTheme.cardC};
        } else if (STYLE_SACRED.equals(style)) {
            second = new int[]{Color.rgb(99, 76, 44), Color.rgb(210, 188, 138),
                    Color.rgb(115, 35, 49), Color.rgb(236, 215, 162)};
        } else if (STYLE_BUNNY.equals(style)) {
            second = new int[]{Color.rgb(247, 251, 252), Color.rgb(232, 240, 243),
                    Color.rgb(245, 218, 228), Color.rgb(226, 236, 240)};
        } else if (STYLE_CAT.equals(style)) {
            second = new int[]{Color.rgb(255, 255, 252), Color.rgb(216, 219, 221),
                    Color.rgb(92, 91, 96), Color.rgb(28, 28, 31)};
        } else if (STYLE_MIST.equals(style)) {
            second = new int[]{Color.rgb(245, 250, 251), Color.rgb(190, 207, 215),
                    Color.rgb(250, 253, 254)};
        } else if (STYLE_OCEAN.equals(style)) {
            second = new int[]{Color.rgb(182, 246, 246), Color.WHITE,
                    Color.rgb(146, 213, 239), Color.rgb(220, 255, 241)};
        } else if (STYLE_SAKURA.equals(style)) {
            second = new int[]{Color.rgb(255, 220, 233), Color.rgb(255, 251, 253),
                    Color.rgb(247, 196, 214), Color.rgb(255, 238, 227)};
        } else {
            second = new int[]{PURPLE, PINK, PEACH, BLUE};
        }
        return new int[][]{first, second};
    }

    /**
     * The static profile background shares the post card stops.
     */
    private static int[] profileDayColors(String style) {
        return postColors(style);
    }

    /**
     * Day: post colors blending to comment colors. Night: public themes rotate darkA, darkB, darkC
     * into darkB, darkC, darkA, so each stop drifts toward its neighbor. Named styles and admin
     * use fixed dark pairs.
     */
    private static int[][] profilePalettes(String style, boolean day) {
        int[] dayA = postColors(style);
        int[] dayB = commentColors(style);
        if (day) return new int[][]{dayA, dayB};
        PublicTheme publicTheme = publicTheme(style);
        if (publicTheme != null) {
            return new int[][]{
                    new int[]{publicTheme.darkA, publicTheme.darkB, publicTheme.darkC},
                    new int[]{publicTheme.darkB, publicTheme.darkC, publicTheme.darkA}
            };
        }
        if (STYLE_SACRED.equals(style)) {
            return new int[][]{
                    new int[]{Color.rgb(78, 42, 51), Color.rgb(61, 37, 44), Color.rgb(48, 33, 31)},
                    new int[]{Color.rgb(72, 38, 48), Color.rgb(83, 48, 47), Color.rgb(42, 34, 32)}
            };
        }
        if (STYLE_BUNNY.equals(style)) {
            return new int[][]{
                    new int[]{Color.rgb(63, 75, 82), Color.rgb(48, 63, 72), Color.rgb(70, 83, 90)},
                    new int[]{Color.rgb(55, 68, 77), Color.rgb(74, 64, 75), Color.rgb(44, 60, 68)}
            };
        }
        if (STYLE_CAT.equals(style)) {
            return new int[][]{
                    new int[]{Color.rgb(55, 57, 60), Color.rgb(39, 41, 44), Color.rgb(58, 60, 62)},
                    new int[]{Color.rgb(43, 45, 48), Color.rgb(61, 62, 66), Color.rgb(36, 38, 40)}
            };
        }
        if (STYLE_MIST.equals(style)) {
            return new int[][]{
                    new int[]{Color.rgb(53, 64, 70), Color.rgb(44, 55, 62),
                            Color.rgb(58, 69, 75)},
                    new int[]{Color.rgb(47, 58, 65), Color.rgb(66, 76, 82),
                            Color.rgb(41, 52, 58)}
            };
        }
        if (STYLE_OCEAN.equals(style)) {
            return new int[][]{
                    new int[]{Color.rgb(28, 68, 79), Color.rgb(25, 57, 72),
                            Color.rgb(36, 81, 87)},
                    new int[]{Color.rgb(25, 62, 75), Color.rgb(39, 76, 86),
                            Color.rgb(22, 53, 67)}
            };
        }
        if (STYLE_SAKURA.equals(style)) {
            return new int[][]{
                    new int[]{Color.rgb(78, 49, 65), Color.rgb(65, 44, 59),
                            Color.rgb(82, 59, 64)},
                    new int[]{Color.rgb(70, 45, 60), Color.rgb(84, 58, 69),
                            Color.rgb(64, 49, 56)}
            };
        }
        return new int[][]{
                new int[]{Color.rgb(55, 35, 54), Color.rgb(49, 43, 67), Color.rgb(31, 58, 55)},
                new int[]{Color.rgb(42, 31, 52), Color.rgb(63, 39, 61), Color.rgb(27, 49, 52)}
        };
    }

    /**
     * Light palettes, used for public profiles whatever the current mode.
     */
    private static int[][] profilePublicPalettes(String style) {
        return new int[][]{postColors(style), commentColors(style)};
    }

    /**
     * Adds a sparkle badge at top-right and a heart badge at bottom-left. Their pulse animators go
     * into the shared list so they start and stop with the avatar.
     */
    private static void addAdminAvatarBadges(Context context, FrameLayout wrap,
                                             List<ValueAnimator> animations) {
        TextView sparkle = new TextView(context);
        sparkle.setText("✦");
        sparkle.setTextSize(10f);
        sparkle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        sparkle.setTextColor(Color.rgb(143, 68, 177));
        sparkle.setGravity(Gravity.CENTER);
        GradientDrawable sparkleBg = circle(Color.rgb(255, 246, 169));
        sparkle.setBackground(sparkleBg);
        FrameLayout.LayoutParams sparkleLp = new FrameLayout.LayoutParams(
                dp(context, 21), dp(context, 21), Gravity.END | Gravity.TOP);
        sparkleLp.setMargins(0, 0, dp(context, 1), 0);
        wrap.addView(sparkle, sparkleLp);

        TextView heart = new TextView(context);
        heart.setText("♡");
        heart.setTextSize(8f);
        heart.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        heart.setTextColor(Color.WHITE);
        heart.setGravity(Gravity.CENTER);
        GradientDrawable heartBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.rgb(255, 125, 188), Color.rgb(190, 111, 224)});
        heartBg.setShape(GradientDrawable.OVAL);
        heart.setBackground(heartBg);
        FrameLayout.LayoutParams heartLp = new FrameLayout.LayoutParams(
                dp(context, 18), dp(context, 18), Gravity.START | Gravity.BOTTOM);
        heartLp.setMargins(dp(context, 1), 0, 0, 0);
        wrap.addView(heart, heartLp);

        // Scale goes 0.82 → 1.18 → 0.82 in 1.5 s and then restarts, so one cycle is a full pulse
        // without REVERSE mode. Rotation follows scale: at 1.18 it is (1.18 − 0.82) × 90 = 32.4°,
        // and at 0.82 it is 0°.
        ValueAnimator sparkleAnim = ValueAnimator.ofFloat(0.82f, 1.18f, 0.82f);
        sparkleAnim.setDuration(1500L);
        sparkleAnim.setRepeatCount(ValueAnimator.INFINITE);
        sparkleAnim.addUpdateListener(animation -> {
            float value = (Float) animation.getAnimatedValue();
            sparkle.setScaleX(value);
            sparkle.setScaleY(value);
            sparkle.setRotation((value - 0.82f) * 90f);
        });
        // The heart pulses 0.86 → 1.12 → 0.86 over 1.8 s, a different period from the sparkle, so
        // the two badges do not pulse in step.
        ValueAnimator heartAnim = ValueAnimator.ofFloat(0.86f, 1.12f, 0.86f);
        heartAnim.setDuration(1800L);
        heartAnim.setRepeatCount(ValueAnimator.INFINITE);
        heartAnim.addUpdateListener(animation -> {
            float value = (Float) animation.getAnimatedValue();
            heart.setScaleX(value);
            heart.setScaleY(value);
        });
        animations.add(sparkleAnim);
        animations.add(heartAnim);
    }

    /**
     * avatarSize is in dp, so avatarSize × 0.32 × density is 32% of the avatar in px, with a 22 dp
     * floor. Example at density 2 and avatarSize 80: 51 px beats 44 px, so the badge is 51 px. The
     * cross bars are 56% of that long (29 px) and 14% thick (7 px, never under 2 dp).
     */
    private static void addSacredAvatarBadge(Context context, FrameLayout wrap, int avatarSize) {
        int badgeSize = Math.max(dp(context, 22), Math.round(avatarSize * 0.32f
                * context.getResources().getDisplayMetrics().density));
        FrameLayout badge = new FrameLayout(context);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(Color.rgb(91, 31, 43));
        bg.setStroke(dp(context, 1), Color.rgb(235, 213, 160));
        badge.setBackground(bg);
        badge.setElevation(dp(context, 3));

        View vertical = new View(context);
        GradientDrawable vertBg = new GradientDrawable();
        vertBg.setColor(Color.rgb(255, 244, 207));
        vertBg.setCornerRadius(dp(context, 2));
        vertical.setBackground(vertBg);
        FrameLayout.LayoutParams verticalLp = new FrameLayout.LayoutParams(
                Math.max(dp(context, 2), Math.round(badgeSize * 0.14f)),
                Math.round(badgeSize * 0.56f), Gravity.CENTER);
        badge.addView(vertical, verticalLp);
        View horizontal = new View(context);
        GradientDrawable horizBg = new GradientDrawable();
        horizBg.setColor(Color.rgb(255, 244, 207));
        horizBg.setCornerRadius(dp(context, 2));
        horizontal.setBackground(horizBg);
        FrameLayout.LayoutParams horizontalLp = new FrameLayout.LayoutParams(
                Math.round(badgeSize * 0.56f),
                Math.max(dp(context, 2), Math.round(badgeSize * 0.14f)), Gravity.CENTER);
        badge.addView(horizontal, horizontalLp);

        // Pinned to the bottom-right corner of the avatar frame.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                badgeSize, badgeSize, Gravity.END | Gravity.BOTTOM);
        lp.setMargins(0, 0, 0, 0);
        wrap.addView(badge, lp);
    }

    /**
     * Two ears and a bow, each sized as a fraction of the avatar in px with a dp floor.
     */
    private static void addBunnyAvatarOrnaments(Context context, FrameLayout wrap,
                                                int avatarSize) {
        FrameLayout leftEar = bunnyEar(context, avatarSize);
        FrameLayout.LayoutParams leftLp = new FrameLayout.LayoutParams(
                Math.max(dp(context, 10), Math.round(avatarSize * 0.22f
                        * context.getResources().getDisplayMetrics().density)),
                Math.max(dp(context, 16), Math.round(avatarSize * 0.44f
                        * context.getResources().getDisplayMetrics().density)),
                Gravity.START | Gravity.TOP);
        // The negative top margin lifts the left ear above the frame by 22% of the avatar. It is
        // visible only because clipping is off on the frame and its parent.
        leftLp.leftMargin = Math.round(avatarSize * 0.11f
                * context.getResources().getDisplayMetrics().density);
        leftLp.topMargin = -Math.round(avatarSize * 0.22f
                * context.getResources().getDisplayMetrics().density);
        leftEar.setRotation(-10f);
        wrap.addView(leftEar, leftLp);

        FrameLayout rightEar = bunnyEar(context, avatarSize);
        FrameLayout.LayoutParams rightLp = new FrameLayout.LayoutParams(
                Math.max(dp(context, 14), Math.round(avatarSize * 0.29f
                        * context.getResources().getDisplayMetrics().density)),
                Math.max(dp(context, 12), Math.round(avatarSize * 0.31f
                        * context.getResources().getDisplayMetrics().density)),
                Gravity.END | Gravity.TOP);
        // Small negative margins nudge the right ear just past the top-right corner before it is
        // tilted 58°.
        rightLp.rightMargin = -Math.round(avatarSize * 0.03f
                * context.getResources().getDisplayMetrics().density);
        rightLp.topMargin = -Math.round(avatarSize * 0.04f
                * context.getResources().getDisplayMetrics().density);
        rightEar.setRotation(58f);
        wrap.addView(rightEar, rightLp);

        TextView bow = new TextView(context);
        bow.setText("◆");
        // setTextSize(float) takes sp, so this is 16% of the dp avatar size in sp, with an 8 sp
        // floor; an avatar of 48 gives 7.68, which is raised to 8.
        bow.setTextSize(Math.max(8f, avatarSize * 0.16f));
        bow.setTextColor(Color.rgb(235, 146, 174));
        bow.setGravity(Gravity.CENTER);
        bow.setShadowLayer(dp(context, 2), 0f, dp(context, 1),
                Color.argb(80, 100, 54, 74));
        FrameLayout.LayoutParams bowLp = new FrameLayout.LayoutParams(
                dp(context, 16), dp(context, 16), Gravity.START | Gravity.TOP);
        bowLp.leftMargin = dp(context, 1);
        bowLp.topMargin = Math.round(avatarSize * 0.12f
                * context.getResources().getDisplayMetrics().density);
        wrap.addView(bow, bowLp);
    }

    /**
     * Oval ear with a border of about 1 dp (never under 1 px) and a pale inner oval that fills the
     * padded area.
     */
    private static FrameLayout bunnyEar(Context context, int avatarSize) {
        FrameLayout ear = new FrameLayout(context);
        GradientDrawable outer = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.WHITE, Color.rgb(241, 246, 247)});
        outer.setShape(GradientDrawable.OVAL);
        outer.setStroke(Math.max(1, Math.round(context.getResources().getDisplayMetrics().density)),
                Color.rgb(186, 200, 205));
        ear.setBackground(outer);
        ear.setPadding(dp(context, 4), dp(context, 5), dp(context, 4), dp(context, 6));
        View inner = new View(context);
        GradientDrawable innerBg = new GradientDrawable();
        innerBg.setShape(GradientDrawable.OVAL);
        innerBg.setColor(Color.argb(170, 245, 230, 233));
        inner.setBackground(innerBg);
        ear.addView(inner, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return ear;
    }

    /**
     * A moon disc at top-right and a white cloud pill at bottom-left. Both are sized from the same
     * value: max(17 dp, 28% of the avatar in px).
     */
    private static void addMistAvatarOrnaments(Context context, FrameLayout wrap,
                                               int avatarSize) {
        TextView moon = new TextView(context);
        moon.setText("☾");
        moon.setTextSize(Math.max(8f, avatarSize * 0.18f));
        moon.setGravity(Gravity.CENTER);
        moon.setTextColor(Color.rgb(100, 122, 136));
        moon.setBackground(circle(Color.rgb(248, 251, 252)));
        moon.setElevation(dp(context, 2));
        FrameLayout.LayoutParams moonLp = new FrameLayout.LayoutParams(
                Math.max(dp(context, 17), Math.round(avatarSize * 0.28f
                        * context.getResources().getDisplayMetrics().density)),
                Math.max(dp(context, 17), Math.round(avatarSize * 0.28f
                        * context.getResources().getDisplayMetrics().density)),
                Gravity.END | Gravity.TOP);
        wrap.addView(moon, moonLp);

        View cloud = new View(context);
        GradientDrawable cloudBg = new GradientDrawable();
        cloudBg.setColor(Color.argb(220, 255, 255, 255));
        // A radius far larger than the view fully rounds the short ends, giving a pill shape.
        cloudBg.setCornerRadius(dp(context, 999));
        cloud.setBackground(cloudBg);
        cloud.setElevation(dp(context, 2));
        // Width is 1.35 and height 0.48 of the moon size. With a 17 dp moon at density 2 (34 px),
        // the cloud is 46 × 16 px.
        FrameLayout.LayoutParams cloudLp = new FrameLayout.LayoutParams(
                Math.round(Math.max(dp(context, 17), Math.round(avatarSize * 0.28f
                        * context.getResources().getDisplayMetrics().density)) * 1.35f),
                Math.round(Math.max(dp(context, 17), Math.round(avatarSize * 0.28f
                        * context.getResources().getDisplayMetrics().density)) * 0.48f),
                Gravity.START | Gravity.BOTTOM);
        wrap.addView(cloud, cloudLp);
    }

    private static void addOceanAvatarOrnaments(Context context, FrameLayout wrap,
                                                int avatarSize) {
        // Badge size is max(17 dp, 27% of the avatar in px); the small bubble and the shell both
        // derive from it.
        int badgeSize = Math.max(dp(context, 17), Math.round(avatarSize * 0.27f
                * context.getResources().getDisplayMetrics().density));
        View bubble = new View(context);
        GradientDrawable bubbleBg = new GradientDrawable();
        bubbleBg.setShape(GradientDrawable.OVAL);
        bubbleBg.setColor(Color.argb(190, 221, 252, 252));
        bubbleBg.setStroke(dp(context, 1), Color.WHITE);
        bubble.setBackground(bubbleBg);
        FrameLayout.LayoutParams bubbleLp = new FrameLayout.LayoutParams(
                Math.round(badgeSize * 0.42f), Math.round(badgeSize * 0.42f),
                Gravity.END | Gravity.TOP);
        // A right margin of 55% of the badge moves the small bubble left of the top-right corner.
        bubbleLp.rightMargin = Math.round(badgeSize * 0.55f);
        wrap.addView(bubble, bubbleLp);

        TextView shell = new TextView(context);
        shell.setText("◌");
        shell.setTextSize(Math.max(9f, avatarSize * 0.17f));
        shell.setGravity(Gravity.CENTER);
        shell.setTextColor(Color.rgb(49, 123, 144));
        shell.setBackground(circle(Color.rgb(247, 255, 255)));
        FrameLayout.LayoutParams shellLp = new FrameLayout.LayoutParams(
                badgeSize, badgeSize, Gravity.END | Gravity.BOTTOM);
        shell.setElevation(dp(context, 2));
        wrap.addView(shell, shellLp);
    }

    private static void addSakuraAvatarOrnaments(Context context, FrameLayout wrap,
                                                 int avatarSize) {
        // Petal width is max(11 dp, 17% of the avatar in px), and its height is 1.45 times the
        // width.
        int petalSize = Math.max(dp(context, 11), Math.round(avatarSize * 0.17f
                * context.getResources().getDisplayMetrics().density));
        // Each row holds gravity, a horizontal offset in dp (negative goes to the left margin,
        // positive to the right margin), a top margin in dp, and a rotation in degrees.
        int[][] placements = new int[][]{
                {Gravity.END | Gravity.TOP, -2, 2, 24},
                {Gravity.START | Gravity.TOP, 2, 4, -38},
                {Gravity.END | Gravity.BOTTOM, 3, 4, 54}
        };
        for (int[] placement : placements) {
            View petal = new View(context);
            GradientDrawable body = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{Color.rgb(255, 219, 231), Color.rgb(238, 158, 189)});
            // Unequal corner radii give each petal an asymmetric rounded outline.
            body.setCornerRadii(new float[]{
                    dp(context, 8), dp(context, 8), dp(context, 2), dp(context, 2),
                    dp(context, 7), dp(context, 7), dp(context, 3), dp(context, 3)
            });
            petal.setBackground(body);
            petal.setRotation(placement[3]);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    petalSize, Math.round(petalSize * 1.45f), placement[0]);
            // Example for the END|TOP row {-2, 2}: left margin 2 dp, right margin 0, top margin 2
            // dp. For START|TOP {2, 4}: left margin 0, right margin 2 dp, top margin 4 dp.
            lp.leftMargin = dp(context, Math.max(0, -placement[1]));
            lp.rightMargin = dp(context, Math.max(0, placement[1]));
            lp.topMargin = dp(context, Math.max(0, placement[2]));
            wrap.addView(petal, lp);
        }
    }

    /**
     * A gem badge at top-right, in the theme's accent-to-border gradient with a white diamond, and
     * a small border-colored dot at bottom-left. Negative margins push both slightly outside the
     * frame.
     */
    private static void addPublicAvatarOrnament(Context context, FrameLayout wrap,
                                                int avatarSize, PublicTheme theme) {
        int badgeSize = Math.max(dp(context, 17), Math.round(avatarSize * 0.30f
                * context.getResources().getDisplayMetrics().density));
        FrameLayout gem = new FrameLayout(context);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{theme.accent, theme.border});
        bg.setShape(GradientDrawable.OVAL);
        bg.setStroke(dp(context, 2), Color.WHITE);
        gem.setBackground(bg);
        gem.setElevation(dp(context, 3));
        View inner = new View(context);
        GradientDrawable innerBg = new GradientDrawable();
        innerBg.setColor(Color.argb(244, 255, 255, 255));
        innerBg.setCornerRadius(dp(context, 1));
        inner.setBackground(innerBg);
        // A small square turned 45° reads as a diamond.
        inner.setRotation(45f);
        gem.addView(inner, new FrameLayout.LayoutParams(
                Math.max(dp(context, 4), Math.round(badgeSize * 0.24f)),
                Math.max(dp(context, 4), Math.round(badgeSize * 0.24f)), Gravity.CENTER));
        FrameLayout.LayoutParams gemLp = new FrameLayout.LayoutParams(
                badgeSize, badgeSize, Gravity.END | Gravity.TOP);
        // Moves the gem 8% of its size past the top and right edges of the frame.
        gemLp.rightMargin = -Math.round(badgeSize * 0.08f);
        gemLp.topMargin = -Math.round(badgeSize * 0.08f);
        wrap.addView(gem, gemLp);

        View sparkle = new View(context);
        GradientDrawable sparkleBg = new GradientDrawable();
        sparkleBg.setShape(GradientDrawable.OVAL);
        sparkleBg.setColor(theme.border);
        sparkleBg.setStroke(dp(context, 1), Color.WHITE);
        sparkle.setBackground(sparkleBg);
        FrameLayout.LayoutParams sparkleLp = new FrameLayout.LayoutParams(
                Math.max(dp(context, 5), Math.round(badgeSize * 0.25f)),
                Math.max(dp(context, 5), Math.round(badgeSize * 0.25f)), Gravity.START | Gravity.BOTTOM);
        // Moves the dot 6% of the badge size past the left edge and 3% past the bottom.
        sparkleLp.leftMargin = -Math.round(badgeSize * 0.06f);
        sparkleLp.bottomMargin = -Math.round(badgeSize * 0.03f);
        wrap.addView(sparkle, sparkleLp);
    }

    /**
     * A cat head (two ears, a face and two eyes) in a container that hangs past the top-left
     * corner, plus a faint dot pair at bottom-right.
     */
    private static void addCatAvatarOrnaments(Context context, FrameLayout wrap,
                                              int avatarSize) {
        // Mascot width is max(22 dp, half the avatar in px), and its height is 78% of that.
        // Negative margins shift it left by 14% and up by 28% of its width.
        int mascotSize = Math.max(dp(context, 22), Math.round(avatarSize * 0.50f
                * context.getResources().getDisplayMetrics().density));
        FrameLayout mascot = new FrameLayout(context);
        FrameLayout.LayoutParams mascotLp = new FrameLayout.LayoutParams(
                mascotSize, Math.round(mascotSize * 0.78f), Gravity.START | Gravity.TOP);
        mascotLp.leftMargin = -Math.round(mascotSize * 0.14f);
        mascotLp.topMargin = -Math.round(mascotSize * 0.28f);
        wrap.addView(mascot, mascotLp);

        View leftEar = new View(context);
        GradientDrawable leftEarBg = new GradientDrawable();
        leftEarBg.setShape(GradientDrawable.OVAL);
        leftEarBg.setColor(Color.rgb(23, 23, 26));
        leftEar.setBackground(leftEarBg);
        leftEar.setRotation(-22f);
        FrameLayout.LayoutParams leftEarLp = new FrameLayout.LayoutParams(
                Math.round(mascotSize * 0.28f), Math.round(mascotSize * 0.36f),
                Gravity.START | Gravity.TOP);
        leftEarLp.leftMargin = Math.round(mascotSize * 0.13f);
        mascot.addView(leftEar, leftEarLp);

        View rightEar = new View(context);
        GradientDrawable rightEarBg = new GradientDrawable();
        rightEarBg.setShape(GradientDrawable.OVAL);
        rightEarBg.setColor(Color.rgb(23, 23, 26));
        rightEar.setBackground(rightEarBg);
        rightEar.setRotation(24f);
        FrameLayout.LayoutParams rightEarLp = new FrameLayout.LayoutParams(
                Math.round(mascotSize * 0.28f), Math.round(mascotSize * 0.36f),
                Gravity.END | Gravity.TOP);
        rightEarLp.rightMargin = Math.round(mascotSize * 0.12f);
        mascot.addView(rightEar, rightEarLp);

        View face = new View(context);
        // circle() produces an oval, so in this 0.72 × 0.60 box the face is a wide ellipse.
        GradientDrawable faceBg = circle(Color.rgb(23, 23, 26));
        face.setBackground(faceBg);
        face.setElevation(dp(context, 2));
        FrameLayout.LayoutParams faceLp = new FrameLayout.LayoutParams(
                Math.round(mascotSize * 0.72f), Math.round(mascotSize * 0.60f),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        mascot.addView(face, faceLp);
        // One eye per side, each placed by addCatEye.
        addCatEye(context, mascot, mascotSize, false);
        addCatEye(context, mascot, mascotSize, true);

        TextView paw = new TextView(context);
        paw.setText("• •");
        paw.setTextSize(Math.max(7f, avatarSize * 0.12f));
        paw.setTextColor(Color.argb(110, 255, 255, 255));
        paw.setRotation(-14f);
        FrameLayout.LayoutParams pawLp = new FrameLayout.LayoutParams(
                dp(context, 24), dp(context, 15), Gravity.END | Gravity.BOTTOM);
        wrap.addView(paw, pawLp);
    }

    /**
     * Eye diameter is 9% of the mascot (at least 2 dp). Each eye sits 22% of the mascot up from
     * the bottom and 21% in from its side; right selects END gravity and the right margin.
     */
    private static void addCatEye(Context context, FrameLayout mascot,
                                  int mascotSize, boolean right) {
        View eye = new View(context);
        eye.setBackground(circle(Color.rgb(248, 247, 239)));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                Math.max(dp(context, 2), Math.round(mascotSize * 0.09f)),
                Math.max(dp(context, 2), Math.round(mascotSize * 0.09f)),
                (right ? Gravity.END : Gravity.START) | Gravity.BOTTOM);
        lp.bottomMargin = Math.round(mascotSize * 0.22f);
        if (right) {
            lp.rightMargin = Math.round(mascotSize * 0.21f);
        } else {
            lp.leftMargin = Math.round(mascotSize * 0.21f);
        }
        mascot.addView(eye, lp);
    }

    /**
     * Only cat switches the text to serif. Other styles leave the view's current typeface
     * unchanged.
     */
    public static void applyTextStyle(TextView text, String style) {
        if (STYLE_CAT.equals(normalizeStyle(style, false))) {
            text.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        }
    }

    /**
     * Appends a full-width, 17 dp tall row of right-aligned symbols after the card's existing
     * children. Its text, color and typeface depend on the style.
     */
    private static void addCardOrnament(LinearLayout card, String style) {
        TextView ornament = new TextView(card.getContext());
        ornament.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        ornament.setTextSize(11f);
        ornament.setPadding(0, 0, dp(card.getContext(), 3), 0);
        if (STYLE_SACRED.equals(style)) {
            ornament.setText("✦    ✝    ✦");
            ornament.setTextColor(Color.rgb(115, 79, 50));
        } else if (STYLE_CAT.equals(style)) {
            ornament.setText("\u14da\u160f\u15e2      =U-U=");
            ornament.setTextColor(Color.argb(155, 38, 40, 42));
            ornament.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        } else if (publicTheme(style) != null) {
            PublicTheme theme = publicTheme(style);
            ornament.setText("◆   ·   ◆");
            // Keeps the accent's RGB but sets alpha to 178 of 255.
            ornament.setTextColor(Color.argb(178, Color.red(theme.accent),
                    Color.green(theme.accent), Color.blue(theme.accent)));
            ornament.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        } else {
            ornament.setText("❄    ♡    ❄");
            ornament.setTextColor(Color.argb(235, 255, 255, 255));
            ornament.setShadowLayer(dp(card.getContext(), 3), 0f, dp(card.getContext(), 1),
                    Color.argb(95, 63, 82, 91));
        }
        card.addView(ornament, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(card.getContext(), 17)));
    }

    /**
     * Solid oval fill; in a non-square view it becomes an ellipse.
     */
    private static GradientDrawable circle(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * Skips animators that are already started, so an attach without a detach in between does not
     * restart them.
     */
    private static void startAnimations(List<ValueAnimator> animations) {
        for (ValueAnimator animator : animations) {
            if (!animator.isStarted()) animator.start();
        }
    }

    /**
     * Cancelling makes isStarted false, so the next attach starts every animator again.
     */
    private static void cancelAnimations(List<ValueAnimator> animations) {
        for (ValueAnimator animator : animations) animator.cancel();
    }

    /** Bold pink name label frozen to the admin dress. */
    public static TextView cuteName(Context context, String name) {
        TextView text = new TextView(context);
        text.setText(name);
        text.setTextSize(15f);
        text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        text.setTextColor(Color.rgb(202, 76, 145));
        // Tagged with the admin style regardless of any other dress.
        freezeTheme(text);
        return text;
    }

    public static boolean isThemeFrozen(View view) {
        // Null-safe; only a tag equal to Boolean.TRUE counts as frozen.
        return view != null && Boolean.TRUE.equals(view.getTag(THEME_FREEZE_TAG));
    }

    /** True when this view or one of its ancestors is theme-frozen. */
    public static boolean isInsideFrozenTree(View view) {
        View current = view;
        while (current != null) {
            if (isThemeFrozen(current)) return true;
            // The walk stops when a parent is not a View, as at the root of a window's hierarchy.
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return false;
    }

    /**
     * Walks up from the view through View parents and returns the first non-empty style tag, or
     * admin if none is found. Tags written by freezeTheme are already normalized.
     */
    public static String styleForView(View view) {
        View current = view;
        while (current != null) {
            Object tag = current.getTag(STYLE_TAG);
            // Empty strings are skipped so the search goes on to ancestors.
            if (tag instanceof String && !((String) tag).isEmpty()) return (String) tag;
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return STYLE_ADMIN;
    }

    /** Clears the freeze marker and the style tag. */
    public static void clearDressTheme(View view) {
        // Clears only this view's tags. Children and ancestors keep theirs, so isInsideFrozenTree
        // can still return true for this view.
        if (view == null) return;
        view.setTag(THEME_FREEZE_TAG, null);
        view.setTag(STYLE_TAG, null);
    }

    /**
     * Admin variant, used by cuteName.
     */
    private static void freezeTheme(View view) {
        freezeTheme(view, STYLE_ADMIN);
    }

    /**
     * Every styling method ends here. The style is normalized again before it is stored, so the
     * tag always holds a recognized key.
     */
    private static void freezeTheme(View view, String style) {
        view.setTag(THEME_FREEZE_TAG, Boolean.TRUE);
        view.setTag(STYLE_TAG, normalizeStyle(style, true));
    }

    /**
     * Converts dp to px by rounding value × density; at density 2.75, 4 dp gives 11 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
