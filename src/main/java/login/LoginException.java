/*
 * A checked exception that carries only a message and no cause.
 */
package login;

public final class LoginException extends Exception {
    public LoginException(String message) {
        super(message);
    }
}
