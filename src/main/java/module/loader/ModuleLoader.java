/*
 * Interface with two int-returning methods keyed by a Context and a plugin local id.
 */
package module.loader;

import android.content.Context;

public interface ModuleLoader {

    int loadVersion(Context context, String pluginLocalId, boolean allowDownload);
    
    int queryVersion(Context context, String pluginLocalId);
}
