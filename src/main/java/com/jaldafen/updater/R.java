package com.jaldafen.updater;

public final class R {
  private R() {}
}
