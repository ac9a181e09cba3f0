// Stand-in for the operator's billing SDK (auth.core), which can't be had here. It makes no
// network call and always answers unpaid (-2, billing refused), whatever the request.
package auth.core.net;

import java.io.IOException;

import auth.core.AuthRequest;
import auth.core.AuthResult;

public class AuthConnection {
    private static int answer = -2;

    private static AuthConnection instance = null;

    public static AuthConnection getInstance() {
        if (instance == null) {
            instance = new AuthConnection();
        }
        return instance;
    }

    // No network call is made, so the address and the timeout are not kept.
    public void setUrl(String url) {
    }

    public void setTimeout(int timeout) {
    }

    public AuthResult send(AuthRequest request) throws IOException {
        return new AuthResult(answer);
    }
}
