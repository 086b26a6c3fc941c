/*
 * Loads the user's vouchers from the server, keeps them sorted by condition, and offers them for
 * an order amount. They come either as a split list or as a horizontal picker that allows at most
 * one selection. getCouponData fills couponInfos, which getOrderCouponInfos and show both read.
 * show then rebuilds enableCouponInfos and wires up the adapter and click handler, and
 * getSelectCouponId reads the choice made there. All state sits in the one shared instance, so
 * each new show call discards the previous picker's selection.
 */
package com.milero.sdk.manager;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.bean.CouponInfo;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.net.RequestHelper;
import com.milero.sdk.param.CommonRequestInfo;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.Utils;
import com.milero.sdk.view.HorizontalListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CouponManager {

    public static CouponManager instance = null;
    public List<CouponInfo> couponInfos;
    public List<CouponInfo> enableCouponInfos; // Available vouchers for the purchase of goods
    /**
     * Position in enableCouponInfos of the last clicked row, or -1 when no row has been clicked
     * since show.
     */
    public int selectIndex = -1;
    /**
     * Row view of that last click, kept so its highlight can be cleared when another row is
     * picked.
     */
    public View selectItem;
    public PayCouponAdapter payCouponAdapter;
    public interface FetchCouponDataListener{
        void onFinish(int errorCode);
    }

    public static synchronized CouponManager get() {
        if(instance == null) {
            instance = new CouponManager();
        }
        return instance;
    }


    /**
     * Builds the signed request. The common params go in first with the current time in seconds,
     * then the user id and api type. The sign is computed over all of them and only then added
     * itself.
     */
    public void getCouponData(final Activity activity, final FetchCouponDataListener listener){
        Map<String, Object> params = new HashMap<String, Object>();
        long time = System.currentTimeMillis() / 1000;
        CommonRequestInfo.addParams(params, activity, time+"" , "");
        params.put("user_id", AccountManager.get().getUid());
        params.put("apitype", "user_coupon_list");
        String sign = CommonRequestInfo.createSign(params);
        params.put("sign", sign);

        RequestHelper.createRequest(activity, params, "", new HttpListener() {
            @Override
            public void onSucceed(int requestCode, String url, String content) {
                JSONObject data = JSON.parseObject(content);
                LogUtil.e(content);
                // On ret 0 with a data key, the list is replaced and sorted before the listener
                // gets 0. On ret 0 without a data key, neither the list nor the listener is
                // touched. Any other reply reports -1.
                if(data.containsKey("ret") && data.getInteger("ret") == 0) {
                    if(data.containsKey("data")) {
                        String datas = data.getString("data");
                        couponInfos = JSON.parseArray(datas,CouponInfo.class);
                        couponInfos = orderCouponInfo(couponInfos);
                        if(listener != null){
                            listener.onFinish(0);
                        }
                    }
                } else {
                    if(listener != null){
                        listener.onFinish(-1);
                    }
                    LogUtil.e("获取失败：" + content);
                }
            }

            @Override
            public void onFailed(int requestCode,  String content) {
                if(listener != null){
                    listener.onFinish(-1);
                }
                LogUtil.e("获取失败");
            }
        });
    }

    // Get a list of vouchers
    public List<CouponInfo> getCouponInfos() {
        return couponInfos;
    }


    /**
     * Get the vouchers for an order amount: those the amount meets first, then the rest, each group sorted by condition
     * @param amount
     * @return
     */
    public List<CouponInfo> getOrderCouponInfos(float amount){
        List<CouponInfo> enableCoupons = new ArrayList<CouponInfo>();
        List<CouponInfo> unableCoupons = new ArrayList<CouponInfo>();
        List<CouponInfo> coupons = new ArrayList<CouponInfo>();
        // Splits on condition <= amount, and each group keeps its own order by condition. For
        // amount 80 and conditions 100, 50, 30 the result is 50, 30, 100. Expects getCouponData to
        // have filled couponInfos first.
        for(int i = 0 ; i < couponInfos.size();i++){
            if(couponInfos.get(i).getCondition() <= amount){
                enableCoupons.add(couponInfos.get(i));
            }else {
                unableCoupons.add(couponInfos.get(i));
            }
        }
        if(enableCoupons.size() > 0) {
            coupons.addAll(orderCouponInfo(enableCoupons));
        }
        if(unableCoupons.size() > 0) {
            coupons.addAll(orderCouponInfo(unableCoupons));
        }
        return coupons;
    }

    // A list of discount coupons
    public List<CouponInfo> getEnableCouponInfos() {
        return enableCouponInfos;
    }


    /**
     * Sorts by condition from largest to smallest through an id-keyed TreeMap. Coupons that share
     * an id collapse into one entry, and only the first such coupon is returned. The TreeMap hands
     * entries over in ascending id order and Collections.sort is stable, so ties keep that order.
     * For example, ids 3, 1, 2 with conditions 50, 100, 50 come back as 1, 2, 3.
     */
    private  List<CouponInfo> orderCouponInfo(List<CouponInfo> couponInfos){
        // Build a Map container, key is ID, value is the condition
        Map<Integer, Integer> couponMap = new TreeMap<Integer, Integer>();
        for (int j = 0; j < couponInfos.size(); j++){
            couponMap.put(couponInfos.get(j).getId(), couponInfos.get(j).getCondition());
        }
        // TreeMap to the ArrayList.
        List<Map.Entry<Integer, Integer>> couponMappingList = new ArrayList<Map.Entry<Integer, Integer>>(couponMap.entrySet());
        // Sort the entries by value (condition) from large to small.
        Collections.sort(couponMappingList, new Comparator<Map.Entry<Integer, Integer>>() {
            @Override
            public int compare(Map.Entry<Integer, Integer> o1, Map.Entry<Integer, Integer> o2) {
                return o2.getValue().compareTo(o1.getValue());
            }
        });
        List<CouponInfo> orderds = new ArrayList<CouponInfo>();
        for(int i = 0 ; i < couponMappingList.size() ; i++){
            Map.Entry<Integer, Integer> mapping = couponMappingList.get(i);
            for(CouponInfo info : couponInfos){
                if(info.getId() == mapping.getKey()){
                    orderds.add(info);
                    break;
                }
            }
        }
        return orderds;
    }

    public void show(final Context context, RelativeLayout couponLayout, HorizontalListView horizontalListView, float amount){
        // Reset on every call, so getSelectCouponId returns an empty string whenever the early
        // returns below leave nothing to pick.
        enableCouponInfos = new ArrayList<CouponInfo>();
        if(couponInfos == null || couponInfos.size() == 0) {
            return;
        }

        // Collect the vouchers whose condition the amount meets
        for(CouponInfo info : couponInfos){
            if(amount >= info.getCondition()){
                enableCouponInfos.add(info);
            }

        }
        if(enableCouponInfos.size() == 0) {
            return;
        }

        // Clears any selection left from an earlier show, since these CouponInfo objects are
        // shared with couponInfos and keep their select flag.
        selectIndex = -1;
        selectItem = null;
        for (CouponInfo info : enableCouponInfos) {
            info.setSelect(false);
        }
        couponLayout.setVisibility(View.VISIBLE);
        payCouponAdapter = new PayCouponAdapter(context, ResourceUtil.getLayoutId(context, "ppa_coupon_listview_item"), enableCouponInfos);
        horizontalListView.setAdapter(payCouponAdapter);
        horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Clicking the same row toggles its selection. Clicking a different row first
                // clears the previous row's highlight and flag, then selects the new row. Row ids
                // are their positions, set in getView, so the id test tells rows apart. Picking
                // row 2 and then row 0 leaves only row 0 selected.
                if (position == selectIndex) {
                    boolean selected = enableCouponInfos.get(selectIndex).isSelect();
                    enableCouponInfos.get(selectIndex).setSelect(!selected);
                    view.setSelected(!selected);
                } else {
                    if (selectItem != null && selectItem.getId() != view.getId()) {
                        selectItem.setSelected(false);
                        enableCouponInfos.get(selectIndex).setSelect(false);
                    }

                    if (view.isSelected()) {
                        view.setSelected(false);
                    } else {
                        view.setSelected(true);
                        enableCouponInfos.get(position).setSelect(true);
                    }
                    // Recorded even when the click deselected the view, so a later click on the
                    // same row goes through the toggle branch.
                    selectIndex = position;
                    selectItem = view;
                }

                // Redraws the rows so getView reapplies each row's selected state from its flag.
                payCouponAdapter.notifyDataSetChanged();
            }
        });
    }

    public String getSelectCouponId(){
        // Returns the id of the first flagged voucher as text, or an empty string when none is
        // flagged. show must have run first, since it creates enableCouponInfos.
        for(CouponInfo info:enableCouponInfos){
            if(info.isSelect()){
                return info.getId()+"";
            }

        }
        return "";
    }


    /**
     * Adapter for the picker rows. Each row shows the voucher label and its time left, and mirrors
     * the voucher's select flag as the view's selected state.
     */
    public static class PayCouponAdapter extends ArrayAdapter<CouponInfo> {
        public Context mContext;
        public int resourceId;
        public List<CouponInfo> datas;

        public PayCouponAdapter(Context context, int textViewResourceId,
                                List<CouponInfo> objects) {
            super(context, textViewResourceId, objects);
            mContext = context;
            resourceId = textViewResourceId;
            datas = objects;
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup listView) {
            CouponInfo info = getItem(position);
            View view;
            ViewHolder viewHolder;
            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(resourceId, listView,
                        false);
                viewHolder = new ViewHolder();
                viewHolder.nameView = view.findViewById(ResourceUtil.getId(mContext, "name"));
                viewHolder.timeView = view.findViewById(ResourceUtil.getId(mContext, "time"));
                view.setTag(viewHolder);
            } else {

                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }
            // Tags the row with its position so the click handler in show can tell rows apart by
            // id.
            view.setId(position);
            // Puts the condition and then the price into the label, e.g. 满100减10 for condition 100
            // and price 10.
            String text = String.format("满%d减%d", info.getCondition(), info.getPrice());
            viewHolder.nameView.setText(text);

            String timestamp;
            String endTime = info.getEndTime();
            // endTime holds epoch seconds as text, and parseInt throws on anything else. With more
            // than 100 days left, e.g. 101 days or 8,726,400 seconds, the label shows no limit.
            // Otherwise Utils.convertTime formats the seconds left, including an interval already
            // at or below zero.
            long interval = Integer.parseInt(endTime) - System.currentTimeMillis() / 1000;
            if(interval > 0 && (interval / (60 * 60 * 24)) > 100) {
                timestamp = "不限期"; // no time limit
            } else {
                timestamp = Utils.convertTime((int)(Integer.parseInt(endTime) - System.currentTimeMillis() / 1000)); // Timed voucher
            }
            viewHolder.timeView.setText(timestamp);
            // Labels not counted in days get the warning colour; the others get the time colour
            // back, since a recycled row may still show the warning colour.
            if(timestamp.contains("天") || "不限期".equals(timestamp)) {
                viewHolder.timeView.setText(timestamp);
                viewHolder.timeView.setTextColor(mContext.getResources().getColor(ResourceUtil.getColorId(mContext, "ppa_coupon_text_time")));
            } else {
                viewHolder.timeView.setTextColor(mContext.getResources().getColor(ResourceUtil.getColorId(mContext, "ppa_coupon_text_warning_time")));
            }

            if(datas.get(position).isSelect()){
                view.setSelected(true);
            }else {
                view.setSelected(false);
            }

            return view;
        }

        public static class ViewHolder {
            public TextView nameView;
            public TextView timeView;

            private ViewHolder() {
            }
        }
    }




}
