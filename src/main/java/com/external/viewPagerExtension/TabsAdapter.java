/*
 * Returns the view to show for the given page index.
 */
package com.external.viewPagerExtension;

import android.view.View;

public interface TabsAdapter {
    View getView(int currentPage);
}
