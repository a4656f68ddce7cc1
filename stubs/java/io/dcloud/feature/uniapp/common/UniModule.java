// Stand-in for the uni-app runtime's native module base class: the runtime creates a module, sets
// the instance it runs in and calls the module's @JSMethod methods.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

public abstract class UniModule {
    public UniSDKInstance mWXSDKInstance;

    // The runtime hands activity results on to its modules; a module that needs them overrides this.
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
