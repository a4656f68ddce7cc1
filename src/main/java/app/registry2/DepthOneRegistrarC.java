package app.registry2;

import com.beizi.ad.a.a.g;
import keys.TypeKey;

/**
 * Throws on every value; on load hands g.A a tag chain whose level 2
 * wraps the innermost TagValue(1).
 */
public final class DepthOneRegistrarC implements TypeKey {
  public static final DepthOneRegistrarC INSTANCE = new DepthOneRegistrarC();

  static {
    // Evaluated inside out: inner g.p first, then g.g at level 2, then outer g.p.
    g.A(g.p(Tag.class, g.g(2, g.p(Tag.class, new TagValue(1)))));
  }

  @Override
  public void handle(Object c, Object t) {
    throw ErrorHelper.DebugStrings.errorFor(c);
  }
}
