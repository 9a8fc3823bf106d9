package pl.torrotec.knocklock;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
}
