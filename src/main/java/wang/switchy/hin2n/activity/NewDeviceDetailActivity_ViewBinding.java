/*
 * Connects four views of a NewDeviceDetailActivity to its fields by resource id, then clears them
 * on unbind. The one-argument constructor searches the activity window's decor view. The
 * two-argument constructor searches any given root view. Butter Knife's
 * Utils.findRequiredViewAsType throws if an id is missing or has the wrong type, and names the
 * field in its message.
 */
package wang.switchy.hin2n.activity;

import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import wang.switchy.hin2n.R;

public class NewDeviceDetailActivity_ViewBinding implements Unbinder {
  private NewDeviceDetailActivity target;

  public NewDeviceDetailActivity_ViewBinding(NewDeviceDetailActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public NewDeviceDetailActivity_ViewBinding(NewDeviceDetailActivity target, View source) {
    this.target = target;

    target.mBackBtn = Utils.findRequiredViewAsType(source, R.id.btn_back, "field 'mBackBtn'", Button.class);
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTitleView'", TextView.class);
    target.mIconView = Utils.findRequiredViewAsType(source, R.id.iv_owner, "field 'mIconView'", ImageView.class);
    target.mGridView = Utils.findRequiredViewAsType(source, R.id.grid_view, "field 'mGridView'", GridView.class);
  }

  @Override
  public void unbind() {
    NewDeviceDetailActivity target = this.target;
    // unbind can run only once per binding. The first call nulls target, so a second call throws
    // instead of clearing fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBackBtn = null;
    target.mTitleView = null;
    target.mIconView = null;
    target.mGridView = null;
  }
}
