/*
 * Connects nineteen views of a NewMainActivity to its fields by resource id, and sets the same
 * fields back to null on unbind. The views are the background and status area, the action button,
 * two device columns inside a swipe-to-refresh layout, and the drawer with its side menu, avatar,
 * member badge and auth row. Both constructors funnel into the two-argument one. The one-argument
 * constructor uses the window's decor view as the root, so the activity's content view must
 * already be set. Any absent id or mismatched type throws during construction, before the activity
 * can touch a half-bound field.
 */
package wang.switchy.hin2n.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import wang.switchy.hin2n.R;

public class NewMainActivity_ViewBinding implements Unbinder {
  private NewMainActivity target;

  public NewMainActivity_ViewBinding(NewMainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each lookup casts to the field's declared type. The btn_gotoOfficialWeb view is therefore read
   * as a LinearLayout, and changing that view's layout type means changing the field type here
   * too. The ids tv_user and tv_user_id are two different views, kept in mUserTV and mUsernameTV.
   */
  public NewMainActivity_ViewBinding(NewMainActivity target, View source) {
    this.target = target;

    target.mBgIV = Utils.findRequiredViewAsType(source, R.id.mIv, "field 'mBgIV'", ImageView.class);
    target.mMenuIV = Utils.findRequiredViewAsType(source, R.id.iv_menu, "field 'mMenuIV'", ImageView.class);
    target.mUserTV = Utils.findRequiredViewAsType(source, R.id.tv_user, "field 'mUserTV'", TextView.class);
    target.mStatusIV = Utils.findRequiredViewAsType(source, R.id.iv_status, "field 'mStatusIV'", ImageView.class);
    target.mStatusTV = Utils.findRequiredViewAsType(source, R.id.tv_status, "field 'mStatusTV'", TextView.class);
    target.mActionBtn = Utils.findRequiredViewAsType(source, R.id.btn_action, "field 'mActionBtn'", Button.class);
    target.mGotoWebBtn = Utils.findRequiredViewAsType(source, R.id.btn_gotoOfficialWeb, "field 'mGotoWebBtn'", LinearLayout.class);
    target.mDeviceColumnLeft = Utils.findRequiredViewAsType(source, R.id.device_column_left, "field 'mDeviceColumnLeft'", LinearLayout.class);
    target.mDeviceColumnRight = Utils.findRequiredViewAsType(source, R.id.device_column_right, "field 'mDeviceColumnRight'", LinearLayout.class);
    target.mDeviceRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_devices, "field 'mDeviceRefreshLayout'", SwipeRefreshLayout.class);
    target.mDrawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'mDrawerLayout'", DrawerLayout.class);
    target.mLeftMenu = Utils.findRequiredViewAsType(source, R.id.ll_menu_left, "field 'mLeftMenu'", LinearLayout.class);
    target.mVIPBGView = Utils.findRequiredViewAsType(source, R.id.ll_vip_bg, "field 'mVIPBGView'", LinearLayout.class);
    target.mAvatarIV = Utils.findRequiredViewAsType(source, R.id.ic_avatar, "field 'mAvatarIV'", ImageView.class);
    target.mUsernameTV = Utils.findRequiredViewAsType(source, R.id.tv_user_id, "field 'mUsernameTV'", TextView.class);
    target.mVIPIV = Utils.findRequiredViewAsType(source, R.id.iv_vip, "field 'mVIPIV'", ImageView.class);
    target.mAuthBGView = Utils.findRequiredViewAsType(source, R.id.ll_auth, "field 'mAuthBGView'", LinearLayout.class);
    target.mAuthTV = Utils.findRequiredViewAsType(source, R.id.tv_auth, "field 'mAuthTV'", TextView.class);
    target.mLevelUpBtn = Utils.findRequiredViewAsType(source, R.id.btn_level_up, "field 'mLevelUpBtn'", Button.class);
  }

  @Override
  public void unbind() {
    NewMainActivity target = this.target;
    // A null target means unbind already ran, so the call throws instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field assigned in the constructor is nulled here. A field added above needs a matching
    // line in this list.
    target.mBgIV = null;
    target.mMenuIV = null;
    target.mUserTV = null;
    target.mStatusIV = null;
    target.mStatusTV = null;
    target.mActionBtn = null;
    target.mGotoWebBtn = null;
    target.mDeviceColumnLeft = null;
    target.mDeviceColumnRight = null;
    target.mDeviceRefreshLayout = null;
    target.mDrawerLayout = null;
    target.mLeftMenu = null;
    target.mVIPBGView = null;
    target.mAvatarIV = null;
    target.mUsernameTV = null;
    target.mVIPIV = null;
    target.mAuthBGView = null;
    target.mAuthTV = null;
    target.mLevelUpBtn = null;
  }
}
