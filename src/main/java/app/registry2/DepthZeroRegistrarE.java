package app.registry2;

import com.beizi.ad.a.a.g;
import keys.TypeKey;

/** Throws on every value; on load hands a one-level tag chain to g.A. */
public final class DepthZeroRegistrarE implements TypeKey {
  public static final DepthZeroRegistrarE INSTANCE = new DepthZeroRegistrarE();
  static { g.A(g.p(Tag.class, new TagValue(1))); }
  /**
   * Never returns normally; t is ignored and only c reaches errorFor.
   */
  @Override public void handle(Object c, Object t) { throw ErrorHelper.DebugStrings.errorFor(c); }
}
