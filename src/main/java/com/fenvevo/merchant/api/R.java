package com.fenvevo.merchant.api;

public final class R {
  private R() {}
}
