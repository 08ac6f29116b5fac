/*
 * Binds DeviceEntity items to rows of a layout chosen by the caller, which must hold iv_status,
 * tv_name and tv_ip. Rows the list hands back are reused, and new ones are inflated only when none
 * is given.
 */
package wang.switchy.hin2n.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import wang.switchy.hin2n.R;
import wang.switchy.hin2n.entity.DeviceEntity;

/**
 * Rows of DeviceListActivity: the status dot (enabled when the status is 2, online), the device
 * name and its mesh IP, from the given row layout.
 */
public class DeviceListAdapter extends ArrayAdapter<DeviceEntity> {

    private final int mResource;

    public DeviceListAdapter(Context context, int resource, List<DeviceEntity> objects) {
        super(context, resource, objects);
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        }
        DeviceEntity device = getItem(position);
        ImageView statusView = convertView.findViewById(R.id.iv_status);
        // getStatus returns a boxed Integer, so the null check must come before the comparison,
        // which unboxes it. A null status disables the dot, as does any value other than 2; only 2
        // enables it.
        statusView.setEnabled(device.getStatus() != null && device.getStatus() == 2);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(device.getName());
        ((TextView) convertView.findViewById(R.id.tv_ip)).setText(device.getNetworking_ip());
        return convertView;
    }
}
