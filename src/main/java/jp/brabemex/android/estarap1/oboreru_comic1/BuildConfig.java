package jp.brabemex.android.estarap1.oboreru_comic1;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
