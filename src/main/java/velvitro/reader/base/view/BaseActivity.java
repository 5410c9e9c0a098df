package velvitro.reader.base.view;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the Java screens.
 */
public class BaseActivity extends AppCompatActivity {
}
