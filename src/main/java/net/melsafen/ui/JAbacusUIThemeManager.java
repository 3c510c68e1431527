/*
 * Resolves the small integer positions used by the UI classes to this app's resource ids by plain
 * array lookup.
 */
package net.melsafen.ui;

import net.melsafen.jhub.R;

public class JAbacusUIThemeManager implements ThemeResolver {

	private static int[] resourceIds = new int[] { R.style.dialogpal_theme, R.layout.dialog_list,
			R.layout.app_timestamp_picker, R.layout.app_time_picker, R.layout.app_month_picker, R.layout.app_date_picker,
			R.layout.dialog_list_row, R.layout.app_spinner_view, R.layout.app_number_picker, R.id.cancle, R.id.save,
			R.id.year_picker, R.id.month_picker, R.id.day_picker, R.id.hour_picker, R.id.min_picker, R.id.increment,
			R.id.decrement, R.id.timepicker_input, R.id.dialogpal_title_section, R.id.dialog_title, R.id.dialog_grid,
			R.id.textTitle, R.drawable.selector_shape, R.id.spinner_view };

	/**
	 * For example, 0 gives R.style.dialogpal_theme and 9 gives R.id.cancle. Any position outside 0
	 * to 24 throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	public int resolveResId(int resId) {
		return resourceIds[resId];
	}

}
