/*
 * Wraps an int as a key whose equality and hash depend only on that int.
 */
package lifecycle;

import java.util.Arrays;
import java.util.Objects;

public final class ValueKey {
    public final int value;

    public ValueKey(int value) {
        this.value = value;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ValueKey)) {
            return false;
        }
        ValueKey other = (ValueKey) obj;
        // A differing int is the only case in which two ValueKeys compare unequal.
        if (this.value != other.value) {
            return false;
        }
        // The remaining key components are always null on both sides.
        Object value1 = null;
        if (!Objects.equals(value1, value1) || !Objects.equals(value1, value1)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The fixed extra elements keep the hash a function of value alone, so equal keys always
        // hash alike.
        return Arrays.hashCode(new Object[]{Integer.valueOf(this.value), Boolean.FALSE, null, null});
    }
}
