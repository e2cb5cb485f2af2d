/*
 * Lists six hotspot categories. Each one supplies a localized label through toString, read from
 * the application's string resources, and a drawable resource id through icon. sortOrder is the
 * declaration position, so Att sorts first (0) and Private last (5).
 */
package com.att.agnclient.hotspot;

import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

public enum hotspotCategory {
  Att {
    @Override
    public String toString() {
      return AGNCApp.getInstance().getApplicationContext().getString(R.string.hotspot_category_att);
    }

    @Override
    public int icon() {
      return R.drawable.ic_hotspot_att;
    }
  }, Partner {
    @Override
    public String toString() {
      return AGNCApp.getInstance().getApplicationContext().getString(R.string.hotspot_category_partner);
    }

    @Override
    public int icon() {
      return R.drawable.ic_hotspot_att;
    }
  }, Known {
    @Override
    public String toString() {
      return AGNCApp.getInstance().getApplicationContext().getString(R.string.hotspot_category_known);
    }

    @Override
    public int icon() {
      return R.drawable.ic_unlock_orange;
    }
  }, Free {
    @Override
    public String toString() {
      return AGNCApp.getInstance().getApplicationContext().getString(R.string.hotspot_category_free);
    }

    @Override
    public int icon() {
      return R.drawable.ic_yellow_ball;
    }
  }, ThirdParty {
    @Override
    public String toString() {
      return AGNCApp.getInstance().getApplicationContext().getString(R.string.hotspot_category_thirdparty);
    }

    @Override
    public int icon() {
      return R.drawable.ic_yellow_ball;
    }
  }, Private {
    @Override
    public String toString() {
      return AGNCApp.getInstance().getApplicationContext().getString(R.string.hotspot_category_private);
    }

    @Override
    public int icon() {
      return R.drawable.ic_lock_orange;
    }
  };

  /**
   * Because this depends on declaration order, reordering or inserting constants changes how
   * categories sort.
   */
  public int sortOrder(){
    return this.ordinal();
  }

  /**
   * Fallback for a constant that does not override it; each of the six constants here overrides
   * it.
   */
  public int icon(){
    return 0;
  }
}
