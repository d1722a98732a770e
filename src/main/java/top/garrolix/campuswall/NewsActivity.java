/*
 * Shows school news as a list of cards, filtered by a row of category chips. onCreate sets the
 * guest id on the API client, builds the UI and loads the default "all" category. Tapping a chip
 * changes the current category, restyles the chips and reloads. load draws any cached copy at
 * once, then fetches on a background pool and posts results back through a main-thread handler. A
 * card tap opens the detail screen with the news id, and a cover tap opens the image viewer. The
 * pool is shut down in onDestroy.
 */
package top.garrolix.campuswall;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsActivity extends BaseActivity {
    private static final int BG = Color.rgb(243,246,241), CARD = Color.WHITE, INK = Color.rgb(23,53,43), MUTED = Color.rgb(112,132,122), BRAND = Color.rgb(31,122,90);
    /**
     * With two worker threads, quick chip taps can run two fetches at the same time. The category
     * check in load keeps only the reply for the chip now selected.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * category holds the selected key. It is read and written only on the main thread, including
     * inside posted callbacks.
     */
    private LinearLayout list, categoryBar; private TextView status; private String category="all";
    /**
     * keys and labels are parallel arrays: keys[i] is the query value and chip tag for labels[i],
     * so both must keep the same order and length.
     */
    private final String[] keys=new String[]{"all","school","primary","middle","high","international","notice","party","other"};
    private final String[] labels=new String[]{"全部","要闻","小学","初中","高中","国际","通知","党建","其他"};
    /**
     * The guest id is set before load(), so it is in place before the first request starts.
     */
    @Override protected void onCreate(Bundle b){super.onCreate(b); ApiClient.setGuestId(SessionStore.guestId(this)); buildUi(); load(); }
    /**
     * shutdownNow drops queued fetches and interrupts any that are running.
     */
    @Override protected void onDestroy(){executor.shutdownNow(); super.onDestroy();}
    private void buildUi(){LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(10),dp(8),dp(14),dp(8)); top.setBackgroundColor(CARD); TextView back=text("‹",34,INK,false); back.setGravity(Gravity.CENTER); back.setOnClickListener(v->finish()); top.addView(back,new LinearLayout.LayoutParams(dp(46),dp(48))); TextView title=text("学校讯息",20,INK,true); top.addView(title,new LinearLayout.LayoutParams(0,dp(48),1)); TextView source=text("官网 · 公众号",11,MUTED,false); top.addView(source); root.addView(top);
        HorizontalScrollView hs=new HorizontalScrollView(this); hs.setHorizontalScrollBarEnabled(false); categoryBar=new LinearLayout(this); categoryBar.setPadding(dp(14),dp(8),dp(14),dp(7)); for(int i=0;i<keys.length;i++) addCategory(labels[i],keys[i]); hs.addView(categoryBar); root.addView(hs);
        status=text("正在整理学校讯息…",12,MUTED,false); status.setPadding(dp(18),dp(4),dp(18),dp(4)); root.addView(status);
        // Height 0 with weight 1 gives the scroll view all the space left below the top bar, the
        // chip row and the status line.
        ScrollView sc=new ScrollView(this); list=new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(dp(13),dp(4),dp(13),dp(20)); sc.addView(list); root.addView(sc,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        // refreshCategories runs after the chips exist, so the initial "all" chip comes up
        // highlighted.
        setContentView(root); SystemBarInsets.apply(root); refreshCategories(); }
    /**
     * The chip's tag holds its key, and refreshCategories compares that tag against the current
     * category.
     */
    private void addCategory(String label,String key){TextView t=text(label,12,MUTED,true); t.setGravity(Gravity.CENTER); t.setTag(key); t.setOnClickListener(v->{category=key; refreshCategories(); load();}); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(62),dp(36)); lp.setMargins(0,0,dp(7),0); categoryBar.addView(t,lp);}
    /**
     * For category "notice", only the chip tagged "notice" gets white text on the brand color.
     * Every other chip gets muted text on white.
     */
    private void refreshCategories(){for(int i=0;i<categoryBar.getChildCount();i++){TextView t=(TextView)categoryBar.getChildAt(i); boolean a=category.equals(t.getTag()); t.setTextColor(a?Color.WHITE:MUTED); t.setBackground(rounded(a?BRAND:Color.WHITE,12));}}
    /**
     * Each load clears the list and shows any cached copy under 21600000 ms (6 hours) old. It then
     * fetches, and a successful fetch replaces the cards. Each category and page size has its own
     * cache key. An unparsable cache entry is skipped and the status stays on loading. The failure
     * text is chosen by whether cached cards were rendered. A reply that comes back after another
     * category was picked is dropped.
     */
    private void load(){status.setText("正在加载…"); list.removeAllViews(); final String asked=category, path="/api/v1/news?category="+category+"&per_page=30"; String cached=ApiCache.get(this,ApiCache.publicKey(path),21600000L); if(!cached.isEmpty()) try{render(parseNews(new JSONObject(cached))); status.setText("已显示缓存，正在刷新…");}catch(Exception ignored){} executor.execute(()->{try{String body=ApiClient.get(path);ApiCache.put(this,ApiCache.publicKey(path),body);List<JSONObject> news=parseNews(new JSONObject(body));mainHandler.post(()->{if(asked.equals(category)) render(news);});}catch(Exception e){mainHandler.post(()->{if(asked.equals(category)) status.setText(list.getChildCount()>0?"网络较慢，当前显示缓存内容":"讯息加载失败："+e.getMessage());});}});}
    /**
     * The reply must contain a "data" array of objects. A missing key or an element that isn't an
     * object throws, and both callers in load catch that. An empty array gives an empty list.
     */
    private java.util.List<JSONObject> parseNews(JSONObject root) throws Exception{JSONArray arr=root.getJSONArray("data"); java.util.List<JSONObject> out=new java.util.ArrayList<>(); for(int i=0;i<arr.length();i++) out.add(arr.getJSONObject(i)); return out;}
    /**
     * The list is cleared first, so fresh cards replace cached ones instead of being added below
     * them. A successful render always overwrites the status line, with either blank or the
     * empty-category message.
     */
    private void render(java.util.List<JSONObject> arr){list.removeAllViews(); status.setText(arr.isEmpty()?"这个分类暂时没有讯息":""); for(JSONObject it:arr) list.addView(newsCard(it));}
    /**
     * Each card stacks a meta row (chip, date, source), an optional cover, the title, an optional
     * summary and a "read more" line, with an 11 dp gap below.
     */
    private View newsCard(JSONObject it){LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dp(15),dp(14),dp(15),dp(14)); c.setBackground(rounded(CARD,18)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); lp.setMargins(0,0,0,dp(11)); c.setLayoutParams(lp);
        // A source_type of "official" shows 官网. Any other value, or no value, shows 公众号.
        LinearLayout meta=new LinearLayout(this); meta.setGravity(Gravity.CENTER_VERTICAL); TextView chip=text(it.optString("category_label","学校讯息"),10,BRAND,true); chip.setGravity(Gravity.CENTER); chip.setBackground(rounded(Color.rgb(232,244,236),10)); meta.addView(chip,new LinearLayout.LayoutParams(dp(72),dp(26))); TextView date=text(formatDate(it.optString("published_at","")),10,MUTED,false); date.setPadding(dp(9),0,0,0); meta.addView(date,new LinearLayout.LayoutParams(0,dp(26),1)); TextView source=text("official".equals(it.optString("source_type"))?"官网":"公众号",10,MUTED,false); meta.addView(source); c.addView(meta);
        // A cover is skipped when it is empty or the text "null", which optString can return for a
        // JSON null. Otherwise it loads at 1100×700 and opens full screen on tap, with no session.
        String cover=it.optString("cover",""); if(!cover.isEmpty()&&!"null".equals(cover)){ImageView iv=new ImageView(this); iv.setScaleType(ImageView.ScaleType.CENTER_CROP); iv.setBackgroundColor(Color.rgb(233,239,234)); LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(180)); ip.setMargins(0,dp(10),0,dp(10)); c.addView(iv,ip); ImageLoader.load(cover,iv,1100,700); iv.setOnClickListener(v->ImageViewer.show(this,cover));}
        TextView title=text(it.optString("title","学校讯息"),17,INK,true); title.setLineSpacing(dp(2),1); title.setPadding(0,dp(9),0,dp(6)); c.addView(title);
        // The summary is trimmed, so whitespace alone adds no view. Longer text is capped at three
        // lines.
        String summary=it.optString("summary","").trim(); if(!summary.isEmpty()){TextView body=text(summary,13,Color.rgb(74,94,84),false); body.setMaxLines(3); body.setLineSpacing(dp(3),1); c.addView(body);}
        TextView link=text("阅读全文  ›",12,BRAND,true); link.setPadding(0,dp(10),0,0); c.addView(link);
        // optInt gives 0 when "id" is missing or not numeric, so the detail screen then receives
        // 0.
        c.setOnClickListener(v->{Intent i=new Intent(this,NewsDetailActivity.class); i.putExtra("news_id",it.optInt("id")); startActivity(i);});
        return c;}
    private static String formatDate(String raw){return TimeUtils.formatDate(raw);}
    private TextView text(String s,int sp,int color,boolean bold){TextView t=new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); if(bold) t.setTypeface(Typeface.DEFAULT,Typeface.BOLD); return t;}
    /**
     * The radius is given in dp and converted to pixels, so the same value looks alike on every
     * density.
     */
    private GradientDrawable rounded(int color,int radius){GradientDrawable d=new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d;}
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
}
