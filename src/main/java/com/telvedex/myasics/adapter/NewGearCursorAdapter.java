/*
 * Shows gear rows with a name, an image and a checkbox for choosing current gear. bindView sets
 * each checkbox from the gear's stored selection flag. Its listener records the new state in
 * checkBoxState by cursor position and adds or removes the gear through GearHelper.
 * setCheckBoxState must be called with a size of at least the cursor's row count before rows are
 * created or tapped, because newView reads the array and the listeners write to it by position.
 */
package com.telvedex.myasics.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.telvedex.data.objects.GearProfile;
import com.telvedex.myasics.R;
import com.telvedex.myasics.helper.GearHelper;
import com.telvedex.myasics.view.NetworkedCacheableImageView;
import com.telvedex.myasics.view.StyleableTextView;

public class NewGearCursorAdapter extends CursorAdapter {

	/**
	 * Indexed by cursor position; it stays null until setCheckBoxState is called.
	 */
	public boolean[] checkBoxState;
	
	
	private LayoutInflater layoutInflater;
	private SharedPreferences mPrefs;

	public NewGearCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		layoutInflater = LayoutInflater.from(context);
		mPrefs = context.getSharedPreferences("com.telvedex.myasics",
				Context.MODE_PRIVATE);

	}

	@Override
	public GearProfile getItem(int position) {
		Cursor c = getCursor();
		c.moveToPosition(position);
		return GearProfile.createGearFromCursor(c);
	}

	public class ViewHolder {
		public NetworkedCacheableImageView gearImage;
		public StyleableTextView gearName;
		public CheckBox gearCheckBox;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {

		final ViewHolder viewHolder = (ViewHolder) view.getTag();
		final GearProfile gear = GearProfile.createGearFromCursor(cursor);
		final int position = cursor.getPosition();
		
		viewHolder.gearName.setText(gear.getGearName());
		// Checked state comes from the gear's stored selection flag rather than from
		// checkBoxState.
		if (gear.getIsCurrentlySelected() == 1){
			viewHolder.gearCheckBox.setChecked(true);
		}else {
			viewHolder.gearCheckBox.setChecked(false);
		}

		viewHolder.gearCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox checkBox = (CheckBox)v;
				if (checkBox.isChecked()){
					checkBoxState[position] = true;
					GearHelper.addGearToCurrent(context, gear);
				}else {
					checkBoxState[position] = false;
					GearHelper.removeGearFromCurrent(context, gear);
				}
			}
		});

		String imageUrl = gear.getImageSmallUrl();
		if (imageUrl.length() > 0) {
			viewHolder.gearImage.loadImage(imageUrl, true);
		} else {
			viewHolder.gearImage.setImageResource(R.drawable.icn_shirt_addgear);
		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		Cursor c = getCursor();
		ViewHolder holder = new ViewHolder();
		final int position = cursor.getPosition();

		View rowView = layoutInflater.inflate(R.layout.list_item_gear_phase3,
				parent, false);

		holder.gearName = (StyleableTextView) rowView.findViewById(R.id.txt_gearListItem_gearTitle);
		holder.gearImage = (NetworkedCacheableImageView) rowView.findViewById(R.id.img_gearListItem_gear);
		holder.gearCheckBox = (CheckBox)rowView.findViewById(R.id.chkbox_gearListItem_selectGear);
		rowView.setTag(holder);

		if (c != null) {

			final ViewHolder viewHolder = holder;

			final GearProfile gear = GearProfile.createGearFromCursor(c);
			
			holder.gearCheckBox.setChecked(checkBoxState[position]);
			
			holder.gearCheckBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckBox checkBox = (CheckBox)v;
					if (checkBox.isChecked()){
						checkBoxState[position] = true;
					}else {
						checkBoxState[position] = false;
					}
				}
			});

			viewHolder.gearName.setText(gear.getGearName());

			String imageUrl = gear.getImageSmallUrl();
			if (imageUrl.length() > 0) {
				viewHolder.gearImage.loadImage(imageUrl, true);
			} else {
				viewHolder.gearImage.setImageResource(R.drawable.icn_shirt_addgear);
			}
		}

		return rowView;
	}

	/**
	 * Allocates an all-false array; calling it again discards any earlier state.
	 */
	public void setCheckBoxState(int size){
		this.checkBoxState = new boolean[size];
	}

}
