/*
 * Feeds a two-level navigation drawer list: GroupItem rows, each holding ChildItem rows, are
 * installed with setGroups and then read by position through the adapter callbacks. Group rows are
 * inflated fresh on every call and show an icon, expand or collapse arrows and a count badge,
 * taken from updateCount for group 0 or from AppService's unread count for group 2. Child rows are
 * recycled through a ChildViewHolder tag and show a formatted balance only under the group whose
 * title matches the user account string. setGroups must run before any count or view is requested,
 * since every lookup dereferences groups.
 */
package net.melsafen.jhub.views.animatedExpandableList;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.util.DeviceUtils;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonWallet;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.util.GeneralUtil;

public class DrawerListAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
	private List<GroupItem> groups;
	/**
	 * Badge value for group 0; null or zero hides that badge.
	 */
	private Integer updateCount;

	public DrawerListAdapter(Integer updateCount) {
		this.updateCount = updateCount;
	}

	// Note that we implement stable IDs, so return true here
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Returns the index of the first group whose title equals the user_account string, for example
	 * 1 for three groups where only the second has that title; with no match it returns 0, so the
	 * first group then gets the balance display.
	 */
	private int getUserAccountIndex() {
		for (int i = 0; i < groups.size(); i++) {
			if (groups.get(i).getTitle()
					.equals(JHubApp.me.getString(R.string.user_account)))
				return i;

		}
		return 0;
	}

	@Override
	public int getRealChildrenCount(int groupPosition) {
		return groups.get(groupPosition).children.size();
	}

	@Override
	public View getRealChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, final ViewGroup parent) {
		ChildItem item = getChild(groupPosition, childPosition);
		ChildViewHolder holder;
		// Only a newly inflated row creates a holder; recycled rows reuse the holder stored in
		// their tag, so the title view is looked up once per row.
		if (convertView == null) {
			holder = new ChildViewHolder();
			LayoutInflater inflater = (LayoutInflater) JHubApp.me
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_drawer_child, parent,
					false);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.textTitle);
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}

		holder.titleView.setText(item.getTitle());

		// The finance views are looked up again on every bind, not only at inflation.
		holder.financeView = (TextView) convertView
				.findViewById(R.id.textFinance);

		holder.financeSection = convertView
				.findViewById(R.id.linFinanceSection);
		holder.financeUnitView = (TextView) convertView
				.findViewById(R.id.textfinanceUnit);

		// Balance priority is wallet credit, then amount, then a dash; type 1 amounts get digit
		// separators, any other type is formatted as a tenth price, and each number is turned into
		// Persian digits.
		if (groupPosition == getUserAccountIndex()) {

			if (item.getWallet() != null) {
				holder.financeView.setText(DeviceUtils
						.toPersianDigits(GeneralUtil.formatTenthPrice(item
								.getWallet().getCredit())));
			} else if (item.getAmount() != null) {
				holder.financeView.setText(DeviceUtils.toPersianDigits(item
						.getType() == 1 ? GeneralUtil
						.formatNumberWithSeparators(item.getAmount())
						: GeneralUtil.formatTenthPrice(item.getAmount())));
			} else {
				// With neither wallet nor amount, only the dash is set and the method returns
				// before the unit text, colors and section visibility are touched, so those keep
				// whatever state the row view already had.
				holder.financeView.setText("-");
				return convertView;
			}

			holder.financeUnitView.setText(item.getUnit());
			holder.financeView
					.setTextColor(ContextCompat.getColor(JHubApp.me, R.color.global_second_color));
			holder.financeUnitView
					.setTextColor(ContextCompat.getColor(JHubApp.me, R.color.global_second_color));
			holder.financeSection.setVisibility(View.VISIBLE);
		} else
			holder.financeSection.setVisibility(View.GONE);

		return convertView;
	}

	/**
	 * The new value appears only in group views built after this call, because getGroupView reads
	 * the field each time.
	 */
	public void setUpdateCount(Integer updateCount) {
		this.updateCount = updateCount;
	}

	/**
	 * Keeps the caller's list itself, so later changes to it show up in the next count or view
	 * request.
	 */
	public void setGroups(List<GroupItem> groups) {
		this.groups = groups;
	}

	@Override
	public ChildItem getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).children.get(childPosition);
	}

	/**
	 * Same lookup as getChild; out-of-range positions throw from the list in both.
	 */
	public ChildItem getChildItem(int groupPosition, int childPosition) {
		return groups.get(groupPosition).children.get(childPosition);
	}

	/**
	 * Child and group IDs are just positions, so with hasStableIds true an ID follows an index,
	 * not an item.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public GroupItem getGroupItem(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public GroupItem getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupItem item = getGroup(groupPosition);

		// convertView is ignored and a new row is inflated each call, so state such as the
		// expanded background never carries over to another group.
		LayoutInflater inflater = (LayoutInflater) JHubApp.me
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = inflater
				.inflate(R.layout.row_drawer_group, parent, false);

		TextView titleView = (TextView) convertView
				.findViewById(R.id.textTitle);
		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.imgIcon);
		ImageView imageViewArrowExpand = (ImageView) convertView
				.findViewById(R.id.imgExpand);
		ImageView imageViewArrowCollapse = (ImageView) convertView
				.findViewById(R.id.imgCollpase);

		titleView.setText(item.title);
		imageView.setImageResource(item.getIconRes());

		// Expanded expandable groups show the collapse arrow and the light selector background;
		// non-expandable groups hide both arrows whatever isExpanded says.
		if (item.isExpandable()) {
			if (isExpanded) {
				imageViewArrowCollapse.setVisibility(View.VISIBLE);
				imageViewArrowExpand.setVisibility(View.GONE);
				convertView
						.setBackgroundColor(titleView
								.getContext()
								.getResources()
								.getColor(
										R.color.global_selector_color_light));
			} else {
				imageViewArrowCollapse.setVisibility(View.GONE);
				imageViewArrowExpand.setVisibility(View.VISIBLE);
			}
		} else {
			imageViewArrowExpand.setVisibility(View.GONE);
			imageViewArrowCollapse.setVisibility(View.GONE);
		}
		// the third group shows the unread count kept by the service
		Integer unreadCount = groupPosition == 2 ? AppService.getInstance()
				.getUnreadCloudMessageCount() : null;
		// Group 0's update count wins: updateCount 3 shows the badge with 3 in Persian digits,
		// while a null or zero count there hides it, since unreadCount is null outside group 2.
		if (groupPosition == 0 && updateCount != null && updateCount > 0) {
			convertView.findViewById(R.id.textTitleUpdatesAvailableCount)
					.setVisibility(View.VISIBLE);
			((TextView) convertView
					.findViewById(R.id.textTitleUpdatesAvailableCount))
					.setText(DeviceUtils.toPersianDigits(String
							.valueOf(updateCount)));

		} else if (unreadCount != null && unreadCount > 0) {
			convertView.findViewById(R.id.textTitleUpdatesAvailableCount)
					.setVisibility(View.VISIBLE);
			((TextView) convertView
					.findViewById(R.id.textTitleUpdatesAvailableCount))
					.setText(DeviceUtils.toPersianDigits(String
							.valueOf(unreadCount)));

		} else {
			convertView.findViewById(R.id.textTitleUpdatesAvailableCount)
					.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Stored in the child row's tag; the finance fields are refilled on each bind.
	 */
	private static class ChildViewHolder {
		TextView titleView;
		TextView financeView;
		TextView financeUnitView;
		View financeSection;
	}

	public static class GroupItem {
		public int getIconRes() {
			return iconRes;
		}

		public void setIconRes(int iconRes) {
			this.iconRes = iconRes;
		}

		private int iconRes;
		private String title;
		/**
		 * Groups are expandable unless setExpandable(false) is called.
		 */
		private boolean expandable = true;

		public void setTitle(String title) {
			this.title = title;
		}

		public void setExpandable(boolean expandable) {
			this.expandable = expandable;
		}

		/**
		 * Returns the live list, so children are added through it.
		 */
		public List<ChildItem> getChildren() {
			return children;
		}

		private List<ChildItem> children = new ArrayList<ChildItem>();

		public String getTitle() {
			return title;
		}

		public boolean isExpandable() {
			return expandable;
		}

	}

	public static class ChildItem {
		private String title;
		private String unit;
		private int type;
		private Long amount;
		private SonWallet wallet;

		/**
		 * Leaves amount and wallet null, so under the user account group this row shows a dash.
		 */
		public ChildItem(String title) {
			this.title = title;
		}

		public ChildItem(String title, String unit, int type, Long amount) {
			super();
			this.unit = unit;
			this.type = type;
			this.title = title;
			this.amount = amount;
		}

		public ChildItem(String title, String unit, SonWallet wallet) {
			super();
			this.unit = unit;
			this.wallet = wallet;
			// A space and the wallet name are appended, e.g. title "Wallet" and name "Main" give
			// "Wallet Main"; a null wallet throws here.
			this.title = title.concat(" ").concat(wallet.getName());
		}

		public String getTitle() {
			return title;
		}

		public String getUnit() {
			return unit;
		}

		public int getType() {
			return type;
		}

		public Long getAmount() {
			return amount;
		}

		public SonWallet getWallet() {
			return wallet;
		}

	}

}
