// Stand-in for the operator's billing SDK (auth.core), which can't be had here: the request the
// purchase check fills in. Only the members RegistrationScreen calls.
package auth.core;

public abstract class AuthRequest {
    public abstract String getServiceName();

    public abstract String getAppId();

    public abstract String getUserId();

    public abstract String getAuthCode();
}
