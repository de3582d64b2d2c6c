/*
 * AppPicker calls onPackageSelected for a tapped row and onPickerDismissed on cancel.
 */
package com.renvetor.common;

/**
 * Told what became of an AppPicker: the package of the picked app, or that it was cancelled.
 */
public interface AppPickerListener {
	
	void onPickerDismissed();
	
	void onPackageSelected(String packageName);
}
