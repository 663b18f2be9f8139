/*
 * Binds a list of icon-and-title menu items to ListView rows, inflating a row only when no
 * recycled view is passed in. Each row is coloured by comparing its position with the list's
 * checked position. The checked row gets the checked colour and a hidden highlight strip; every
 * other row gets the normal colour with the strip shown.
 */
package com.quabeto.faketime.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quabeto.faketime.R;

import java.util.List;

public class MenuAdapter extends BaseAdapter {
	private List<MenuItem2> items;
	/**
	 * Both colours stay 0 until their setters are called.
	 */
	private int checkedColor;
	private int normalColor;
	private ListView listView;
	/**
	 * Added to adapter positions because the list's checked position counts header views; it stays
	 * 0 in this class, so adapter row 2 matches checked position 2.
	 */
	private int headerCount;

	public void setCheckedColor(int checkedColor) {
		this.checkedColor = checkedColor;
	}

	public void setNormalColor(int normalColor) {
		this.normalColor = normalColor;
	}

	/**
	 * Recycled rows keep the layout they were inflated from, so set this before rows are created.
	 * The layout must contain the icon, name, highlight and background views.
	 */
	private int layoutResId = R.layout.item_menu;
	Context context;

	public void setLayoutResId(int layoutResId) {
		this.layoutResId = layoutResId;
	}

	public MenuAdapter(Context context, ListView listView) {
		super();
		this.context = context;
		this.listView = listView;
	}

	public void setItems(List<MenuItem2> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public MenuItem2 getItemAt(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are requested before setItems.
		return (items == null ? 0 : items.size());
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(layoutResId, parent, false);
		}

		MenuItem2 item = getItemAt(position);
		((ImageView) rowView.findViewById(R.id.imageViewMenuIcon))
				.setImageDrawable(item.icon);
		((TextView) rowView.findViewById(R.id.textViewMenuName))
				.setText(item.title);
		if (listView.getCheckedItemPosition() == (headerCount + position)) {
			rowView.findViewById(R.id.layoutMenuHightlight).setVisibility(
					View.INVISIBLE);
			rowView.findViewById(R.id.layoutMenuHightlight)
					.setBackgroundColor(checkedColor);
			rowView.findViewById(R.id.layoutMenuBackground)
					.setBackgroundColor(checkedColor);
		} else {
			rowView.findViewById(R.id.layoutMenuHightlight).setVisibility(
					View.VISIBLE);
			rowView.findViewById(R.id.layoutMenuHightlight)
					.setBackgroundColor(normalColor);

			rowView.findViewById(R.id.layoutMenuBackground)
					.setBackgroundColor(normalColor);
		}

		return rowView;
	}
}
