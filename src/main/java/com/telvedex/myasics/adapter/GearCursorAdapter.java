/*
 * Shows gear rows from a cursor in a sticky-header list with one header, giving each row a name, a
 * selected marker and an image. For the user's own gear, when swiping is enabled and the device is
 * online, the row gets a swipe-to-dismiss touch listener; delete and toggle actions go back
 * through GearResultInterface. All other rows use a plain click that toggles the marker. The login
 * flag is computed once from preferences in the constructor, and it decides whether names get a
 * gender suffix. Two methods also walk the whole cursor to produce JSON strings for upload.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvavik.utils.ApplicoLogger;
import com.telvedex.data.objects.GearProfile;
import com.telvedex.myasics.R;
import com.telvedex.myasics.utils.SwipeDismissTouchListener;
import com.telvedex.myasics.utils.Utility;
import com.telvedex.myasics.view.NetworkedCacheableImageView;
import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GearCursorAdapter extends CursorAdapter implements
		StickyListHeadersAdapter {

	private LayoutInflater layoutInflater;
	private SharedPreferences mPrefs;
	/**
	 * After the constructor this is true only when the stored login flag is true and the stored
	 * gender is neither M nor W, ignoring case.
	 */
	private Boolean isLoggedIn = false;
	/**
	 * Scratch field that is reset on every bind; it holds the " (X)" suffix appended to the gear
	 * name.
	 */
	private String gearGender = "";
	private Boolean isSwipeable = false;

	/**
	 * Callback for row actions; the position passed is the cursor position captured when the row's
	 * listeners were attached.
	 */
	public interface GearResultInterface {

		public void onClickToggle(CursorAdapter adapter, int position);

		public void onDismiss(CursorAdapter adapter, int position);
	}

	private GearResultInterface _interface;

	// global typefaces
	private Typeface condensed;
	private Typeface condensedItalic;

	public GearCursorAdapter(Context context, Cursor c, int flags,
			GearResultInterface _interface, Boolean isSwipeable) {
		super(context, c, flags);
		layoutInflater = LayoutInflater.from(context);
		this._interface = _interface;
		this.isSwipeable = isSwipeable;
		// Both typefaces are loaded once per adapter so that each bind reuses them.
		condensed = Typeface.createFromAsset(context.getAssets(), String.valueOf(context.getString(R.string.fonts_condensedHelvetica)));
		condensedItalic = Typeface.createFromAsset(context.getAssets(),String.valueOf(context.getString(R.string.fonts_condensedItalic)));
		mPrefs = context.getSharedPreferences("com.telvedex.myasics",
				Context.MODE_PRIVATE);
		isLoggedIn = mPrefs.getBoolean("PREFS_IS_LOGGED_IN", false);
		// Example: logged in with gender "U" keeps the flag true, so no suffix is shown, while
		// logged in with gender "m" turns it false.
		if (isLoggedIn){
			String tempGender = mPrefs.getString("PREFS_USER_GENDER", "U");
			if (tempGender.equalsIgnoreCase("M") || tempGender.equalsIgnoreCase("W")){
				isLoggedIn = false;
			}
		}
	}

	@Override
	public GearProfile getItem(int position) {
		Cursor c = getCursor();
		c.moveToPosition(position);
		return GearProfile.createGearFromCursor(c);
	}

	public class ViewHolder {
		public NetworkedCacheableImageView gearImage;
		public TextView gearName;
		public ImageView gearSelected;
		public RelativeLayout gearLayer;
		public RelativeLayout undoLayer;
		public ImageView gearDelete;
		public TextView gearUndo;
	}

	class HeaderViewHolder {
		TextView headerText;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// The tag is the ViewHolder stored by newView; bindView depends on that having run first.
		final ViewHolder viewHolder = (ViewHolder) view.getTag();
		final GearProfile gear = GearProfile.createGearFromCursor(cursor);
		// Captured so that each listener reports the row this view showed at bind time; rebinding
		// a recycled view replaces the listeners.
		final int position = cursor.getPosition();

		// A recycled view may have been hidden or made non-clickable by an earlier dismiss, so its
		// default state is restored before the listeners are set.
		viewHolder.gearLayer.setVisibility(View.VISIBLE);
		viewHolder.gearLayer.setClickable(true);
		viewHolder.gearLayer.setFocusable(true);
		viewHolder.gearLayer.setFocusableInTouchMode(true);

		// read the height of the view
		viewHolder.gearLayer.getHeight();

		// Swiping is offered only when the adapter was built swipeable, the row is user gear and a
		// connection is present; otherwise the else branch sets up a plain click.
		if (isSwipeable && (gear.getIsUserGear() == 1)
				&& Utility.isInternetConnected(context)) {

			viewHolder.gearLayer
					.setOnTouchListener(new SwipeDismissTouchListener(
							viewHolder.gearLayer, null,
							new SwipeDismissTouchListener.OnDismissCallback() {
								@Override
								public void onDismiss(View view, Object token) {
									// Uses INVISIBLE rather than GONE, so the row keeps its space;
									// before Honeycomb the layer is also made non-clickable and
									// non-focusable, and its animation is cleared.
									view.setVisibility(View.INVISIBLE);// hides the
																		// view
									if (!Utility.hasHoneycomb()) {
										viewHolder.gearLayer.setClickable(false);
										viewHolder.gearLayer
												.setFocusable(false);
										viewHolder.gearLayer
												.setFocusableInTouchMode(false);
										viewHolder.gearLayer.clearAnimation();
									}
								}

								@Override
								public void onClick(View view, Object token) {
									ApplicoLogger.d("onClick",
											String.valueOf(view.getVisibility()));
									// Flips the marker opposite to the selection state read at
									// bind time, then tells the callback which position was
									// toggled.
									if (gear.getIsCurrentlySelected() == 1) {
										viewHolder.gearSelected
												.setVisibility(View.GONE);
									} else {
										viewHolder.gearSelected
												.setVisibility(View.VISIBLE);
									}
									_interface.onClickToggle(
											(CursorAdapter) GearCursorAdapter.this,
											position);
								}
							}));

			viewHolder.gearUndo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Undo brings the layer back and, before Honeycomb, restores the click and
					// focus flags that onDismiss cleared.
					viewHolder.gearLayer.setVisibility(View.VISIBLE);
					if (!Utility.hasHoneycomb()) {
						viewHolder.gearLayer.setClickable(true);
						viewHolder.gearLayer.setFocusable(true);
						viewHolder.gearLayer.setFocusableInTouchMode(true);
					}
				}
			});

			viewHolder.gearDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ApplicoLogger.d("gearDelete", "onClick");
					// The callback is told first; the layer is then made visible so the reused
					// view is not left hidden.
					_interface.onDismiss((CursorAdapter) GearCursorAdapter.this,
							position);
					viewHolder.gearLayer.setVisibility(View.VISIBLE);
				}
			});

		} else {
			// Clears any swipe listener left from a recycled swipeable row before attaching the
			// plain click listener.
			viewHolder.gearLayer.setOnTouchListener(null);
			viewHolder.gearLayer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (gear.getIsCurrentlySelected() == 1) {
						viewHolder.gearSelected.setVisibility(View.GONE);
					} else {
						viewHolder.gearSelected.setVisibility(View.VISIBLE);
					}
					_interface.onClickToggle(
							(CursorAdapter) GearCursorAdapter.this, position);
				}
			});
		}

		if (gear != null) {
			gearGender = "";
			// Example: when logged out with gender "W" and name "Trail", the text becomes "Trail
			// (W)"; a gender of any other length adds nothing.
			if (!isLoggedIn && (gear.getGearGender().length()==1)){
				gearGender = " ("+gear.getGearGender()+")";
			}
			viewHolder.gearName.setText(gear.getGearName() + gearGender);
			viewHolder.gearName.setTypeface(condensed);

			// The marker also shows for recently used gear, not only for selected gear.
			if (gear.getIsCurrentlySelected() == 1
					|| gear.getRecentlyUsed() == 1) {
				viewHolder.gearSelected.setVisibility(View.VISIBLE);
			} else {
				viewHolder.gearSelected.setVisibility(View.GONE);
			}

			String imageUrl = gear.getImageSmallUrl();

			// An empty URL falls back to the add-gear placeholder drawable.
			if (imageUrl.length() > 0) {
				viewHolder.gearImage.loadImage(imageUrl, true);
			} else {
				viewHolder.gearImage.setImageResource(R.drawable.icn_shirt_addgear);
			}
		}

	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = layoutInflater
					.inflate(R.layout.textview_gear_header, parent, false);
			holder.headerText = (TextView) convertView
					.findViewById(R.id.gear_header);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		holder.headerText.setText(R.string.gear_mine);
		holder.headerText.setTypeface(condensedItalic);

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Every row shares header id 1, so the list shows a single sticky header.
		return 1;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		Cursor c = getCursor();
		ViewHolder holder = new ViewHolder();
		int position = cursor.getPosition();
		View rowView = layoutInflater.inflate(R.layout.list_item_gear, parent,
				false);

		holder.gearName = (TextView) rowView.findViewById(R.id.gear_name);
		holder.gearImage = (NetworkedCacheableImageView) rowView
				.findViewById(R.id.gear_image);
		holder.gearSelected = (ImageView) rowView
				.findViewById(R.id.gear_selected);
		holder.gearLayer = (RelativeLayout) rowView
				.findViewById(R.id.gear_layer);
		holder.undoLayer = (RelativeLayout) rowView
				.findViewById(R.id.undo_layer);
		holder.gearDelete = (ImageView) rowView.findViewById(R.id.gear_delete);
		holder.gearUndo = (TextView) rowView.findViewById(R.id.gear_undo);
		rowView.setTag(holder);

		if (c != null) {
			holder.gearLayer.setClickable(true);
			holder.gearLayer.setFocusable(true);
			holder.gearLayer.setFocusableInTouchMode(true);

			// read the height of the view
			holder.gearLayer.getHeight();

			final ViewHolder viewHolder = holder;

			final GearProfile gear = GearProfile.createGearFromCursor(c);
			final int myPosition = position;

			// Logs whether the row is more than three before the end; for example, with 10 rows,
			// position 6 logs true.
			ApplicoLogger.d(String.valueOf(myPosition),
					String.valueOf(myPosition < c.getCount() - 3));

			viewHolder.gearLayer.setVisibility(View.VISIBLE);
				if (isSwipeable && (gear.getIsUserGear() == 1)
						&& Utility.isInternetConnected(context)) {
					viewHolder.gearLayer
							.setOnTouchListener(new SwipeDismissTouchListener(
									viewHolder.gearLayer,
									null,
									new SwipeDismissTouchListener.OnDismissCallback() {
										@Override
										public void onDismiss(View view,
												Object token) {
											viewHolder.gearLayer
													.setVisibility(View.INVISIBLE);// hides
																					// the
																					// view
											if (!Utility.hasHoneycomb()) {
												viewHolder.gearLayer
														.setClickable(false);
												viewHolder.gearLayer
														.setFocusable(false);
												viewHolder.gearLayer
														.setFocusableInTouchMode(false);
												viewHolder.gearLayer
														.clearAnimation();
											}
										}

										@Override
										public void onClick(View view,
												Object token) {
											ApplicoLogger.d("onClick",
													String.valueOf(view
															.getVisibility()));
											if (gear.getIsCurrentlySelected() == 1) {
												viewHolder.gearSelected
														.setVisibility(View.GONE);
											} else {
												viewHolder.gearSelected
														.setVisibility(View.VISIBLE);
											}
											_interface
													.onClickToggle(
															(CursorAdapter) GearCursorAdapter.this,
															myPosition);
										}
									}));
					viewHolder.gearUndo.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							viewHolder.gearLayer
									.setVisibility(View.VISIBLE);
							if (!Utility.hasHoneycomb()) {
								viewHolder.gearLayer
										.setClickable(true);
								viewHolder.gearLayer
										.setFocusable(true);
								viewHolder.gearLayer
										.setFocusableInTouchMode(true);
							}
						}
					});
					viewHolder.gearDelete
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									ApplicoLogger.d("gearDelete", "onClick");
									_interface
											.onDismiss(
													(CursorAdapter) GearCursorAdapter.this,
													myPosition);
									viewHolder.gearLayer
											.setVisibility(View.VISIBLE);
								}
							});
				} else {
					viewHolder.gearLayer.setOnTouchListener(null);
					viewHolder.gearLayer.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (gear.getIsCurrentlySelected() == 1) {
								viewHolder.gearSelected
										.setVisibility(View.GONE);
							} else {
								viewHolder.gearSelected
										.setVisibility(View.VISIBLE);
							}
							_interface.onClickToggle(
									(CursorAdapter) GearCursorAdapter.this,
									myPosition);
						}
					});
				}

			if (gear != null) {
				gearGender = "";
				// Unlike bindView, the suffix is also added for recently used gear, whatever the
				// length of its gender value.
				if (!isLoggedIn && ((gear.getGearGender().length() == 1) || (gear.getRecentlyUsed() == 1))){
					gearGender = " ("+gear.getGearGender()+")";
				}
				viewHolder.gearName.setText(gear.getGearName() + gearGender);
				viewHolder.gearName.setTypeface(condensed);
				
				// Only the selected flag is checked here; bindView then also shows the marker for
				// recently used gear.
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

		return rowView;
	}

	/**
	 * Create a JSON array of the gear links
	 */
	public String createGearJson() {
		ArrayList<String> gearLinks = new ArrayList<String>();

		if (this.getCount() > 0) {
			Cursor c = this.getCursor();
			// Starting at -1 makes the first moveToNext land on row 0; the cursor is left past the
			// last row.
			for (c.moveToPosition(-1); c.moveToNext();) {
				// get gear obj
				GearProfile gear = GearProfile.createGearFromCursor(c);
				// Example: a gear link and a product link that both contain "products" are
				// skipped, while a gear link without it is added even if the product link has it.
				if (gear.getGearLink().contains("products") && gear.getProductLink().contains("products")){
					// skip gear with products in both the gear and product link
				} else //allowed to add to JSON
				gearLinks.add(gear.getGearLink());

			}
		}

		JSONArray json = new JSONArray(gearLinks);

		return json.toString();
	}


	
	//create gear json for logged out users
	public String createGearJsonLoggedOut() {
		JSONArray json = new JSONArray();	

		if (this.getCount() > 0) {
			Cursor c = this.getCursor();
			for (c.moveToPosition(-1); c.moveToNext();) {
				// get gear obj
				GearProfile gear = GearProfile.createGearFromCursor(c);
				JSONObject gearObject = new JSONObject();
				try {
					gearObject.put("name", gear.getGearName());
					//only add product_link if it differs from the name
					if (!gear.getGearName().equalsIgnoreCase(gear.getProductLink())){
						gearObject.put("product_link", gear.getProductLink());
					}
					json.put(gearObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
		}

		return json.toString();
	}




	
}
