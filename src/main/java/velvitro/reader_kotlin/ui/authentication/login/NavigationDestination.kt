/*
 * Lists the places LoginViewModel can send the screen through its navigation state; the shown view
 * model sets MAIN after a successful login and NONE when reset.
 */
package velvitro.reader_kotlin.ui.authentication.login

/** Where the login flow sends the authentication screen next; NONE once a navigation was handled. */
enum class NavigationDestination {
    NONE, SUPPORT_ZENDEKS, ACCESSIBILITY, ACCESSIBILITY_CERTIFICATE, EXTERNAL_SIGNUP, SIGN_UP, EXTERNAL_LOGIN,
    LOGIN_WITH_GOOGLE, FORGOT_PASSWORD, MALFUNCTION, DEACTIVATE_DEVICE, MAIN, GUEST_LOGIN, ABOUT, LIBRARIES,
    LOGIN_OPTIONS, CHANGE_PASS, CLOSE_APP
}
