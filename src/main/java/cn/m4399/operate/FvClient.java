/*
 * Value holder for a client's id and group, with a platform that defaults to 1 and an optional
 * secret; the setters return the same object so calls can be chained.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

public class FvClient {
  public static final String DEFAULT_PLATFORM = "1";

  public static final String GROUP_DEFAULT = "1";
  public static final String GROUP_ALT = "2";

  public String platform = DEFAULT_PLATFORM;
  /**
   * id and group are fixed at construction, while platform and secret stay public and mutable.
   */
  public final String group;
  public final String id;
  public String secret;

  public FvClient(String id, String group) {
    this.group = group;
    this.id = id;
  }

  public FvClient setSecret(String secret) {
    this.secret = secret;
    return this;
  }

  public String getPlatform() {
    return platform;
  }

  public FvClient setPlatform(String platform) {
    this.platform = platform;
    return this;
  }

  @NonNull
  @Override
  public String toString() {
    return "FvClient{" +
        "platform=" + platform +
        ", group=" + group +
        ", id='" + id + '\'' +
        ", secret='" + secret + '\'' +
        '}';
  }
}
