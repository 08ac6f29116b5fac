/*
 * Builds a fixed four-cell grid that describes one device. Position 0 shows the network IP with a
 * copy action, 1 the OS with a matching logo, 2 the ping value with a refresh action, and 3 the
 * transport type. Every position is backed by the same DeviceEntity. Because recycled cells can
 * come from any position, getView first clears the click listeners, clickability and action
 * animation, then sets only what the current position needs.
 */
package wang.switchy.hin2n.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import wang.switchy.hin2n.R;
import wang.switchy.hin2n.entity.DeviceEntity;

public class DeviceGridAdapter extends BaseAdapter {

    private Context context;
    private DeviceEntity entity;
    private View.OnClickListener ipListener;
    private View.OnClickListener refreshListener;

    public DeviceGridAdapter(Context context, DeviceEntity entity, View.OnClickListener ipListener, View.OnClickListener ipRefreshListener) {
        this.context = context;
        this.entity = entity;
        this.ipListener = ipListener;
        this.refreshListener = ipRefreshListener;
    }

    @Override
    public int getCount() {
        // The count is fixed to match the four branches in getView. Raising it without adding a
        // branch would leave the extra cells showing stale recycled content.
        return 4;
    }

    @Override
    public DeviceEntity getItem(int position) {
        // Position is ignored, since all four cells describe the one entity.
        return entity;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_device_grid_item, parent, false);
            holder = new ViewHolder();
            holder.mIconView = convertView.findViewById(R.id.iv_icon);
            holder.mTitleView = convertView.findViewById(R.id.tv_title);
            holder.mDetailView = convertView.findViewById(R.id.tv_text);
            holder.mActionView = convertView.findViewById(R.id.iv_action);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Reset is needed because a recycled view may be the former ping cell (position 2), which
        // made the whole cell clickable and attached the refresh listener.
        convertView.setOnClickListener(null);
        convertView.setClickable(false);
        holder.mActionView.clearAnimation();
        holder.mActionView.setOnClickListener(null);
        if (position == 0) {
            holder.mIconView.setImageResource(R.mipmap.ic_ip);
            holder.mTitleView.setText(R.string.inner_net_ip);
            holder.mDetailView.setText(entity.getNetworking_ip());
            holder.mActionView.setImageResource(R.mipmap.ic_copy);
            holder.mActionView.setOnClickListener(ipListener);
        } else if (position == 1) {
            // getGoos must not be null here. For "Darwin", the lowercase "darwin" selects the
            // macOS logo, and an empty string falls through to the Linux logo.
            holder.mIconView.setImageResource(getImageResourceByGoos(entity.getGoos().toLowerCase()));
            holder.mTitleView.setText(R.string.system);
            // An empty OS string is shown as "--", while the icon still falls back to Linux.
            holder.mDetailView.setText(entity.getGoos().length()>0?entity.getGoos():"--");
            // Resource 0 clears the action image, so no copy or ping icon remains from a recycled
            // cell.
            holder.mActionView.setImageResource(0);
        } else if (position == 2) {
            holder.mIconView.setImageResource(R.mipmap.ic_network);
            holder.mTitleView.setText(R.string.net_monitor);
            String ping = entity.getPing();
            holder.mDetailView.setText(ping!=null?ping:"--");
            holder.mActionView.setImageResource(R.mipmap.ic_ping);
            holder.mActionView.setOnClickListener(refreshListener);
            // Both the action icon and the whole cell trigger the same refresh listener.
            convertView.setOnClickListener(refreshListener);
            convertView.setClickable(true);
        } else if (position == 3) {
            holder.mIconView.setImageResource(R.mipmap.ic_transport_type);
            holder.mTitleView.setText(R.string.transport_type);
            holder.mDetailView.setText(entity.getTransportDisplay());
            holder.mActionView.setImageResource(0);
        }
        return convertView;
    }

    /**
     * The match is case-insensitive only because callers pass an already lowercased string. Any
     * value not listed, including an empty one, gets the Linux logo.
     */
    int getImageResourceByGoos(String goos) {
        if ("Windows".toLowerCase().equals(goos)) {
            return R.mipmap.ic_logo_windows;
        } else if ("Macos".toLowerCase().equals(goos) || "darwin".toLowerCase().equals(goos)) {
            return R.mipmap.ic_logo_macos;
        } else if ("Android".toLowerCase().equals(goos)) {
            return R.mipmap.ic_logo_android;
        } else if ("IOS".toLowerCase().equals(goos)) {
            return R.mipmap.ic_logo_ios;
        } else {
            return R.mipmap.ic_logo_linux;
        }
    }

    /**
     * The holder is stored as the cell's tag so a reused cell skips the findViewById lookups.
     */
    static class ViewHolder {
        ImageView mIconView;
        TextView mTitleView;
        TextView mDetailView;
        ImageView mActionView;
    }
}
