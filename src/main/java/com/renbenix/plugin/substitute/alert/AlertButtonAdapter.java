/*
 * Backs a list of action-sheet buttons. Each string in items becomes one TextView row, and a row
 * is coloured as destructive when its text also appears in destructiveItems. getView inflates a
 * new row or recycles an old one, then binds the text and colour through the ViewHolder stored in
 * the view's tag. It also wires the label's click to the dialog's itemClickListener, passing the
 * row position.
 */
package com.renbenix.plugin.substitute.alert;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renbenix.obtenix.R;

import java.util.List;

public class AlertButtonAdapter extends BaseAdapter {
	private List<String> items;
	private ActionSheetDialog listener;
	private List<String> destructiveItems;

	public AlertButtonAdapter(ActionSheetDialog listener, List<String> items, List<String> destructiveItems) {
		this.items = items;
		this.destructiveItems = destructiveItems;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int postion) {
		return items.get(postion);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final String item = items.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alertbutton, null);
			holder = createViewHolder(convertView);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.bind(parent.getContext(), item, position);
		// The click listener is replaced on every call, so a recycled row reports its current
		// position rather than the one it was first built for. Clicks do nothing while the dialog
		// or its itemClickListener is null.
		holder.label.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					if (listener.itemClickListener != null) {
						listener.itemClickListener.onItemClick(listener, position);
					}
				}
			}
		});

		return convertView;
	}

	public ViewHolder createViewHolder(View view) {
		return new ViewHolder(view);
	}

	class ViewHolder {
		private TextView label;

		public ViewHolder(View convertView) {
			this.label = (TextView) convertView.findViewById(R.id.tvAlert);
		}

		public void bind(Context context, String item, int position) {
			label.setText(item);
			
			// contains matches by string equality, so any button whose text equals a destructive
			// entry gets that colour. A null destructiveItems list colours every row with the
			// other colour.
			if(destructiveItems != null && destructiveItems.contains(item)) {
				label.setTextColor(context.getResources().getColor(R.color.textColor_alert_button_destructive));
			} else {
				label.setTextColor(context.getResources().getColor(R.color.textColor_alert_button_others));
			}
		}
	}
}
