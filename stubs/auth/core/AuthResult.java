// Stand-in for the operator's billing SDK (auth.core), which can't be had here: the answer to a
// purchase check. 0 paid, -1 user unknown, -2 billing refused, -3 network failure.
package auth.core;

public class AuthResult {
    private int resultCode;

    public AuthResult(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }
}
