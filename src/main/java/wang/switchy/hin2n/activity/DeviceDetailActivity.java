/*
 * Shows the details of one device as a list of four label and value rows, and tapping a row copies
 * its value to the clipboard. The device arrives as a serialized DeviceEntity under the "data"
 * extra. doOnCreate reads it and passes it through PeerTransportStatusHelper before building any
 * row. It then puts the device name in the title and binds the rows to a DeviceDetailAdapter. The
 * click listener reads mList, which is filled later in the same method, before any tap can reach
 * it.
 */
package wang.switchy.hin2n.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import wang.switchy.hin2n.R;
import wang.switchy.hin2n.adapter.DeviceDetailAdapter;
import wang.switchy.hin2n.entity.DeviceDetail;
import wang.switchy.hin2n.entity.DeviceEntity;
import wang.switchy.hin2n.template.BaseTemplate;
import wang.switchy.hin2n.template.CommonTitleTemplate;
import wang.switchy.hin2n.tool.PeerTransportStatusHelper;

public class DeviceDetailActivity extends BaseActivity {

    private DeviceEntity mDevice;

    private ListView mLv;

    private List<DeviceDetail> mList;

    private ImageButton mIb;

    private TextView mTt;


    @Override
    protected BaseTemplate createTemplate() {
        return new CommonTitleTemplate(mContext, getString(R.string.title_device_detail));
    }

    @Override
    protected void doOnCreate(Bundle savedInstanceState) {
        //获取设备信息
        Intent intent = getIntent();
        mDevice = (DeviceEntity) intent.getSerializableExtra("data");
        // Runs before the rows are built, so the transport row at the end reads the device only
        // after the helper has been applied to it.
        PeerTransportStatusHelper.applyToDevice(mDevice);
        //获取列表实例
        mLv = findViewById(R.id.lv_device);
        mIb = findViewById(R.id.back_button);
        mTt = findViewById(R.id.title_text);
        //设置标题名称
        mTt.setText(mDevice.getName());
        //隐藏左上角返回按钮
        mIb.setVisibility(View.INVISIBLE);

        //给列表设置item点击事件
        mLv.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //获取所点击的item对应的字符串
                DeviceDetail deviceDetail = mList.get(position);
                // Guards against a null row, although the four rows built below are all non-null.
                if (deviceDetail != null) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                    // Only the right-hand value goes to the clipboard; the left-hand label appears
                    // only in the toast text.
                    ClipData clipData = ClipData.newPlainText("label", deviceDetail.getRightText());
                    //加载到粘贴板
                    clipboard.setPrimaryClip(clipData);
                    //提示用户
                    Toast.makeText(getApplicationContext(), deviceDetail.getLeftText() + "已复制", Toast.LENGTH_LONG).show();
                }
            }
        });


        //构造设备详细列表
        mList = new ArrayList<>();
        // The order of the add calls below sets the on-screen order, and the click listener looks
        // rows up by that same position.
        DeviceDetail networkingIp = new DeviceDetail("组网IP:", mDevice.getNetworking_ip());
        DeviceDetail goos = new DeviceDetail("系统类型:", mDevice.getGoos());
        DeviceDetail hostname = new DeviceDetail("主机名称:", mDevice.getHostname());
        DeviceDetail deviceInfo = new DeviceDetail("传输类型:", mDevice.getTransportDisplay());

        //添加到列表
        mList.add(networkingIp);
        mList.add(goos);
        mList.add(hostname);
        mList.add(deviceInfo);

        //构造list列表的适配器
        DeviceDetailAdapter deviceDetailAdapter = new DeviceDetailAdapter(this, R.layout.device_detail_item, mList);
        //绑定适配器
        mLv.setAdapter(deviceDetailAdapter);
    }

    @Override
    protected int getContentLayout() {
        return R.layout.activity_device_detail;
    }
}
