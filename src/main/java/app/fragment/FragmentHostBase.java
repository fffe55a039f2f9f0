/*
 * Subclasses supply view lookup by id and an active check; fragments are created by class name
 * through Fragment.instantiate unless a subclass overrides it.
 */
package app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

public abstract class FragmentHostBase {
  public abstract View findViewForId(int id);
  public abstract boolean isHostActive();
  public Fragment instantiateFragment(Context context, String className, Bundle arguments) {
    return Fragment.instantiate(context,className,arguments);
  }
}
