/*
 * Builds a full-height, screenshot-blocked dialog for the operator side of the chat and renders a
 * Chat.View fetched from the Link. At construction the panel records the Link's session and
 * revision, and refresh closes the dialog once the conversation is gone or either value has
 * changed. Sending goes through link.sendChat, and any non-empty result is shown in gold in the
 * tip line. While the user is scrolled up, unread lines show a "new" button, and reaching the end
 * or pressing it runs the read callback. Dismissing the dialog clears the input and rows and then
 * runs onClose.
 */
package kr.beldanex.efg.assist.review;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

final class ChatPanel {
    final AlertDialog window; private final Activity host; private final Link link; private final Session owner;
    /**
     * owner and revision are captured once so that refresh and sendChat can tell when the Link has
     * moved on to another session or revision.
     */
    private final long revision; private final Runnable read;
    private final TextView connection, tip; private final Button newest, send; private final ListView list;
    private final EditText edit; private final Rows rows=new Rows(); private boolean closed;

    ChatPanel(Activity host, Link link, Runnable read, Runnable onClose) {
        this.host=host; this.link=link; this.owner=link.session; this.revision=link.revision(); this.read=read;
        LinearLayout root=group(true), header=group(false), input=group(false);
        root.setBackgroundColor(NAVY); root.setPadding(dp(12),dp(8),dp(12),dp(8));
        connection=text("상담 채팅", 16, LIGHT); connection.setTypeface(Typeface.DEFAULT_BOLD); weight(header,connection,false);
        newest=button("새 글 ↓", DARK, MINT); newest.setVisibility(View.GONE); header.addView(newest,dp(68),dp(46));
        Button hide=button("닫기", NAVY, PALE); header.addView(hide,dp(54),dp(46)); root.addView(header,-1,-2);

        // Stacking from the bottom keeps short conversations anchored above the input, and
        // disabling save keeps rows out of saved view state.
        list=new ListView(host); list.setDivider(null); list.setStackFromBottom(true); list.setAdapter(rows); list.setSaveEnabled(false);
        FrameLayout listFrame=new FrameLayout(host); listFrame.addView(list,-1,-1);
        TextView empty=text("고객과 대화를 시작하세요.\n지원이 끝나면 이 대화가 사라집니다.", 14, PALE); empty.setGravity(Gravity.CENTER);
        listFrame.addView(empty,-1,-1); list.setEmptyView(empty); weight(root,listFrame,true);
        // A polite live region makes accessibility services announce each new tip.
        tip=text("암호와 인증번호는 보내지 마세요.", 12, PALE); tip.setPadding(dp(4),dp(4),0,dp(6)); tip.setMaxLines(2); tip.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(tip,-1,-2);

        edit=new EditText(host); edit.setTextSize(15); edit.setMinLines(1); edit.setMaxLines(3); edit.setHint("메시지 입력");
        edit.setTextColor(LIGHT); edit.setHintTextColor(PALE); edit.setPadding(dp(12),dp(10),dp(8),dp(10));
        // With suggestions, personalized learning, autofill and state saving all turned off, typed
        // text is kept out of keyboard history, autofill and saved instance state.
        edit.setBackground(bg(DARK,13)); edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        edit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO); edit.setSaveEnabled(false);
        // Rejects edits that would exceed 2,000 chars or 1,000 code points
        edit.setFilters(new InputFilter[]{(source,start,end,destination,dstart,dend)-> {
            // The resulting length is inserted text plus the kept prefix and suffix; a
            // 1,000-code-point draft rejects one more character, and 2,000 chars covers 1,000
            // surrogate pairs.
            if (end-start+dstart+destination.length()-dend<=2000 && Character.codePointCount(source,start,end)
                    + Character.codePointCount(destination,0,dstart) + Character.codePointCount(destination,dend,destination.length())<=1000) return null;
            // Returning the replaced span unchanged turns the edit into a no-op while the tip
            // explains the limit.
            tip.setText("한 번에 1,000자까지 보낼 수 있습니다."); return destination.subSequence(dstart,dend); }});
        weight(input,edit,false); send=button("보내기",MINT,NAVY); LinearLayout.LayoutParams sendLayout=new LinearLayout.LayoutParams(dp(68),dp(48)); sendLayout.leftMargin=dp(8);
        input.addView(send,sendLayout); root.addView(input,-1,-2);

        window=new AlertDialog.Builder(host).setView(root).create(); Window dialog=window.getWindow();
        // FLAG_SECURE blocks screenshots and capture on non-secure displays while the chat is
        // open.
        dialog.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialog.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // On API 30 and later the dialog draws edge to edge, and the listener adds IME, system-bar
        // and cutout insets to the base 12/8 dp padding.
        if (Build.VERSION.SDK_INT>=30) dialog.setDecorFitsSystemWindows(false);
        if (Build.VERSION.SDK_INT>=30) root.setOnApplyWindowInsetsListener((view,incoming)->{Insets i=incoming.getInsets(WindowInsets.Type.ime()|WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());
            view.setPadding(dp(12)+i.left,dp(8)+i.top,dp(12)+i.right,dp(8)+i.bottom); return incoming; });
        // closed is set first so that posted runnables, scroll callbacks and the send handler do
        // nothing after dismissal.
        window.setOnDismissListener(unused->{ closed=true; edit.setText(""); rows.items.clear(); list.setAdapter(null); onClose.run(); });
        hide.setOnClickListener(button->window.dismiss()); newest.setOnClickListener(button->bottom());
        send.setOnClickListener(button->{
            // Clicks are ignored unless the dialog is open and its window has focus, for example
            // when another window covers it.
            if (closed || !window.isShowing() || !window.getWindow().getDecorView().hasWindowFocus()) return;
            String result=link.sendChat(owner,revision,edit.getText().toString());
            if (!result.isEmpty()) { tip.setText(result); tip.setTextColor(GOLD); }
            else { edit.setText(""); tip.setText("전달됨은 고객 PC에서 수신했다는 뜻입니다."); tip.setTextColor(PALE); refresh(false); bottom(); }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override public void onScrollStateChanged(AbsListView listView,int state){}
            // Fires only once the last row is fully in view and the list cannot scroll further
            // down while the button is showing, so each batch of unread lines is reported read
            // once.
            @Override public void onScroll(AbsListView listView,int first,int visible,int total){ if (!closed && visible>0 && first+visible==total && !list.canScrollVertically(1) && newest.getVisibility()==View.VISIBLE) { newest.setVisibility(View.GONE); read.run(); } }});
    }

    /**
     * Converts dp to pixels, e.g. dp(12) at density 2.75 gives round(33.0)=33.
     */
    private int dp(int value) { return Math.round(value*host.getResources().getDisplayMetrics().density); }
    private GradientDrawable bg(int color, int radius) { GradientDrawable d=new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    private LinearLayout group(boolean vertical) { LinearLayout v=new LinearLayout(host); v.setOrientation(vertical?LinearLayout.VERTICAL:LinearLayout.HORIZONTAL); v.setGravity(Gravity.CENTER_VERTICAL); return v; }
    private TextView text(String value,int size,int color) { TextView v=new TextView(host); v.setText(value); v.setTextColor(color); v.setTextSize(size); v.setSaveEnabled(false); v.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG); return v; }
    private Button button(String value,int fill,int color) { Button b=new Button(host); b.setText(value); b.setAllCaps(false); b.setTextSize(14); b.setTextColor(color); b.setBackground(bg(fill,12)); b.setMinWidth(dp(48)); b.setMinimumWidth(dp(48)); b.setPadding(dp(5),0,dp(5),0); return b; }
    /**
     * matchParent gives full width with weighted height, as the list area uses; otherwise width is
     * weighted and height wraps, as in header and input rows.
     */
    private void weight(LinearLayout parent,View value,boolean matchParent) { parent.addView(value,matchParent?new LinearLayout.LayoutParams(-1,0,1):new LinearLayout.LayoutParams(0,-2,1)); }

    /**
     * Clearing FLAG_ALT_FOCUSABLE_IM after show lets the EditText bring up the soft keyboard;
     * width is the screen width capped at 540 dp, and height fills the screen.
     */
    void show() { window.show(); Window w=window.getWindow(); w.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM); w.setLayout(Math.min(host.getResources().getDisplayMetrics().widthPixels,dp(540)),-1); refresh(false); bottom(); }
    private void bottom() {
        newest.setVisibility(View.GONE);
        // Posting waits until the list has laid out the new rows, and the guard covers a dialog
        // closed before the runnable runs.
        list.post(()->{ if (closed || !window.isShowing()) return; list.setSelection(Math.max(0,rows.items.size()-1)); read.run(); });
    }
    void refresh(boolean unread) {
        // A null conversation or a changed session or revision closes the panel instead of showing
        // a stale chat.
        if (closed || !window.isShowing()) return; Chat.View chat=link.conversation(); if (chat==null || owner!=link.session || revision!=link.revision()) { window.dismiss(); return; }
        connection.setText(chat.ready?"고객과 채팅":chat.unavailable?"고객 PC 응답 없음":"채팅 연결 중…"); send.setEnabled(chat.ready); send.setAlpha(chat.ready?1:.45f);
        // pinned is read before the rows are replaced: a list already at the bottom follows new
        // lines, otherwise unread lines only show the button.
        boolean pinned=!list.canScrollVertically(1); rows.items.clear(); rows.items.addAll(chat.lines); rows.notifyDataSetChanged();
        if (pinned) bottom(); else if (unread) newest.setVisibility(View.VISIBLE);
    }
    /**
     * Rows are disabled so they react to no taps, and item ids are simply positions.
     */
    private final class Rows extends BaseAdapter {
        final ArrayList<Chat.Line> items=new ArrayList<>();
        @Override public int getCount(){return items.size();} @Override public Chat.Line getItem(int position){return items.get(position);} @Override public long getItemId(int position){return position;} @Override public boolean isEnabled(int position){return false;} @Override public boolean areAllItemsEnabled(){return false;}
        @Override public View getView(int position,View reused,ViewGroup parent){
            // Every state except CUSTOMER is this side's own line.
            Chat.Line item=items.get(position); boolean mine=item.state!=Chat.Delivery.CUSTOMER; LinearLayout row=(LinearLayout)reused;
            // A new row gets a label and a body child; reused rows keep them, and every property
            // below is set again so no state leaks between positions.
            if (row==null) { row=group(true); TextView label=text("",12,PALE); TextView body=text("",15,LIGHT); body.setPadding(dp(12),dp(9),dp(12),dp(9)); body.setLineSpacing(dp(2),1); label.setPadding(dp(4),0,dp(4),dp(4)); row.addView(label,-2,-2); row.addView(body,-2,-2); }
            // Own lines sit on the right with a 34 dp left indent, and customer lines sit on the
            // left with a 34 dp right indent.
            row.setGravity(mine?Gravity.RIGHT:Gravity.LEFT); row.setPadding(mine?dp(34):0,dp(6),mine?0:dp(34),dp(6));
            TextView label=(TextView)row.getChildAt(0), body=(TextView)row.getChildAt(1);
            // The label follows the delivery state, and only UNCONFIRMED is highlighted in gold.
            label.setText(!mine?"고객":item.state==Chat.Delivery.WAITING?"나 · 전송 중":item.state==Chat.Delivery.DELIVERED?"나 · 전달됨":"나 · 수신 미확인"); label.setTextColor(item.state==Chat.Delivery.UNCONFIRMED?GOLD:PALE);
            body.setText(item.text); body.setTextColor(mine?NAVY:LIGHT); body.setBackground(bg(mine?MINT:DARK,14)); return row;
        }
    }
    private static final int NAVY=0xFF0B192A, DARK=0xFF162A42, LIGHT=0xFFF1F6FF, PALE=0xFFB7CCE0, MINT=0xFF63F5CD, GOLD=0xFFFFCC80;
}
