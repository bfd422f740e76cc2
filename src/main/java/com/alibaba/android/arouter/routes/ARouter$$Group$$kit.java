package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.privenix.teacher.kit.page.check.AudioCheckFragment;
import java.lang.Override;
import java.lang.String;
import java.util.Map;

/**
 * ARouter's routes of group "kit", in the shape arouter-compiler generates.
 */
public class ARouter$$Group$$kit implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    atlas.put("/kit/check", RouteMeta.build(RouteType.FRAGMENT, AudioCheckFragment.class, "/kit/check", "kit", null, -1, -2147483648));
  }
}
