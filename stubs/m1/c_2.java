// Stand-in for the LINE SDK's one-time background set-up (the SDK is not served here): the flag
// that LoginFragment sets and the task it runs, which has nothing to set up without the SDK.
package m1;

import android.content.Context;

public class c_2 {

    public static boolean b;

    public static class a_2 implements Runnable {
        public a_2(Context context) {
        }

        @Override
        public void run() {
        }
    }
}
