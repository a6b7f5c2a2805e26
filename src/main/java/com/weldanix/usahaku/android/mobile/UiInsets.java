/*
 * Screens draw behind the system bars; apply pads a screen's root view by the bars' insets so its
 * content stays visible.
 */
package com.weldanix.usahaku.android.mobile;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

final class UiInsets {
  static void apply(View root) {
    ViewCompat.setOnApplyWindowInsetsListener(root, (view, bars) -> { Insets spacing = bars.getInsets(WindowInsetsCompat.Type.systemBars()); view.setPadding(spacing.left, spacing.top, spacing.right, spacing.bottom); return bars; });
    ViewCompat.requestApplyInsets(root);
  }
}
