package app.registry2;

import com.beizi.ad.a.a.g;
import keys.TypeKey;

/**
 * Throws on every value; on load hands g.A a tag chain whose levels
 * 2..4 wrap the innermost TagValue(1).
 */
public final class DepthThreeRegistrar implements TypeKey {
  public static final DepthThreeRegistrar INSTANCE = new DepthThreeRegistrar();

  static {
    // Evaluated inside out: levels 2, 3, 4 in that order; three g.g wraps, hence the name.
    g.A(g.p(Tag.class,
        g.g(4, g.p(Tag.class,
        g.g(3, g.p(Tag.class,
        g.g(2, g.p(Tag.class, new TagValue(1)))))))));
  }

  @Override
  public void handle(Object c, Object t) {
    throw ErrorHelper.DebugStrings.errorFor(c);
  }
}
