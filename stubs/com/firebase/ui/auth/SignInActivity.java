/*
 * Stand-in for FirebaseUI's sign-in screens (FirebaseUI auth cannot be used: it needs firebase-auth).
 * The user types a name and email and is signed in with the stand-in FirebaseAuth; the result is
 * RESULT_OK with an IdpResponse, or RESULT_CANCELED with no data when the user cancels or goes back.
 * The views are built here (fields android.R.id.text1 and text2, buttons android.R.id.button1 to
 * sign in and button2 to cancel).
 */
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

public class SignInActivity extends Activity {

    private EditText mName;
    private EditText mEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        final TextView title = new TextView(this);
        title.setText("Sign in");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        layout.addView(title);

        mName = new EditText(this);
        mName.setId(android.R.id.text1);
        mName.setHint("Name");
        mName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        layout.addView(mName);

        mEmail = new EditText(this);
        mEmail.setId(android.R.id.text2);
        mEmail.setHint("Email");
        mEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(mEmail);

        final LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.END);
        final Button cancel = new Button(this);
        cancel.setId(android.R.id.button2);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        buttons.addView(cancel);
        final Button signIn = new Button(this);
        signIn.setId(android.R.id.button1);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        buttons.addView(signIn);
        layout.addView(buttons);

        setContentView(layout);
    }

    private void signIn() {
        final String name = mName.getText().toString().trim();
        final String email = mEmail.getText().toString().trim();
        if (name.isEmpty()) {
            mName.setError("Enter your name");
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmail.setError("Enter a valid email");
            return;
        }
        FirebaseAuth.getInstance().signIn(name, email);
        setResult(RESULT_OK, new Intent().putExtra(IdpResponse.EXTRA, new IdpResponse(null)));
        finish();
    }
}
