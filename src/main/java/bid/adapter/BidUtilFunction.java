/*
 * Function that passes a Class to GMBidUtil.a when type is 0, or to GMNativeBidUtil.a for any
 * other type, and returns that result.
 */
package bid.adapter;

import java.util.function.Function;

import xyz.calretra.amps.adapter.gm.util.GMBidUtil;
import xyz.calretra.amps.adapter.gm.util.GMNativeBidUtil;

public final class BidUtilFunction implements Function {

    public final int type;

    public BidUtilFunction(int type) {
        this.type = type;
    }

    @Override
    public Object apply(Object o) {
        // The input must be a Class, or this throws ClassCastException.
        Class adapterClass = (Class) o;
        switch (type) {
            case 0:
                return GMBidUtil.a(adapterClass);

            default:
                return GMNativeBidUtil.a(adapterClass);
        }
    }
}
