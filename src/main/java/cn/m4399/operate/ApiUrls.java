/*
 * Holds the fixed endpoint addresses the SDK calls: a cdkey check, two stats endpoints, and four
 * checks that share one v2 base path.
 */
package cn.m4399.operate;

public class ApiUrls {
  public static final String CDKEY_CHECK_URL = "https://api.sdk.example/openapi/cdkey-check.html";

  public static final String TJ_IMAGE_URL = "https://stats.sdk.example/c.jpg";

  public static final String PLAYTIME_COLLECT_URL = "https://stats.sdk.example/playtime/collect_dujia.html";

  // v2
  private static final String BASE_URL_V2 = "https://api.sdk.example/openapiv2/";

  /**
   * Each v2 constant is the private base path joined with its page name when the class loads, so
   * changing the base moves all four endpoints together.
   */
  public static final String DUJIA_CHECK_URL = BASE_URL_V2 + "dujia-check.html";

  public static final String DUJIA_ACTIVATED_URL = BASE_URL_V2 + "dujia-activated.html";

  public static final String DUJIA_ACTIVITY_CODE_CHECK_URL = BASE_URL_V2 + "dujiaActivityCode-check.html";

  public static final String DUJIA_GIFT_CODE_CHECK_URL = BASE_URL_V2 + "dujiaGiftCode-check.html";
}
