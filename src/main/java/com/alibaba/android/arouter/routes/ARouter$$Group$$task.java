package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.privenix.teacher.task.page.detail.TaskDetailsFragment;
import com.privenix.teacher.task.page.home.HomeFragment;
import java.lang.Override;
import java.lang.String;
import java.util.Map;

/**
 * ARouter's routes of group "task", in the shape arouter-compiler generates.
 */
public class ARouter$$Group$$task implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    atlas.put("/task/details", RouteMeta.build(RouteType.FRAGMENT, TaskDetailsFragment.class, "/task/details", "task", null, -1, -2147483648));
    atlas.put("/task/home", RouteMeta.build(RouteType.FRAGMENT, HomeFragment.class, "/task/home", "task", null, -1, -2147483648));
  }
}
