/*
 * Caches a filter row's title and icon views for recycled rows.
 */
package com.melleza.activities;

import android.widget.ImageView;

import com.melleza.widgets.CustomTextView;

class ViewHolder {
	CustomTextView title;
	ImageView icon;
}
