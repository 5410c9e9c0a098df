package login;

/**
 * The platform's answer to a login, kept in the preferences as JSON.
 */
public class LoginResponse {
}
