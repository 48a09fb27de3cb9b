package io.dcloud.feature.weex.map.google;

public final class R {
  private R() {
  }

  public static final class drawable {
    private drawable() {
    }

    public static final int dcloud_map_marker_ic;

    public static final int dcloud_traffic_texture_blue = 2131165384;

    static {
      dcloud_map_marker_ic = 2131165352;
    }
  }

  public static final class string {
    private string() {
    }

    public static final int dcloud_feature_weex_amap_msg_bounds_cannot_null;

    public static final int dcloud_feature_weex_amap_msg_bounds_create_fail;

    public static final int dcloud_feature_weex_amap_msg_key_invalid = 2131689645;

    public static final int dcloud_feature_weex_amap_msg_network_error = 2131689646;

    public static final int dcloud_feature_weex_amap_msg_param_error;

    public static final int dcloud_feature_weex_amap_msg_search_error = 2131689648;

    public static final int dcloud_feature_weex_amap_msg_unknown_reason = 2131689649;

    public static final int dcloud_feature_weex_amap_no_search_result;

    static {
      dcloud_feature_weex_amap_msg_bounds_cannot_null = 2131689643;
      dcloud_feature_weex_amap_msg_bounds_create_fail = 2131689644;
      dcloud_feature_weex_amap_msg_param_error = 2131689647;
      dcloud_feature_weex_amap_no_search_result = 2131689650;
    }
  }
}
