/*
 * Builds and shows a bottom-anchored dialog that previews a teacher's JSON record and offers four
 * ways to share it: WeChat, QQ, a server-rendered card image, or copying the profile link. show
 * assembles the whole view tree in code, shareRow builds the two app rows, and small helpers
 * convert dp to pixels, style text and backgrounds, and compose the link and share message. The
 * teacher JSONObject is read only through opt* calls, so absent fields fall back to defaults
 * instead of throwing. The review checkbox is read only when the image button is tapped.
 */
package top.garrolix.campuswall;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

/** Bottom share sheet for a teacher card. */
public final class TeacherShareSheet {
    /**
     * Text colours shared by every label in the sheet: INK for primary text, MUTED for secondary
     * text and the close mark, BRAND unreferenced here.
     */
    private static final int INK = Color.rgb(23,53,43), MUTED = Color.rgb(112,132,122), BRAND = Color.rgb(31,122,90);

    private TeacherShareSheet() {}

    public static void show(Activity activity, JSONObject teacher) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity,20), dp(activity,18), dp(activity,20), dp(activity,24));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        // The eight radii are x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the top corners are rounded, matching a sheet pinned to the screen bottom.
        background.setCornerRadii(new float[]{dp(activity,28), dp(activity,28), dp(activity,28), dp(activity,28),0,0,0,0});
        root.setBackground(background);

        LinearLayout titleRow = new LinearLayout(activity);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 lets the title take all space left over after the fixed 44dp
        // close button.
        titleRow.addView(text(activity,"分享教师名片",21,INK,true),new LinearLayout.LayoutParams(0,dp(activity,44),1));
        TextView close = text(activity,"×",27,MUTED,false);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> dialog.dismiss());
        titleRow.addView(close,new LinearLayout.LayoutParams(dp(activity,44),dp(activity,44)));
        root.addView(titleRow);

        LinearLayout preview = new LinearLayout(activity);
        preview.setOrientation(LinearLayout.VERTICAL);
        preview.setPadding(dp(activity,16),dp(activity,14),dp(activity,16),dp(activity,14));
        GradientDrawable previewBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{Color.rgb(237,247,241),Color.rgb(250,247,235)});
        previewBg.setCornerRadius(dp(activity,16));
        preview.setBackground(previewBg);
        preview.addView(text(activity,teacher.optString("name","老师")+" 老师",18,INK,true));
        // Builds the subtitle from three fields with defaults; for example department "数学系", no
        // subject and rating 4.26 gives "数学系 · 学科待补充 · 4.3 分", and a missing rating shows "0.0 分".
        preview.addView(text(activity,teacher.optString("department_label","教师")+" · "+teacher.optString("subject","学科待补充")+ratingText(teacher.optDouble("rating",0)),12,MUTED,false));
        String bio = teacher.optString("bio","").trim();
        // A blank or missing bio is replaced by a generic prompt, and the view is capped at three
        // lines so long bios keep the sheet short.
        TextView bioView=text(activity,bio.isEmpty()?"查看教师完整资料、评分和课堂留言。":bio,12,Color.rgb(62,84,73),false);
        bioView.setMaxLines(3); bioView.setLineSpacing(dp(activity,2),1); bioView.setPadding(0,dp(activity,6),0,0);
        preview.addView(bioView);
        LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); pp.setMargins(0,dp(activity,7),0,dp(activity,17));
        root.addView(preview,pp);

        CheckBox includeReviews=new CheckBox(activity);
        includeReviews.setText("分享图片中附带教师评分和课堂留言");
        includeReviews.setTextSize(12);
        includeReviews.setTextColor(INK);
        includeReviews.setChecked(true);
        root.addView(includeReviews,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(activity,42)));

        // The WeChat row comes first with no top margin; the QQ row follows 10dp below.
        root.addView(shareRow(activity,dialog,teacher,true),optionParams(activity,0));
        root.addView(shareRow(activity,dialog,teacher,false),optionParams(activity,10));
        LinearLayout bottom=new LinearLayout(activity); bottom.setOrientation(LinearLayout.HORIZONTAL);
        TextView imageShare=text(activity,"名片图片",14,Color.WHITE,true); imageShare.setGravity(Gravity.CENTER);
        GradientDrawable imgBg=new GradientDrawable(); imgBg.setColor(Color.rgb(210,143,48)); imgBg.setCornerRadius(dp(activity,13)); imageShare.setBackground(imgBg);
        // The image URL carries the checkbox state as include_reviews=1 or 0; with id 7 and the
        // box ticked it ends "/teachers/7/share-image?include_reviews=1", and the file name is
        // "teacher-7". A missing id becomes 0.
        imageShare.setOnClickListener(v -> { dialog.dismiss(); ShareImageHelper.shareUrl(activity, "https://campuswall.example/teachers/"+teacher.optInt("id")+"/share-image?include_reviews="+(includeReviews.isChecked()?"1":"0"), "teacher-"+teacher.optInt("id"), shareText(teacher)); });
        bottom.addView(imageShare,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));
        TextView copy=text(activity,"复制链接",14,INK,true); copy.setGravity(Gravity.CENTER); copy.setBackground(rounded(Color.rgb(243,246,241),13));
        // Only the bare profile link goes to the clipboard, not the longer share text used by the
        // other options.
        copy.setOnClickListener(v->{ ClipboardManager cm=(ClipboardManager)activity.getSystemService(Activity.CLIPBOARD_SERVICE); cm.setPrimaryClip(ClipData.newPlainText("教师名片",link(teacher))); Toast.makeText(activity,"教师名片链接已复制",Toast.LENGTH_SHORT).show(); dialog.dismiss(); });
        LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1); cp.setMargins(dp(activity,10),0,0,0); bottom.addView(copy,cp);
        LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(activity,48)); bp.setMargins(0,dp(activity,16),0,0); root.addView(bottom,bp);
        dialog.setContentView(root);
        // A transparent window background lets the rounded corners of root show through; the
        // window sits at the bottom and dims the activity behind it to 42%.
        Window window=dialog.getWindow(); if(window!=null){window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));window.setGravity(Gravity.BOTTOM);window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);window.setDimAmount(.42f);}
        dialog.show();
        ThemeManager.applyDialog(dialog);
        // The width is forced to full screen after showing and theming, so the sheet spans the
        // display instead of the dialog's default width.
        if(dialog.getWindow()!=null) dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds one tappable row with a coloured circular badge and two labels; the wechat flag picks
     * the badge letter, colour, title and target app.
     */
    private static View shareRow(Activity activity, Dialog dialog, JSONObject teacher, boolean wechat) {
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(activity,13),dp(activity,10),dp(activity,13),dp(activity,10));
        row.setBackground(rounded(Color.rgb(247,249,247),13));
        TextView icon = text(activity,wechat?"微":"Q",15,Color.WHITE,true); icon.setGravity(Gravity.CENTER);
        GradientDrawable circle=new GradientDrawable(); circle.setShape(GradientDrawable.OVAL); circle.setColor(wechat?Color.rgb(42,178,92):Color.rgb(49,139,236)); icon.setBackground(circle);
        row.addView(icon,new LinearLayout.LayoutParams(dp(activity,40),dp(activity,40)));
        LinearLayout text=new LinearLayout(activity); text.setOrientation(LinearLayout.VERTICAL); text.setPadding(dp(activity,11),0,0,0);
        text.addView(text(activity,wechat?"发送到微信":"发送到 QQ",14,INK,true));
        text.addView(text(activity,"以链接形式分享老师名片",10,MUTED,false));
        row.addView(text,new LinearLayout.LayoutParams(0,dp(activity,42),1));
        // Dismisses first, then hands the composed share text to the WeChat or QQ package by its
        // package name.
        row.setOnClickListener(v->{dialog.dismiss(); ShareHelper.shareToPackage(activity,wechat?"com.tencent.mm":"com.tencent.mobileqq",shareText(teacher));});
        return row;
    }

    /**
     * Gives each share row full width, a fixed 62dp height and the requested top margin in dp.
     */
    private static LinearLayout.LayoutParams optionParams(Activity activity,int top){LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(activity,62));params.setMargins(0,dp(activity,top),0,0);return params;}
    private static String link(JSONObject teacher){return "https://campuswall.example/teachers/"+teacher.optInt("id");}
    /**
     * Bios longer than 180 characters are cut to their first 180 plus an ellipsis, so a
     * 200-character bio becomes 181; missing fields become empty strings here, unlike the
     * preview's defaults.
     */
    private static String shareText(JSONObject teacher){String bio=teacher.optString("bio","").trim();if(bio.length()>180)bio=bio.substring(0,180)+"…";return "【示例学校 · 教师名片】\n"+teacher.optString("name","")+" 老师\n"+teacher.optString("department_label","")+" · "+teacher.optString("subject","")+"\n"+bio+"\n\n"+link(teacher);}
    /**
     * Locale.CHINA fixes the decimal point and one-digit rounding of the rating; the text helper
     * sets size in sp and bolds only when asked.
     */
    private static String ratingText(double rating){return String.format(Locale.CHINA," · %.1f 分",rating);}    private static TextView text(Activity activity,String value,int size,int color,boolean bold){TextView view=new TextView(activity);view.setText(value);view.setTextSize(size);view.setTextColor(color);if(bold)view.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return view;}
    /**
     * The radius is applied as raw pixels, exactly as passed, with no dp conversion.
     */
    private static GradientDrawable rounded(int color,int radius){GradientDrawable drawable=new GradientDrawable();drawable.setColor(color);drawable.setCornerRadius(radius);return drawable;}
    /**
     * Converts dp to whole pixels by the screen density, rounding to nearest; 20dp at density 2.75
     * gives 55 pixels.
     */
    private static int dp(Activity activity,int value){return Math.round(value*activity.getResources().getDisplayMetrics().density);}
}
