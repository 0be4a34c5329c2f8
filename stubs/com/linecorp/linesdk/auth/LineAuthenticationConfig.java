// Stand-in for the LINE SDK's login configuration (the SDK is not served here): it only carries
// the channel id that LoginFragment hands to the LINE login activity.
package com.linecorp.linesdk.auth;

import android.content.Context;

import java.io.Serializable;

public class LineAuthenticationConfig implements Serializable {

    public final String channelId;

    public LineAuthenticationConfig(b_2 builder) {
        channelId = builder.channelId;
    }

    public static class b_2 {
        final String channelId;

        public b_2(Context context, String channelId) {
            this.channelId = channelId;
        }
    }
}
