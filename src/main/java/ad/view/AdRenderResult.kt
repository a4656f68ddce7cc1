/*
 * Pairs the views a rendered ad registers for clicks and as creatives.
 */
package ad.view

import android.view.View
import java.util.ArrayList

data class AdRenderResult(val clickableViews: ArrayList<View>, val creativeViews: ArrayList<View>)
