/*
 * Wires the activity's annotated view fields by looking up each id in a source view and casting it
 * to the field's type. unbind later nulls those fields.
 */
package wang.switchy.hin2n.activity.ui.setting;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import wang.switchy.hin2n.R;

public class SettingTransportTypeActivity_ViewBinding implements Unbinder {
  private SettingTransportTypeActivity target;

  /**
   * With only the activity given, the window's decor view serves as the root for every id lookup.
   */
  public SettingTransportTypeActivity_ViewBinding(SettingTransportTypeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SettingTransportTypeActivity_ViewBinding(SettingTransportTypeActivity target,
      View source) {
    this.target = target;

    // A required lookup fails during binding if the id is missing or has another type. The quoted
    // field name is used in that error message.
    target.mBackBtn = Utils.findRequiredViewAsType(source, R.id.back_button, "field 'mBackBtn'", Button.class);
    target.mP2PContainerView = Utils.findRequiredViewAsType(source, R.id.rl_p2p, "field 'mP2PContainerView'", RelativeLayout.class);
    target.mP2PIV = Utils.findRequiredViewAsType(source, R.id.iv_p2p, "field 'mP2PIV'", ImageView.class);
    target.mP2PUDPContainerView = Utils.findRequiredViewAsType(source, R.id.rl_p2p_udp, "field 'mP2PUDPContainerView'", RelativeLayout.class);
    target.mP2PUDPIV = Utils.findRequiredViewAsType(source, R.id.iv_p2p_udp, "field 'mP2PUDPIV'", ImageView.class);
    target.mP2PTCPContainerView = Utils.findRequiredViewAsType(source, R.id.rl_p2p_tcp, "field 'mP2PTCPContainerView'", RelativeLayout.class);
    target.mP2PTCPIV = Utils.findRequiredViewAsType(source, R.id.iv_p2p_tcp, "field 'mP2PTCPIV'", ImageView.class);
  }

  @Override
  public void unbind() {
    SettingTransportTypeActivity target = this.target;
    // target is cleared before the fields, so a second unbind call throws instead of running
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBackBtn = null;
    target.mP2PContainerView = null;
    target.mP2PIV = null;
    target.mP2PUDPContainerView = null;
    target.mP2PUDPIV = null;
    target.mP2PTCPContainerView = null;
    target.mP2PTCPIV = null;
  }
}
