/*
 * Builds each row of the app list from the activity's shared listItems, binding icon, display name
 * and checkbox, and sends row clicks and long presses to the activity's shared listener. The
 * checkbox writes its state back into the matching ListItem, found by the position kept in its
 * tag, so selections live in the list and not in recycled views. notifyDataSetChanged also shows
 * or hides the activity's header view depending on whether the list is empty.
 */
package com.sellavex.marketfixer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AppListArrayAdapter<T> extends ArrayAdapter<T> {
	
	MarketFixerActivity uiClass;
	
	public  AppListArrayAdapter(Context context,int resourceId,List<T> objects) {
		super(context,resourceId,objects);
		// The cast requires the context to be a MarketFixerActivity; any other context throws
		// ClassCastException here.
		uiClass = (MarketFixerActivity) context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView = uiClass.getLayoutInflater().inflate(R.layout.listitem, null);
		}
		
		ImageView iv;
		TextView dName;
		iv = (ImageView)convertView.findViewById(R.id.imgItemIcon);
		dName = (TextView)convertView.findViewById(R.id.lblItemDisplayName);
		// Listeners reads this tag to find which ListItem a click or long press refers to.
		convertView.setTag(position);
		convertView.setOnLongClickListener(uiClass.listener);
		convertView.setOnClickListener(uiClass.listener);
		convertView.setEnabled(uiClass.lvAppList.isEnabled());
		
		CheckBox chk = (CheckBox)convertView.findViewById(R.id.chkItemSelect);
		chk.setTag(position);
		chk.setEnabled(uiClass.lvAppList.isEnabled());
		// Tag and listener are replaced before setChecked below, so the callback that setChecked
		// fires writes the item's own value back to the current position, not to the row this view
		// showed before it was recycled.
		chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int pos = (Integer) buttonView.getTag();
				uiClass.listItems.get(pos).setChecked(isChecked);
			}
		});
		
		ListItem li = uiClass.listItems.get(position);
		if(li.getImage()!=null){
			iv.setImageDrawable(li.getImage());
		}else{
			// Items built from a package name alone have no icon, so they get the fallback image.
			iv.setImageResource(R.drawable.unknown);
		}
		dName.setText(li.getDisplayName());

		chk.setChecked(li.isChecked());
		
		return convertView;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		uiClass.vHeader.setVisibility((uiClass.listItems.size()>0)?View.VISIBLE:View.GONE);
	}
}
