/*
 * Builds a column of single-line text inputs in a given LinearLayout, one per credential. It
 * remembers which input holds the user id and which holds the password, so their trimmed text can
 * be read back. render must run before clear or the getters, and each render discards the previous
 * inputs and references.
 */
package es.velvitro.odiloapp.login;

import android.content.Context;
import android.content.res.Resources;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.widget.EditText;
import android.widget.LinearLayout;

import es.velvitro.odiloapp.R;

import java.util.ArrayList;
import java.util.List;

public class LoginCredentialsLayout {
    private Context context;
    private LinearLayout parentLayout;
    private LinearLayout.LayoutParams layoutParams;
    private EditText userName;
    private EditText userPassword;
    private List<EditText> inputs;

    public LoginCredentialsLayout(Context context, LinearLayout parentLayout) {
        this.context = context;
        this.parentLayout = parentLayout;

        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Leaves a 10 dp gap below every input. This one params object is shared by all inputs.
        layoutParams.setMargins(0, 0, 0, dpToPx(10));
        inputs = new ArrayList<>();
    }

    public void render(List<LoginCredential> loginCredentials) {
        parentLayout.removeAllViews();
        userName = null;
        userPassword = null;
        inputs = new ArrayList<>();

        for (LoginCredential credential : loginCredentials) {
            EditText input = new EditText(context);
            input.setLayoutParams(layoutParams);
            input.setSingleLine(true);
            input.setBackgroundDrawable(
                    context.getResources()
                            .getDrawable(R.drawable.edit_text_style));
            String hintText;
            try {
                // The hint comes from the string resource whose name equals the label.
                // getIdentifier returns 0 when no such resource exists, getString then throws
                // NotFoundException, and the raw label is shown instead.
                hintText = context.getResources().getString(
                        context.getResources().getIdentifier(
                                credential.getLabel(), "string", context.getPackageName()));
            } catch (Resources.NotFoundException e) {
                hintText = credential.getLabel();
            }
            input.setHint(hintText);

            // If several credentials carry the same flag, the last one rendered wins. An input
            // flagged for both is stored in both fields.
            if (credential.isForUserPassword()) {
                input.setTransformationMethod(new PasswordTransformationMethod());
                userPassword = input;
            }
            if (credential.isForUserId()) {
                userName = input;
            }

            inputs.add(input);
            parentLayout.addView(input);
        }
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Scales by the horizontal physical dpi over 160. For example, an xdpi of 320 turns 10 dp
        // into 20 px.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public void clear() {
        for (EditText input : inputs) {
            input.setText("");
        }
    }

    public String getUserName() {
        // Needs the last render to have included a credential flagged for user id, otherwise
        // userName is null.
        return userName.getText().toString().trim();
    }

    public String getUserPassword() {
        return userPassword.getText().toString().trim();
    }
}
