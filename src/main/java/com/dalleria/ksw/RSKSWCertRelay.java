package com.dalleria.ksw;

public class RSKSWCertRelay {
  /**
   * securityLevel is a mutable global that starts at the SHA-1 level.
   */
  public static int RSKSWConstCRSecLevel_SHA1 = 0;
  public static int RSKSWConstCRSecLevel_SHA256 = 1;
  public static int securityLevel = RSKSWConstCRSecLevel_SHA1;
}
