/*
 * Shows one grid cell per device in the supplied list. Each cell has a status indicator, the
 * device name, an OS-specific icon, an owner badge and the network IP. The list is kept by
 * reference rather than copied, so the count and items always follow its current contents.
 * Recycled cells reuse a ViewHolder kept in the view's tag. Every field is rewritten on each bind,
 * including hiding the badge, so no value leaks from a previous device.
 */
package wang.switchy.hin2n.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import wang.switchy.hin2n.R;
import wang.switchy.hin2n.entity.DeviceEntity;
import wang.switchy.hin2n.user.UserSingleton;

public class MainGridAdapter extends BaseAdapter {

    private Context context;
    private List<DeviceEntity> entitys;

    public MainGridAdapter(Context context, List<DeviceEntity> entitys) {
        this.context = context;
        this.entitys = entitys;
    }

    @Override
    public int getCount() {
        // The position passed to getItem and getView is assumed to be within this size. An
        // out-of-range index fails in the list's get call.
        return entitys.size();
    }

    @Override
    public DeviceEntity getItem(int position) {
        return entitys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_main_grid_item, parent, false);
            holder = new ViewHolder();
            holder.mStatusImageView = convertView.findViewById(R.id.iv_status);
            holder.mIconImageView = convertView.findViewById(R.id.iv_icon);
            holder.mNameTextView = convertView.findViewById(R.id.tv_name);
            holder.mOwnerImageView = convertView.findViewById(R.id.iv_owner);
            holder.mIPTextView = convertView.findViewById(R.id.tv_ip);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        DeviceEntity entity = entitys.get(position);
        // Only a status of exactly 2 enables the indicator, and every other value disables it.
        holder.mStatusImageView.setEnabled((entity.getStatus() == 2));
        holder.mNameTextView.setText(entity.getName());
        String goos = entity.getGoos();
        // getGoos must be non-null, because it is lowercased before the lookup.
        holder.mIconImageView.setImageResource(getImageResourceByGoos(goos.toLowerCase()));
        // A device counts as owned when its uuid equals the singleton's username. getUuid must not
        // be null, since equals is called on it.
        if(entity.getUuid().equals(UserSingleton.getInstance().getUsername())) {
            holder.mOwnerImageView.setVisibility(View.VISIBLE);
            holder.mOwnerImageView.setImageResource(R.mipmap.ic_owner);
        } else {
            // Hiding the badge and clearing its image are both needed, because a recycled cell may
            // previously have shown an owned device.
            holder.mOwnerImageView.setVisibility(View.GONE);
            holder.mOwnerImageView.setImageResource(0);
        }
        holder.mIPTextView.setText(entity.getNetworking_ip());
        return convertView;
    }

    /**
     * Compares the lowercased OS name against lowercase literals, so "Ubuntu" or "UBUNTU" from the
     * caller becomes "ubuntu" and picks the Ubuntu icon. "macos" and "darwin" share the macOS
     * icon. Unlike DeviceGridAdapter, an unmatched or empty name falls back to the unknown-device
     * icon rather than Linux.
     */
    int getImageResourceByGoos(String goos) {
        if("Windows".toLowerCase().equals(goos)) {
            return R.mipmap.ic_device_windows;
        } else if("Linux".toLowerCase().equals(goos)) {
            return R.mipmap.ic_device_linux;
        } else if("Synology".toLowerCase().equals(goos)) {
            return R.mipmap.ic_device_synology;
        } else if("Debian".toLowerCase().equals(goos)) {
            return R.mipmap.ic_device_debian;
        } else if("Ubuntu".toLowerCase().equals(goos)) {
            return R.mipmap.ic_device_ubuntu;
        } else if("Fedora".toLowerCase().equals(goos)) {
            return R.mipmap.ic_device_fedora;
        } else if("Centos".toLowerCase().equals(goos)) {
            return R.mipmap.ic_device_centos;
        } else if("RHEL".toLowerCase().equals(goos)) {
            return R.mipmap.ic_device_rhel;
        } else if("OpenSUSE".toLowerCase().equals(goos)) {
            return R.mipmap.ic_device_opensuse;
        } else if("ArchLinux".toLowerCase().equals(goos)) {
            return R.mipmap.ic_device_archlinux;
        } else if("Mint".toLowerCase().equals(goos)) {
            return R.mipmap.ic_device_mint;
        } else if("Manjaro".toLowerCase().equals(goos)) {
            return R.mipmap.ic_device_manjaro;
        } else if("PVE".toLowerCase().equals(goos)) {
            return R.mipmap.ic_device_pve;
        } else if("Macos".toLowerCase().equals(goos) || "darwin".toLowerCase().equals(goos)) {
            return R.mipmap.ic_device_macos;
        } else if("OpenWRT".toLowerCase().equals(goos)) {
            return R.mipmap.ic_device_openwrt;
        } else if("Android".toLowerCase().equals(goos)) {
            return R.mipmap.ic_device_android;
        } else if("IOS".toLowerCase().equals(goos)) {
            return R.mipmap.ic_device_ios;
        } else {
            return R.mipmap.ic_device_unknown;
        }
    }

    /**
     * The holder caches the five child views found once when the cell is inflated.
     */
    static class ViewHolder {
        ImageView mStatusImageView;
        ImageView mIconImageView;
        TextView mNameTextView;
        ImageView mOwnerImageView;
        TextView mIPTextView;
    }
}
