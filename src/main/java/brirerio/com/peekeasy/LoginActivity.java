package brirerio.com.peekeasy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * Log in with email and password: sign-up stores the email as the username.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final EditText emailTextField = (EditText) findViewById(R.id.login_email);
        final EditText passwordTextField = (EditText) findViewById(R.id.login_password);

        ((Button) findViewById(R.id.activity_back_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });

        ((Button) findViewById(R.id.buttonRegister)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                finish();
            }
        });

        ((Button) findViewById(R.id.buttonLogin)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailTextField.getText().toString().trim();
                String password = passwordTextField.getText().toString();
                if (email.isEmpty() || password.isEmpty()) {
                    CentralController.showErrorToast(LoginActivity.this, getString(R.string.login_empty_fields));
                    return;
                }
                ParseUser.logInInBackground(email, password, new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException e) {
                        if (user != null) {
                            CentralController.getInstance().currentUser = user;
                            CentralController.getInstance().isLogged = true;
                            CentralController.getInstance().refreshUserInformations();
                            finish();
                        } else {
                            CentralController.showErrorToast(LoginActivity.this, getString(R.string.login_error));
                        }
                    }
                });
            }
        });
    }
}
