package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.privenix.teacher.eval.page.review.ReviewFragment;
import com.privenix.teacher.eval.page.eval.EvaluationFragment;
import java.lang.Override;
import java.lang.String;
import java.util.Map;

/**
 * ARouter's routes of group "eval", in the shape arouter-compiler generates.
 */
public class ARouter$$Group$$eval implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    atlas.put("/eval/review", RouteMeta.build(RouteType.FRAGMENT, ReviewFragment.class, "/eval/review", "eval", null, -1, -2147483648));
    atlas.put("/eval/eval", RouteMeta.build(RouteType.FRAGMENT, EvaluationFragment.class, "/eval/eval", "eval", null, -1, -2147483648));
  }
}
