package com.calnelio.tsm.secureElementLayer.version;

/**
 * SEConnectionLibrary의 버전 정보를 담고 있는 Class.
 */
public final class SEConnectionLibraryInfo {
  /**
   * Fixed at build time and returned unchanged by getVersion().
   */
  private final static String VERSION_STRING="7.3-1.0-RELEASE";

  /**
   * SEConnectionLibrary의 릴리즈 정보 반환.
   * @return 버전 정보
   * @category Information
   */
  public static String getVersion() {
    return VERSION_STRING;
  }
}
