/*
 * Sets the view's padding to the insets it receives, so its content stays clear of the system bars
 * and, from API 30, the on-screen keyboard. The insets are returned unconsumed, so child views
 * still see them.
 */
package app.vpn;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/** Pads the view by the system bar and keyboard insets. */
public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    @Override // android.view.View.OnApplyWindowInsetsListener
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        if (Build.VERSION.SDK_INT >= 30) {
            // From API 30 the typed call merges the system bars and the keyboard into one inset
            // per side.
            Insets bars = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return windowInsets;
        }
        // Older releases report only the system window insets, through getters deprecated from API
        // 30.
        view.setPadding(windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(),
                windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom());
        return windowInsets;
    }
}
