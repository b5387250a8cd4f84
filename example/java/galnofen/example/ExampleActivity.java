/*
 * Forwards each Activity lifecycle callback and each activity result to the matching static
 * Galnofen entry point, passing the activity itself. On the way up (create, start, resume,
 * restart) and for results, the framework's own step runs first and the SDK's after it. On the way
 * down (pause, stop, destroy), the SDK runs before the framework's step.
 */
package galnofen.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import galnofen.android.core.Galnofen;

/**
 * The example app's one activity: it hands each lifecycle step to the SDK, as an app does.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Galnofen.onCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Galnofen.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Galnofen.onResume(this);
    }

    @Override
    protected void onPause() {
        // The SDK step comes before super here, so it runs while the activity is not yet paused.
        Galnofen.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        Galnofen.onStop(this);
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Galnofen.onRestart(this);
    }

    @Override
    protected void onDestroy() {
        Galnofen.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Galnofen.onActivityResult(this, requestCode, resultCode, data);
    }
}
