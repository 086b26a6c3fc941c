/*
 * Binds CouponInfo items to list rows. Each row shows a threshold-and-discount title, an optional
 * selection label and the time left before expiry. getView reuses rows through a ViewHolder kept
 * as the view tag. It picks one of three backgrounds and title colors from the coupon's condition
 * via getCouponType. It colors the time with a warning color when the time is shown neither as
 * unlimited nor in days. Every resource is resolved by name through ResourceUtil on each bind.
 */
package com.milero.sdk.floatwindow2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milero.sdk.bean.CouponInfo;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.Utils;

import java.util.List;
import java.util.Locale;

public class CouponAdapter extends ArrayAdapter<CouponInfo> {
	public int layoutResId;
	public Context context;
	public boolean showSelectState;
	/**
	 * Both arrays are indexed by getCouponType's result, so each must keep three entries in type
	 * order.
	 */
	public static final String[] bgDrawableNames = new String[] {"ppa_coupon_b1", "ppa_coupon_b2", "ppa_coupon_b3"};
	public static final String[] colorNames = new String[] {"ppa_color_coupon_0", "ppa_color_coupon_1", "ppa_color_coupon_2"};
	
	public CouponAdapter(Context context, int textViewResourceId, List<CouponInfo> objects,boolean showSelectState) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.layoutResId = textViewResourceId;
		this.showSelectState = showSelectState;
	}

	 public static class ViewHolder {
        public ImageView background;
		public TextView titleText;
		public TextView timeText;
		public TextView selectText;
     }
	 
	 /**
	  * For example, condition 99 gives 0, 100 and 999 give 1, and 1000 gives 2. Negative values
	  * also give 0.
	  */
	 public static int getCouponType(int condition){
		 //0: 100以下, 1: 100~999, 2: 1000及以上
		 if(100<=condition && condition<1000) {
			 return 1;
		 }
		 if(1000<=condition) {
			 return 2;
		 }
		 return 0;
	 }
	 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		// Child views are inflated and looked up only for a new row. A recycled row takes its
		// holder from the tag, which skips findViewById while scrolling.
		if (convertView == null) {
			 convertView = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
	         holder = new ViewHolder();
	         holder.background = convertView.findViewById(ResourceUtil.getId(context, "bg"));
			 holder.titleText = convertView.findViewById(ResourceUtil.getId(context, "text"));
			 holder.timeText = convertView.findViewById(ResourceUtil.getId(context, "time"));
			 holder.selectText= convertView.findViewById(ResourceUtil.getId(context, "select"));
	         convertView.setTag(holder);
         } else {
             holder = (ViewHolder)convertView.getTag();
         }
		
		final CouponInfo item = getItem(position);
		
		int couponType = getCouponType(item.getCondition());
				
		holder.background.setImageResource(ResourceUtil.getDrawableId(context, bgDrawableNames[couponType]));	
		holder.titleText.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, colorNames[couponType])));
		
		String format = context.getResources().getString(ResourceUtil.getStringId(context, "ppa_pay_man_jian"));		
        // The format resource receives the condition and the price as its two arguments, in that
        // order.
        String couponTxt = String.format(Locale.getDefault(), format,item.getCondition(),item.getPrice());//满100减10
        holder.titleText.setText(couponTxt);
        
        //设置选中颜色
        if(showSelectState){
	        if(item.isSelect()) {
	        		String select_str =(context).getString(ResourceUtil.getStringId(context, "ppa_coupon_select_text_on"));
					holder.selectText.setText(select_str);
	        	    holder.selectText.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "ppa_color_coupon_select")));
	        }else {
	        		holder.selectText.setText(ResourceUtil.getString(context, "ppa_coupon_select_text_off"));
	        	    holder.selectText.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "ppa_color_coupon_unselect")));
	       }
	        
        }else{
        	holder.selectText.setVisibility(View.GONE);
        }
        
        //设置剩余有效期
		String timeNoLimitText = (context).getString(ResourceUtil.getStringId(context, "ppa_coupon_time_str_no_limit"));
 		String timeDayText = (context).getString(ResourceUtil.getStringId(context, "ppa_coupon_time_str_day"));
		// The end time is held as a string of Unix seconds, which is why it is compared against
		// currentTimeMillis divided by 1000. parseInt throws NumberFormatException if the string
		// is not an integer.
		long expire = Integer.parseInt(item.getEndTime());
        long timeOffset = expire - System.currentTimeMillis()/1000;
        String timeStr = "";
        // More than 100 whole days left shows the no-limit text. For example, 100 days and 1
        // second is 8640001 seconds, and integer division gives exactly 100. That is not more than
        // 100, so the time goes through Utils.convertTime. An expired coupon passes a negative
        // offset to convertTime unchanged.
        if(timeOffset > 0 && timeOffset/(24*60*60) >100){
        	timeStr = context.getResources().getString(ResourceUtil.getStringId(context, "ppa_coupon_time_str_no_limit"));
        }else{
        	timeStr = Utils.convertTime((int) (expire - System.currentTimeMillis()/1000));
        }
        holder.timeText.setText(timeStr);
		// The warning color is decided from the rendered text. It applies only when the string
		// neither contains the day-unit text nor equals the no-limit text, so convertTime's output
		// format determines which rows are highlighted.
		if((!timeStr.contains(timeDayText) && !timeNoLimitText.equals(timeStr))){ //既非无限期也不按天显示时显示红色
			holder.timeText.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "ppa_coupon_text_warning_time")));
		}else{
			holder.timeText.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "ppa_coupon_text_time")));
			holder.timeText.setText(timeStr);
		}
        
		return convertView;
	}
	

}
