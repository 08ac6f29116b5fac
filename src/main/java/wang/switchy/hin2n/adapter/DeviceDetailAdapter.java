/*
 * Binds DeviceDetail label and value pairs to rows of a layout chosen by the caller. That layout
 * must contain tv_left and tv_right.
 */
package wang.switchy.hin2n.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import wang.switchy.hin2n.R;
import wang.switchy.hin2n.entity.DeviceDetail;

/**
 * Rows of DeviceDetailActivity: a label on the left and its value on the right.
 */
public class DeviceDetailAdapter extends ArrayAdapter<DeviceDetail> {

    /**
     * The row layout the caller passed, kept so getView inflates that same layout.
     */
    private final int mResource;

    public DeviceDetailAdapter(Context context, int resource, List<DeviceDetail> objects) {
        super(context, resource, objects);
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, with only its texts replaced. A new row is inflated
        // against the parent for its layout params but not attached, because the list attaches it
        // itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        }
        DeviceDetail detail = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_left)).setText(detail.getLeftText());
        ((TextView) convertView.findViewById(R.id.tv_right)).setText(detail.getRightText());
        return convertView;
    }
}
