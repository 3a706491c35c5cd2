// A stand-in for the Android support library's RecyclerView: a FrameLayout holding a framework
// ListView whose rows come from the RecyclerView.Adapter (onCreateViewHolder/onBindViewHolder).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

public class RecyclerView extends FrameLayout {

    final ListView listView;
    private Adapter adapter;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.host = null;
        }
        this.adapter = adapter;
        listView.setAdapter(adapter == null ? null : new RowAdapter(adapter));
    }

    /**
     * Ignored here; the library keeps the flag as a hint that adapter changes leave its size
     * unchanged.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    /** Hands the Adapter's rows to the ListView, keeping each row view's holder for reuse. */
    private static final class RowAdapter extends BaseAdapter {
        private final Adapter adapter;
        private final Map<View, ViewHolder> holders = new HashMap<>();

        RowAdapter(Adapter adapter) {
            this.adapter = adapter;
            adapter.host = this;
        }

        @Override
        public int getCount() {
            return adapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = convertView == null ? null : holders.get(convertView);
            if (holder == null) {
                // The view type is always 0, where the library passes getItemViewType for the
                // position.
                holder = adapter.onCreateViewHolder(parent, 0);
                holders.put(holder.itemView, holder);
            }
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        BaseAdapter host;

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public final void notifyDataSetChanged() {
            if (host != null) {
                host.notifyDataSetChanged();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        /**
         * A null itemView is accepted here, where the library throws IllegalArgumentException.
         */
        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }
}
