// Stand-in for the LINE SDK's login parameters (the SDK is not served here): it only carries the
// scopes that LoginFragment asks for.
package com.linecorp.linesdk.auth;

import java.io.Serializable;
import java.util.List;

public class LineAuthenticationParams implements Serializable {

    public final List<i1.d> scopes;

    public LineAuthenticationParams(b_2 builder) {
        scopes = builder.a;
    }

    public static class b_2 {
        public List<i1.d> a;
    }
}
