package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.privenix.teacher.user.page.debug.DebugFragment;
import com.privenix.teacher.user.page.login.LoginFragment;
import com.privenix.teacher.user.page.settings.SettingsFragment;
import com.privenix.teacher.user.page.statistic.StatisticFragment;
import java.lang.Override;
import java.lang.String;
import java.util.Map;

/**
 * ARouter's routes of group "user", in the shape arouter-compiler generates.
 */
public class ARouter$$Group$$user implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    atlas.put("/user/debug", RouteMeta.build(RouteType.FRAGMENT, DebugFragment.class, "/user/debug", "user", null, -1, -2147483648));
    atlas.put("/user/login", RouteMeta.build(RouteType.FRAGMENT, LoginFragment.class, "/user/login", "user", null, -1, -2147483648));
    atlas.put("/user/settings", RouteMeta.build(RouteType.FRAGMENT, SettingsFragment.class, "/user/settings", "user", null, -1, -2147483648));
    atlas.put("/user/statistic", RouteMeta.build(RouteType.FRAGMENT, StatisticFragment.class, "/user/statistic", "user", null, -1, -2147483648));
  }
}
