// Stand-in for the LINE SDK's login scope type (the SDK is not served here), with the one scope
// that LoginFragment asks for.
package i1;

public enum d {
    c
}
