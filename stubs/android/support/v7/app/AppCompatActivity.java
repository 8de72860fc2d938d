// Stand-in for the support library's AppCompatActivity (appcompat-v7), which no registry here
// serves. The chapter screens call only android.app.Activity's own members, so it adds none.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
