/**
 * Runs the purchase check off the UI thread while the code form shows 验证中.
 */
public class VerifyThread extends Thread {
    private RegistrationScreen registration;

    public VerifyThread(RegistrationScreen registration) {
        this.registration = registration;
    }

    public void run() {
        registration.authenticate();
    }
}
