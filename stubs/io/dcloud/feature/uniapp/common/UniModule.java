// Stand-in for the uni-app host's module base class (the host is not served by any registry):
// only the members this module uses.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

public abstract class UniModule {

    /** Set by the host when it creates the module. */
    public WXSDKInstance mWXSDKInstance;

    /** The host forwards its page's activity results here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
