package net.jalnedor.appdriver.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows the promotion page for the MEDIA_ID and IDENTIFIER extras in an AppDriverPromotionLayout.
 */
public class AppDriverPromotionActivity extends Activity {
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Intent intent = getIntent();
    
    setContentView(new AppDriverPromotionLayout(this, intent.getIntExtra("MEDIA_ID", 0),
        intent.getStringExtra("IDENTIFIER")));
  }
}
