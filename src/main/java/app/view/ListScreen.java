/*
 * Runtime class annotation holding the resource and view ids BaseListActivity needs to build a
 * list screen; several ids accept -1 to switch a feature off, and fullscreen defaults to true.
 */
package app.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value={ElementType.TYPE})
@Retention(value=RetentionPolicy.RUNTIME)
public @interface ListScreen {
	int contentViewId();
	int titleId();
	int selectorId();
	int iconId();
	int iconHolderId();
	int gridId();
	
	int btnAddId();
	
	boolean fullscreen() default true;
	int btnAddLabelId();

	int btnHelpId();
	int helpId();

	int dialogStyleThemeId();
	int dialogDeleteConfirmId();
	int dialogDeleteFailedId();
	int btnDialogOkId();
	int btnDialogCancelId();
}
