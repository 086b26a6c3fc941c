/*
 * Shows a list of gift entries fetched through ApiClient, with loading, empty and reload states,
 * and lets the user copy a gift's code to the clipboard. onCreateView wires the title bar and
 * reload button and then calls loadGifts. On success, loadGifts stores the list in giftList and
 * installs a new GiftAdapter, which reads that field through the fragment on every call. Each row
 * is filled in getView and then passed to bindGiftItem, which uses the gift's "more" value to
 * decide whether the instructions line gets an expand toggle. While that value is unmeasured,
 * ItemLayoutListener measures the text after layout, stores the result on the gift and binds the
 * row again.
 */
package com.obbedex.services.external.hex;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obbedex.services.core.BaseFragment;
import com.obbedex.services.core.FragmentBackHandler;
import com.obbedex.services.view.LoadingView;
import com.obbedex.services.view.TitleBarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class GiftFragment extends BaseFragment implements FragmentBackHandler
{

    /**
     * loadGifts and its callbacks set all four of these state views each time, so only one of
     * loading, list, placeholder or reload is visible.
     */
    private ListView         listView;
    private TextView         placeHolderView;
    private LoadingView      loadingView;
    private View             reloadLayout;
    /**
     * Replaced as a whole on each successful load and read live by the adapter; before the first
     * success it is null, which the adapter treats as an empty list.
     */
    private ArrayList<GiftListResponse.Gift> giftList;
    private GiftAdapter adapter;

    /**
     * Holds no list of its own, so every count, item and row lookup reflects whatever giftList the
     * fragment holds at that moment.
     */
    public final class GiftAdapter extends BaseAdapter
    {

        private LayoutInflater inflater;
        /**
         * Formats as four-digit year, month and day separated by dots, using the device's default
         * locale and the default time zone.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());

        private GiftAdapter()
        {
            // getActivity() has to be non-null here, so the adapter can only be built while the
            // fragment is attached; loadGifts builds it inside the success callback.
            inflater = LayoutInflater.from(GiftFragment.this.getActivity());
        }

        private String timeToString(long time)
        {
            // The time value is taken as seconds and multiplied in long arithmetic to get the
            // milliseconds Date expects; for example 86400 becomes 86,400,000 ms, one day past the
            // epoch.
            return dateFormat.format(new Date(time * 1000));
        }

        @Override
        public int getCount()
        {
            // A null list counts as zero rows, so the ListView draws nothing before the first
            // successful load.
            return GiftFragment.this.giftList == null ? 0 : GiftFragment.this.giftList.size();
        }

        @Override
        public GiftListResponse.Gift getItem(int position)
        {
            // The position must lie inside the list, because ArrayList.get throws
            // IndexOutOfBoundsException otherwise.
            return GiftFragment.this.giftList == null ? null : GiftFragment.this.giftList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0, so nothing can use item ids to tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // A recycled view is reused only if its tag is a ViewHolder. Otherwise the row layout
            // is inflated and each child is looked up by resource name through ResourceUtil2.
            if (convertView == null || !(convertView.getTag() instanceof ViewHolder))
            {
                convertView = inflater.inflate(ResourceUtil2.getResourceId("layout",
                        "mumu_sdk_gift_item"), parent, false);
                holder = new ViewHolder();
                holder.rootView = convertView.findViewById(ResourceUtil2.getResourceId("id",
                        "mumu_sdk_gift_item_layout"));
                holder.titleView = convertView.findViewById(ResourceUtil2.getResourceId("id",
                        "mumu_sdk_gift_item_title"));
                holder.dataView = convertView.findViewById(ResourceUtil2.getResourceId("id",
                        "mumu_sdk_gift_item_data"));
                holder.contentView = convertView.findViewById(ResourceUtil2.getResourceId("id",
                        "mumu_sdk_gift_item_content"));
                holder.instructionsView = convertView.findViewById(ResourceUtil2.getResourceId("id",
                        "mumu_sdk_gift_item_instructions"));
                holder.outdatedIcon = convertView.findViewById(ResourceUtil2.getResourceId("id",
                        "mumu_sdk_gift_item_outdated"));
                holder.moreIcon = convertView.findViewById(ResourceUtil2.getResourceId("id",
                        "mumu_sdk_gift_item_more"));
                holder.codeView = convertView.findViewById(ResourceUtil2.getResourceId("id",
                        "mumu_sdk_gift_item_code"));
                holder.copyView = convertView.findViewById(ResourceUtil2.getResourceId("id",
                        "mumu_sdk_gift_item_copy"));
            }
            else
                holder = (ViewHolder)convertView.getTag();
            // This can only be null when giftList is null, and in that case the row is returned
            // without being bound.
            GiftListResponse.Gift gift = getItem(position);
            if (gift != null)
            {
                holder.titleView.setText(gift.getName());
                // The validity string resource is filled with two arguments, the begin-use time
                // and the expiry time, each converted from seconds by timeToString.
                holder.dataView.setText(String.format(
                        GiftFragment.this.getString(ResourceUtil2.getResourceId("string",
                                "mumu_sdk_gift_valid_time")), timeToString(gift.getBeginUseTime()),
                        timeToString(gift.getExpiredTime())));
                holder.contentView.setText(gift.getContent());
                // Held in a final local so the click listener copies the code of the gift bound at
                // this moment.
                final String sn = gift.getSn();
                holder.codeView.setText(String.format(
                        GiftFragment.this.getString(ResourceUtil2.getResourceId("string", "mumu_sdk_gift_code")),
                        sn));
                // The listener is set again on every bind, so a reused row copies the current
                // gift's code and not the one it showed before.
                holder.copyView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ClipboardManager clipboardManager =
                                (ClipboardManager)v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("", sn);
                        // If the clipboard service comes back null, the copy is skipped, but the
                        // "copied" toast is still shown.
                        if (clipboardManager != null)
                            clipboardManager.setPrimaryClip(clipData);
                        ToastUtil2.showToast(GiftFragment.this.getActivity(),
                                GiftFragment.this.getString(ResourceUtil2.getResourceId("string",
                                        "mumu_sdk_gift_copied")));
                    }
                });

                // Both branches set both views, so a reused row never keeps the copy button or the
                // outdated icon from the gift it showed before.
                if (gift.isExpired())
                {
                    holder.copyView.setVisibility(View.GONE);
                    holder.outdatedIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.copyView.setVisibility(View.VISIBLE);
                    holder.outdatedIcon.setVisibility(View.GONE);
                }
                // Expired gifts use the dimmed "_50" color variants. The title gets the brand
                // color, and the date, content, instructions and code share the black color.
                int color = GiftFragment.this.getResources().getColor(ResourceUtil2.getResourceId("color", gift.isExpired() ? "mumu_sdk_global_black_50" : "mumu_sdk_global_black"));
                holder.titleView.setTextColor(GiftFragment.this.getResources().getColor(ResourceUtil2.getResourceId("color", gift.isExpired() ? "mumu_sdk_global_brand_light_50" : "mumu_sdk_global_brand_light")));
                holder.dataView.setTextColor(color);
                holder.contentView.setTextColor(color);
                holder.instructionsView.setTextColor(color);
                holder.codeView.setTextColor(color);
                holder.instructionsView.setText(gift.getInstructions());
                // Runs last because ItemLayoutListener measures the instructions text, which must
                // already be set by the line above.
                bindGiftItem(holder, gift);
            }
            return convertView;
        }
    }

    /**
     * Caches one row's child views. bindGiftItem also stores the holder in rootView's tag and the
     * gift in moreIcon's tag so that click listeners can find them.
     */
    private static final class ViewHolder
    {

        private View rootView;
        private TextView titleView;
        private TextView dataView;
        private TextView contentView;
        private TextView instructionsView;
        private ImageView outdatedIcon;
        private ImageView moreIcon;
        private TextView codeView;
        private TextView copyView;
    }

    public static GiftFragment newInstance()
    {
        return new GiftFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(ResourceUtil2.getResourceId("layout", "mumu_sdk_gift_layout"), container, false);
        TitleBarView titleBarView = rootView.findViewById(ResourceUtil2.getResourceId("id", "mumu_sdk_feedback_title_bar_view"));
        // The close button ends through closePay with a cancelled result. The back button calls
        // back(), and the same call supplies the title text.
        titleBarView.setOnCloseClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                GiftFragment.this.closePay(PayResult.CANCELED);
            }
        });
        titleBarView.setOnBackClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                back();
            }
        }, this.getString(ResourceUtil2.getResourceId("string", "mumu_sdk_gift_title")));
        listView = rootView.findViewById(ResourceUtil2.getResourceId("id", "mumu_sdk_gift_list"));
        placeHolderView = rootView.findViewById(ResourceUtil2.getResourceId("id", "mumu_sdk_gift_place_holder"));
        loadingView = rootView.findViewById(ResourceUtil2.getResourceId("id", "mumu_sdk_gift_loading"));
        reloadLayout = rootView.findViewById(ResourceUtil2.getResourceId("id", "mumu_sdk_gift_reload_layout"));
        View reloadView = rootView.findViewById(ResourceUtil2.getResourceId("id", "mumu_sdk_gift_reload_btn"));
        // A reload resets all state views to loading before issuing a new request.
        reloadView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                GiftFragment.this.loadGifts();
            }
        });
        // All four state views have to be assigned before this call, because loadGifts changes the
        // visibility of each of them straight away.
        loadGifts();
        return rootView;
    }

    @Override
    public boolean onBackPressed()
    {
        return false;
    }

    /**
     * Shows only the loading view and then sends the request. The callback either shows the list
     * or placeholder, or shows the reload button.
     */
    public void loadGifts()
    {
        reloadLayout.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        placeHolderView.setVisibility(View.GONE);
        ApiClient.getInstance().getGiftList(new ApiCallback<GiftListResponse>(getActivity())
        {
            @Override
            public void onSuccess(GiftListResponse data)
            {
                // The response's list must be non-null, since isEmpty is called on it in the next
                // two lines.
                GiftFragment.this.giftList = data.getGiftList();
                GiftFragment.this.loadingView.setVisibility(View.GONE);
                // An empty list shows the placeholder text instead of the ListView, and the
                // adapter is still installed.
                GiftFragment.this.placeHolderView.setVisibility(GiftFragment.this.giftList.isEmpty() ? View.VISIBLE : View.GONE);
                GiftFragment.this.listView.setVisibility(GiftFragment.this.giftList.isEmpty() ? View.GONE : View.VISIBLE);
                GiftFragment.this.reloadLayout.setVisibility(View.GONE);
                // A new adapter is created for each successful load, so the list rebinds every row
                // from the newly stored giftList.
                GiftFragment.this.adapter = new GiftAdapter();
                GiftFragment.this.listView.setAdapter(GiftFragment.this.adapter);
            }
            @Override
            public void onFailure(String msg)
            {
                // On failure the previous giftList stays in the field, but the list is hidden and
                // only the reload layout is shown.
                GiftFragment.this.reloadLayout.setVisibility(View.VISIBLE);
                GiftFragment.this.loadingView.setVisibility(View.GONE);
                GiftFragment.this.listView.setVisibility(View.GONE);
                GiftFragment.this.placeHolderView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Applies the expand state of the instructions text: 0 = not measured yet,
     * 1 = fits without toggle, 2 = collapsed to one line, 3 = expanded.
     */
    public static void bindGiftItem(ViewHolder holder, GiftListResponse.Gift gift) {
        // A null holder or gift makes the call do nothing.
        if (holder != null && gift != null) {
            // Worked trace: a new gift with value 0 hides the icon and attaches the measuring
            // listener. If the text measures 320 px in a 200 px view, it becomes 2, which shows
            // one line and the "more" icon. A tap sets 3, which shows all lines and the "less"
            // icon, and another tap sets 2 again.
            switch (gift.getMore()) {
                case 0:
                case 1:
                    // INVISIBLE keeps the icon's space in the layout while it is hidden.
                    holder.moreIcon.setVisibility(View.INVISIBLE);
                    holder.moreIcon.setTag(null);
                    // Clears the tags and the click listener that a reused row may still carry
                    // from a gift that had a toggle.
                    holder.rootView.setTag(null);
                    holder.rootView.setOnClickListener(null);
                    if (gift.getMore() == 0) {
                        // Added only while unmeasured; the listener removes itself on its first
                        // callback.
                        holder.instructionsView.addOnLayoutChangeListener(new ItemLayoutListener(holder, gift));
                    }
                    return;
                case 2:
                    // Collapses the instructions to one line. The tags set below let the click
                    // handler find the holder and the gift now bound to this row.
                    holder.instructionsView.setSingleLine(true);
                    holder.moreIcon.setTag(gift);
                    holder.moreIcon.setVisibility(View.VISIBLE);
                    holder.moreIcon.setImageResource(ResourceUtil2.getResourceId("drawable", "mumu_sdk_gift_item_more_bg"));
                    holder.rootView.setTag(holder);
                    // The handler reads the gift from the tags at click time instead of capturing
                    // it, so after the row is reused it toggles whichever gift is bound then.
                    holder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getTag() instanceof ViewHolder) {
                                ViewHolder holder = (ViewHolder)v.getTag();
                                if (holder.moreIcon != null && holder.moreIcon.getTag() instanceof GiftListResponse.Gift) {
                                    GiftListResponse.Gift gift = (GiftListResponse.Gift)holder.moreIcon.getTag();
                                    // Writing the state into the gift object keeps it across
                                    // scrolling, so a row rebuilt later opens in the same expanded
                                    // or collapsed state.
                                    gift.setMore((byte)3);
                                    GiftFragment.bindGiftItem(holder, gift);
                                }
                            }
                        }
                    });
                    return;
                case 3:
                    // Mirror of case 2: shows every line, switches to the "less" icon, and a tap
                    // collapses the row back to state 2.
                    holder.instructionsView.setSingleLine(false);
                    holder.moreIcon.setTag(gift);
                    holder.moreIcon.setVisibility(View.VISIBLE);
                    holder.moreIcon.setImageResource(ResourceUtil2.getResourceId("drawable", "mumu_sdk_gift_item_less_bg"));
                    holder.rootView.setTag(holder);
                    holder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getTag() instanceof ViewHolder) {
                                ViewHolder holder = (ViewHolder)v.getTag();
                                if (holder.moreIcon != null && holder.moreIcon.getTag() instanceof GiftListResponse.Gift) {
                                    GiftListResponse.Gift gift = (GiftListResponse.Gift)holder.moreIcon.getTag();
                                    gift.setMore((byte)2);
                                    GiftFragment.bindGiftItem(holder, gift);
                                }
                            }
                        }
                    });
                    return;
                // Any other value leaves the row exactly as it is.
                default:
                    return;
            }
        }
    }

    /** Measures once whether the instructions text overflows its width. */
    public static final class ItemLayoutListener implements View.OnLayoutChangeListener {
        /**
         * Both fields are cleared on the first callback, so the listener acts only once and stops
         * referencing the row afterwards.
         */
        private ViewHolder holder;
        private GiftListResponse.Gift gift;
        ItemLayoutListener(ViewHolder holder, GiftListResponse.Gift gift) {
            this.holder = holder;
            this.gift = gift;
        }
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            ViewHolder holder = this.holder;
            GiftListResponse.Gift gift = this.gift;
            // Clearing the fields before rebinding means that any later layout callback reaching
            // this listener finds nulls and does nothing.
            this.holder = null;
            this.gift = null;
            if (holder != null && gift != null) {
                TextView textView = holder.instructionsView;
                textView.removeOnLayoutChangeListener(this);
                // Compares the view's current width with the drawn width of the whole text in the
                // view's paint. For example, 200 px against 320 px gives 2 (collapsible), and
                // against 150 px gives 1 (no toggle).
                boolean ellipsized = textView.getWidth() < textView.getPaint().measureText(textView.getText().toString());
                gift.setMore(ellipsized ? (byte) 2 : (byte) 1);
                // Rebinding applies the measured state at once: the icon and tap handler for 2, or
                // a plain row for 1.
                GiftFragment.bindGiftItem(holder, gift);
            }
        }
    }

}
