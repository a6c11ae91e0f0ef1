/*
 * Binds gear search rows to list items: newView inflates a row, caches its child views in a
 * ViewHolder kept as the view's tag and fills it, and bindView refills recycled rows through that
 * tag. Each row becomes a GearProfile shown as a name with an optional gender suffix, a selected
 * marker and a small image. Login state is read from shared preferences once in the constructor,
 * so an existing adapter does not see later changes.
 */
package com.telvedex.myasics.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvedex.data.objects.GearProfile;
import com.telvedex.myasics.R;
import com.telvedex.myasics.view.NetworkedCacheableImageView;

public class SearchGearCursorAdapter extends CursorAdapter {

	private LayoutInflater layoutInflater;
	private GearCursorAdapter.GearResultInterface _interface;
	private Boolean isLoggedIn =  false;
	private SharedPreferences mPrefs;
	private String gearGender = "";

	private Typeface condensed;

	public SearchGearCursorAdapter(Context context, Cursor c, int flags,
			GearCursorAdapter.GearResultInterface _interface) {
		super(context, c, flags);
		this.layoutInflater = LayoutInflater.from(context);
		this._interface = _interface;

		// set Fonts
		condensed = Typeface.createFromAsset(context.getAssets(),
				context.getString(R.string.fonts_condensedHelvetica));
		
		// get the login info
		mPrefs = context.getSharedPreferences("com.telvedex.myasics", 0);
		// After this block isLoggedIn is true only when the user is logged in and the stored
		// gender is neither M nor W, ignoring case; a missing gender reads as U and keeps it true.
		// The flag only decides whether names get a gender suffix.
		isLoggedIn = (Boolean) mPrefs.getBoolean("PREFS_IS_LOGGED_IN", false);
		if (isLoggedIn){
			String tempGender = mPrefs.getString("PREFS_USER_GENDER", "U");
			if (tempGender.equalsIgnoreCase("M") || tempGender.equalsIgnoreCase("W")){
				isLoggedIn = false;
			}
		}
	}

	public class ViewHolder {
		public TextView gearName;
		public NetworkedCacheableImageView gearImage;
		public ImageView gearSelected;
	}

	@Override
	public GearProfile getItem(int position) {
		Cursor c = getCursor();
		// This moves the adapter's shared cursor, so anyone reading it afterwards sees this row.
		c.moveToPosition(position);
		return GearProfile.createGearFromCursor(c);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		Cursor c = cursor;
		ViewHolder viewHolder = (ViewHolder) view.getTag();

		GearProfile gear = GearProfile.createGearFromCursor(c);
		if (gear != null) {
			gearGender = "";
			// The suffix appears only for one-character genders while isLoggedIn is false, so a
			// gear named Trail with gender M shows as Trail (M).
			if (!isLoggedIn && gear.getGearGender().length() == 1) {
				gearGender = " (" + gear.getGearGender() + ")";
			}
			viewHolder.gearName.setText(gear.getGearName() + gearGender);
			viewHolder.gearName.setTypeface(condensed);

			if ((gear.getIsCurrentlySelected() == 1) || (gear.getRecentlyUsed() == 1)) {
				viewHolder.gearSelected.setVisibility(View.VISIBLE);
			} else {
				viewHolder.gearSelected.setVisibility(View.GONE);
			}
			String imageUrl = gear.getImageSmallUrl();
			// An empty URL shows the add-gear placeholder instead of loading an image from the
			// network.
			if (imageUrl.length() > 0) {
				viewHolder.gearImage.loadImage(imageUrl, true);
			} else {
				viewHolder.gearImage.setImageResource(R.drawable.icn_shirt_addgear);
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		Cursor c = getCursor();
		ViewHolder viewHolder = new ViewHolder();
		View view = layoutInflater.inflate(R.layout.list_item_gear_search, parent, false);
		viewHolder.gearName = (TextView) view.findViewById(R.id.gear_name);
		viewHolder.gearImage = (NetworkedCacheableImageView) view.findViewById(R.id.gear_image);
		viewHolder.gearSelected = (ImageView) view.findViewById(R.id.gear_selected);
		// bindView casts this tag back to a ViewHolder, so every row it receives must have been
		// built here.
		view.setTag(viewHolder);

		if (c != null) {
			GearProfile gear = GearProfile.createGearFromCursor(c);
			if (gear != null) {
				gearGender = "";
				// Unlike bindView, a recently used item also gets the suffix here, and the marker
				// below follows only the currently selected flag; a recycled row is refilled by
				// bindView under its own rules.
				if (!isLoggedIn && ((gear.getGearGender().length() == 1) || (gear.getRecentlyUsed() == 1))) {
					gearGender = " (" + gear.getGearGender() + ")";
				}
				viewHolder.gearName.setText(gear.getGearName() + gearGender);
				viewHolder.gearName.setTypeface(condensed);

				if (gear.getIsCurrentlySelected() == 1) {
					viewHolder.gearSelected.setVisibility(View.VISIBLE);
				} else {
					viewHolder.gearSelected.setVisibility(View.GONE);
				}
				String imageUrl = gear.getImageSmallUrl();
				if (imageUrl.length() > 0) {
					viewHolder.gearImage.loadImage(imageUrl, true);
				} else {
					viewHolder.gearImage.setImageResource(R.drawable.icn_shirt_addgear);
				}
			}
		}
		return view;
	}
}
