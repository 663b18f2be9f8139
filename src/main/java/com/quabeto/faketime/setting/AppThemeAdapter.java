/*
 * Lists one icon per call theme loaded by the application and marks as selected the theme whose
 * name equals the contact's theme. onThemeSelected stores the chosen theme on the contact and
 * refreshes the list, so getView re-marks the selection.
 */
package com.quabeto.faketime.setting;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quabeto.faketime.MainApplication;
import com.quabeto.faketime.R;
import com.quabeto.faketime.contact.CallTheme;
import com.quabeto.faketime.contact.Contact;

import java.util.List;

import net.brivabex.util.Logger;

public class AppThemeAdapter extends BaseAdapter implements
		ThemeSelectionListener {
	class ThemeViewHolder {
		ImageView iconView;
	}

	private Context context;
	private List<CallTheme> themes;
	private Contact contact;

	public AppThemeAdapter(Context context, Contact contact) {
		this.context = context;
		this.contact = contact;
		// The context must be an Activity whose application is MainApplication, or the casts throw
		// ClassCastException.
		this.themes = ((MainApplication) ((Activity) context).getApplication())
				.loadThemes();
	}

	public CallTheme getThemeAt(int position) {
		return themes.get(position);
	}

	@Override
	public void onThemeSelected(CallTheme theme) {
		contact.setThemeApp(theme);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null theme list counts as empty.
		return themes == null ? 0 : themes.size();
	}

	@Override
	public Object getItem(int position) {
		return getThemeAt(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ThemeViewHolder holder;
		// New rows are inflated and their icon lookup is cached in the tag; recycled rows reuse
		// that cached lookup.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_app_theme, parent, false);
			holder = new ThemeViewHolder();
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.imageViewAppThemeIcon);
			convertView.setTag(holder);
		} else {
			holder = (ThemeViewHolder) convertView.getTag();
		}
		CallTheme theme = getThemeAt(position);
		holder.iconView.setImageResource(theme.buttonDrawable);
		// Selected exactly when the names match, e.g. contact theme "line" marks only the theme
		// named "line".
		holder.iconView.setSelected(theme.name.equals(contact
				.getThemeApp()));
		Logger.debug("FAKETIME", "Changed " + contact.getThemeApp() + "/"
				+ theme.name);
		return convertView;
	}
}
