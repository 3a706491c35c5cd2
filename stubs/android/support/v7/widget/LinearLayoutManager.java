// A stand-in for the Android support library's LinearLayoutManager: scrolls the ListView of the
// RecyclerView stand-in it is set on.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

/**
 * Works on the ListView of the recyclerView field; when that field is null, scrolling does nothing
 * and the visible-position lookup gives -1.
 */
public class LinearLayoutManager {

    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.listView.setSelection(position);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return -1;
        }
        ListView list = recyclerView.listView;
        int height = list.getHeight() - list.getPaddingBottom();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= list.getPaddingTop() && child.getBottom() <= height) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }
}
